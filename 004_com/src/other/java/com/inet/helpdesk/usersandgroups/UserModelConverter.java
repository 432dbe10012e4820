/*
 * Builds the helpdesk User model from a UserAccount by copying account data under the matching
 * Field keys. getEmailAddresses turns the stored email value into an array, and convertUserAccount
 * uses it along with the HDUsersAndGroups fields. For location and group ids, convertUserAccount
 * also looks up display names in attribute caches from the open order controller.
 */
package com.inet.helpdesk.usersandgroups;

import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.user.User;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.List;

import javax.annotation.Nonnull;

import srv.ServerUtilities;
import srv.controller.ticket.attributes.AttributeCache;
import srv.controller.ticket.attributes.Customer;
import srv.controller.ticket.attributes.Usergroup;

/**
 * Helper class to convert UsersAndGroup objects in user model.  
 */
public class UserModelConverter {
    
    /**
     * Splits the stored email value on ";", so "a@x;b@y" gives two addresses. A null value is
     * treated as "", and splitting "" gives a one-element array holding "". The result is
     * therefore never null.
     */
    public static String[] getEmailAddresses( @Nonnull UserAccount userAccount )
    {
        String email = (String) userAccount.getValue( (UserField) UsersAndGroups.FIELD_EMAIL );
        if( email == null )
        {
            email = "";
        }
        return email.split( ";" );
    }
    
    /**
     * Returns null for a null account. Otherwise every entry is filled from the account, and many
     * values may be null when the account has no value for that field.
     */
    public static User convertUserAccount(UserAccount account) {
        if (account == null) {
            return null;
        }
        User userInfo = new User();
        // Stores -1 when the account carries no helpdesk user id, as getUserID resolves it.
        userInfo.addData( Field.USERDATA_USERID, HDUsersAndGroups.getUserID( account ) );
        List<LoginSettings> logins = account.getLoginSettings();
        // Uses the login id of the first login setting as the user name. An account without login
        // settings falls back to its display name.
        userInfo.addData( Field.USERDATA_USERNAME, logins.size() > 0 ? logins.get( 0 ).getLoginID() : account.getDisplayName() );
        userInfo.addData( Field.USERDATA_FIRSTNAME, account.getValue( (UserField) UsersAndGroups.FIELD_FIRSTNAME ) );
        userInfo.addData( Field.USERDATA_LASTNAME, account.getValue( (UserField) UsersAndGroups.FIELD_LASTNAME ) );
        String[] allEmailAddresses = getEmailAddresses( account );
        if( allEmailAddresses.length > 0 )
        {
            userInfo.addData( Field.USERDATA_EMAIL, allEmailAddresses );
        }
        userInfo.addData( Field.USERDATA_DISPLAYNAME, account.getDisplayName() );
        userInfo.addData( Field.USERDATA_COMPUTERNAME, account.getValue( HDUsersAndGroups.FIELD_COMPUTER_NAME ) );
        userInfo.addData( Field.USERDATA_LANGUAGE, account.getValue( HDUsersAndGroups.FIELD_LANGUAGE ) );

        // location id
        Integer locationID = account.getValue( HDUsersAndGroups.FIELD_LOCATION_ID );
        // Both location entries are added only when the cache exists and the account has a
        // location id. An id that the cache cannot resolve is still stored, paired with an empty
        // display name.
        AttributeCache<Customer> customerCache = ServerUtilities.getOpenOrderController().getCache(Customer.class);
        if (customerCache != null && locationID != null) {
            Customer location = customerCache.get(locationID);
            String locationDisplayName = location != null ? location.getDisplayValue() : "";
            userInfo.addData(Field.USERDATA_LOCATION, locationID);
            userInfo.addData(Field.USERDATA_LOCATION_DISPLAYNAME, locationDisplayName);
        }

        // group id
        Integer groupID = account.getValue( HDUsersAndGroups.FIELD_GROUP_ID );
        // Same rule as for the location: the group entries need both a cache and a group id, and
        // an unresolved id gets an empty display name.
        AttributeCache<Usergroup> usergroupCache = ServerUtilities.getOpenOrderController().getCache(Usergroup.class);
        if (usergroupCache != null && groupID != null) {
            Usergroup group = usergroupCache.get(groupID);
            String groupDisplayName = group != null ? group.getDisplayValue() : "";
            userInfo.addData(Field.USERDATA_GROUP, groupID);
            userInfo.addData(Field.USERDATA_GROUP_DISPLAYNAME, groupDisplayName);
        }
        
        userInfo.addData( Field.USERDATA_ROOM, account.getValue( HDUsersAndGroups.FIELD_ROOM ) );
        userInfo.addData( Field.USERDATA_TELEPHONE, account.getValue( HDUsersAndGroups.FIELD_TELEPHONE ) );
        userInfo.addData( Field.USERDATA_DEPARTMENT, account.getValue( HDUsersAndGroups.FIELD_DEPARTMENT ) );
        userInfo.addData( Field.USERDATA_COSTCENTRE, account.getValue( HDUsersAndGroups.FIELD_COST_CENTRE ) );
        userInfo.addData( Field.USERDATA_USERFIELD1, account.getValue( HDUsersAndGroups.FIELD_CUSTOM_1 ) );
        userInfo.addData( Field.USERDATA_USERFIELD2, account.getValue( HDUsersAndGroups.FIELD_CUSTOM_2 ) );
        userInfo.addData( Field.USERDATA_USERFIELD3, account.getValue( HDUsersAndGroups.FIELD_CUSTOM_3 ) );
        userInfo.addData( Field.USERDATA_USERFIELD4, account.getValue( HDUsersAndGroups.FIELD_CUSTOM_4 ) );
        userInfo.addData( Field.USERDATA_USERFIELD5, account.getValue( HDUsersAndGroups.FIELD_CUSTOM_5 ) );
        userInfo.addData( Field.USERDATA_USERFIELD6, account.getValue( HDUsersAndGroups.FIELD_CUSTOM_6 ) );
        userInfo.addData( Field.USERDATA_LUMPSUM1, account.getValue( HDUsersAndGroups.FIELD_LUMP_SUM_1 ) );
        userInfo.addData( Field.USERDATA_LUMPSUM2, account.getValue( HDUsersAndGroups.FIELD_LUMP_SUM_2 ) );
        userInfo.addData( Field.USERDATA_LUMPSUM3, account.getValue( HDUsersAndGroups.FIELD_LUMP_SUM_3 ) );
        userInfo.addData( Field.USERDATA_IMPORT_NAME, account.getValue( HDUsersAndGroups.FIELD_IMPORT_NAME ) );
        userInfo.addData( Field.USERDATA_LASTMODIFIED, account.getLastModified() );
        // The deleted flag is the inverse of the account's active state.
        userInfo.addData( Field.USERDATA_DELETED, !account.isActive() );
        return userInfo;
    }
}
