/*
 * Turns the desktop client's user edits into user-account writes and reads them back. For a save,
 * writeUserData gathers the client's fields into one MutableUserData and either creates a standard
 * account or updates an existing one. It then stores the client's settings bytes in tblUser under
 * the account's numeric id and builds the reply from the stored account and the request.
 * changeUsersData and deactivateUsers apply one change per listed id. updateLabelSettings finds
 * where a field's labels live (asset, ticket or user field settings) and rewrites that label map.
 */
package com.inet.helpdesk.data;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.inet.fieldsettings.api.AbstractFieldSettingsManager;
import com.inet.fieldsettings.api.model.GenericFieldSetting;
import com.inet.fieldsettings.user.UserFieldSettingsManager;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.servlets.rpc.ProxyPacketHandler;
import com.inet.helpdesk.core.ticketfieldsettings.TicketFieldSettingsManager;
import com.inet.helpdesk.plugins.inventory.server.api.AssetFieldSettingsManager;
import com.inet.helpdesk.shared.communication.DbWriter;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.user.UserDataSet;
import com.inet.helpdesk.shared.util.UserAccountHelper;
import com.inet.helpdesk.usersandgroups.HDFieldLocator;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.lib.json.Json;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import srv.LabelsCommand;

/**
 * Server side of the desktop client's {@link DbWriter}: writes the users that the client creates or edits into their
 * user accounts, changes one field of several users, deactivates users. The client's settings of a user are kept in
 * the column Properties of tblUser, where the current user's answer reads them.
 */
public class DbWriterImpl extends ProxyPacketHandler implements DbWriter {

    private final ConnectionFactory connectionFactory;

    /**
     * @param connectionFactory the connections to the help desk database
     */
    public DbWriterImpl( ConnectionFactory connectionFactory ) {
        this.connectionFactory = connectionFactory;
    }

    @Override
    public UserDataSet writeUserData( UserDataSet data, String computerName, int sessionId ) throws IOException {
        try {
            MutableUserData values = new MutableUserData();
            put( values, Field.USERDATA_LASTNAME, data.getLastname() );
            put( values, Field.USERDATA_FIRSTNAME, data.getFirstname() );
            // Both names count as empty when null or blank, e.g. lastname "  " and firstname null,
            // so a dialog that sends only a username or email still produces a named account.
            if( isEmpty( data.getLastname() ) && isEmpty( data.getFirstname() ) ) {
                // a user with a name only, as the new user dialog makes it
                UserAccountHelper.applyDisplayNameToUserData( values, data.getUsername(), data.getEmail() );
            }
            put( values, Field.USERDATA_EMAIL, data.getEmail() );
            put( values, Field.USERDATA_TELEPHONE, data.getTelefon() );
            put( values, Field.USERDATA_DEPARTMENT, data.getDepartment() );
            put( values, Field.USERDATA_ROOM, data.getRoom() );
            put( values, Field.USERDATA_COSTCENTRE, data.getCostcenter() );
            put( values, Field.USERDATA_USERFIELD1, data.getCustomizationField1() );
            put( values, Field.USERDATA_USERFIELD2, data.getCustomizationField2() );
            put( values, Field.USERDATA_USERFIELD3, data.getCustomizationField3() );
            put( values, Field.USERDATA_USERFIELD4, data.getCustomizationField4() );
            put( values, Field.USERDATA_USERFIELD5, data.getCustomizationField5() );
            put( values, Field.USERDATA_USERFIELD6, data.getCustomizationField6() );
            put( values, Field.USERDATA_COMPUTERNAME, data.getComputername() );
            put( values, Field.USERDATA_LANGUAGE, data.getLanguageKey() );
            // A negative location id leaves the stored location alone, so an update with -1 keeps
            // the user's current location, while group and the three lump sums are always written.
            if( data.getLocationId() >= 0 ) {
                values.put( HDUsersAndGroups.FIELD_LOCATION_ID, Integer.valueOf( data.getLocationId() ) );
            }
            values.put( HDUsersAndGroups.FIELD_GROUP_ID, Integer.valueOf( data.getUsergroupId() ) );
            values.put( HDUsersAndGroups.FIELD_LUMP_SUM_1, Double.valueOf( data.getLumpSumValue1() ) );
            values.put( HDUsersAndGroups.FIELD_LUMP_SUM_2, Double.valueOf( data.getLumpSumValue2() ) );
            values.put( HDUsersAndGroups.FIELD_LUMP_SUM_3, Double.valueOf( data.getLumpSumValue3() ) );

            UserManager manager = UserManager.getInstance();
            UserAccount account;
            // A negative id marks a new user. An existing user is updated and then read again so
            // the reply shows what the account now stores. An unknown id throws in getAccount and
            // ends as an IOException.
            if( data.getUsrId() < 0 ) {
                account = manager.createUserAccount( UserAccountType.Standard, values );
            } else {
                account = getAccount( data.getUsrId() );
                manager.updateUserData( account.getID(), values );
                account = manager.getUserAccount( account.getID() );
            }
            // The id comes from the account rather than the request, so a newly created user's id
            // reaches the client here.
            int usrId = HDUsersAndGroups.getUserID( account );
            // Only runs after the account exists, because the row is addressed by its UsrID; null
            // settings leave the column as it was.
            if( data.getUserSettings() != null ) {
                try( Connection con = connectionFactory.getConnection();
                                PreparedStatement pst = con.prepareStatement( "UPDATE tblUser SET Properties = ? WHERE UsrID = ?" ) ) {
                    pst.setBytes( 1, data.getUserSettings() );
                    pst.setInt( 2, usrId );
                    pst.executeUpdate();
                }
            }
            // Names and email come from the stored account, which may differ from the request
            // after the display-name step; the remaining fields are echoed from the request.
            UserDataSet result = new UserDataSet();
            result.setUsrId( usrId );
            result.setUsername( account.getDisplayName() );
            result.setLastname( account.getValue( UsersAndGroups.FIELD_LASTNAME ) );
            result.setFirstname( account.getValue( UsersAndGroups.FIELD_FIRSTNAME ) );
            result.setEmail( account.getValue( UsersAndGroups.FIELD_EMAIL ) );
            result.setTelefon( data.getTelefon() );
            result.setDepartment( data.getDepartment() );
            result.setRoom( data.getRoom() );
            result.setCostcenter( data.getCostcenter() );
            result.setCustomizationField1( data.getCustomizationField1() );
            result.setCustomizationField2( data.getCustomizationField2() );
            result.setCustomizationField3( data.getCustomizationField3() );
            result.setCustomizationField4( data.getCustomizationField4() );
            result.setCustomizationField5( data.getCustomizationField5() );
            result.setCustomizationField6( data.getCustomizationField6() );
            result.setComputername( data.getComputername() );
            result.setLanguageKey( data.getLanguageKey() );
            // Falls back to the requested location when the account has none, so a request with -1
            // and no stored location replies with -1.
            Integer location = account.getValue( HDUsersAndGroups.FIELD_LOCATION_ID );
            result.setLocationId( location == null ? data.getLocationId() : location.intValue() );
            result.setUsergroupId( data.getUsergroupId() );
            result.setDeleted( false );
            result.setUserSettings( data.getUserSettings() );
            result.setLumpSumValue1( data.getLumpSumValue1() );
            result.setLumpSumValue2( data.getLumpSumValue2() );
            result.setLumpSumValue3( data.getLumpSumValue3() );
            return result;
        } catch( Exception ex ) {
            HDLogger.error( ex );
            throw new IOException( ex.getMessage(), ex );
        }
    }

    @Override
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    public void changeUsersData( String fieldName, String value, int[] userIds, int sessionId ) throws IOException {
        try {
            // The field is found by its database column key; an unknown key fails before any user
            // is touched.
            UserField field = HDFieldLocator.getUserFieldForDBKey( fieldName );
            if( field == null ) {
                throw new IllegalArgumentException( "No such field: " + fieldName );
            }
            // The text is converted to the field's value type after trimming, e.g. " 12 " becomes
            // Integer 12. Non-numeric text, or a null value for a numeric field, throws and is
            // reported as IOException.
            Object typed = value;
            if( field.getValueType() == Integer.class ) {
                typed = Integer.valueOf( value.trim() );
            } else if( field.getValueType() == Double.class ) {
                typed = Double.valueOf( value.trim() );
            }
            // Each user is updated separately, so an unknown id stops the loop and earlier users
            // keep the new value.
            for( int userId : userIds ) {
                MutableUserData values = new MutableUserData();
                values.put( field, typed );
                UserManager.getInstance().updateUserData( getAccount( userId ).getID(), values );
            }
        } catch( Exception ex ) {
            HDLogger.error( ex );
            throw new IOException( ex.getMessage(), ex );
        }
    }

    @Override
    public int[] deactivateUsers( int[] userIds, int sessionId ) throws IOException {
        // Unknown ids are skipped without error; the result lists only the ids that had an
        // account, in input order, and a repeated id appears once per occurrence.
        List<Integer> done = new ArrayList<>();
        for( int userId : userIds ) {
            UserAccount account = HDUsersAndGroups.getUserAccount( userId );
            if( account != null ) {
                UserManager.getInstance().setUserAccountInactive( account.getID() );
                done.add( Integer.valueOf( userId ) );
            }
        }
        return done.stream().mapToInt( Integer::intValue ).toArray();
    }

    @Override
    public void updateLabelSettings( int key, String value, String language ) throws IOException {
        // the labels of the ticket, user and device fields stand in their field settings since the setup run took them out
        // of tblTranslations, English as the default label; a field without any label (value null) gets none
        if( value == null ) {
            return;
        }
        // The asset key is checked before the ticket setting, so a device field uses its asset
        // setting even when a ticket setting was found; user field settings are tried only when
        // neither applies.
        String translationKey = HDFieldLocator.getTranslationKeyForSetID( key );
        GenericFieldSetting setting = LabelsCommand.getTicketFieldSetting( translationKey );
        AbstractFieldSettingsManager<?, ?> manager = TicketFieldSettingsManager.getInstance();
        String assetKey = LabelsCommand.getAssetFieldKey( translationKey );
        if( assetKey != null ) {
            // a device field's labels stand in the settings of its asset field in the inventory, where SprachLabels reads them
            manager = AssetFieldSettingsManager.getInstance();
            setting = manager.getSetting( assetKey );
        } else if( setting == null ) {
            // a user field's labels stand in the user field settings, where SprachLabels reads them too
            UserField<?> field = HDFieldLocator.getUserFieldForSetID( key );
            manager = UserFieldSettingsManager.getInstance();
            setting = field == null ? null : manager.getSetting( field.getKey() );
        }
        if( setting == null ) {
            throw new IOException( "The field " + key + " has no field settings." );
        }
        Map<String, String> labels = manager.getLabels( setting.getKey() );
        // English is stored under "default": language "en" with "Room" sets labels["default"],
        // while "de" sets labels["de"]. Other languages' labels in the map are kept.
        labels.put( "en".equals( language ) ? "default" : language, value );
        // The descriptions are read and passed back because the update takes labels and
        // descriptions together.
        manager.updateLabelsOfField( new Json().toJson( labels ), new Json().toJson( manager.getDescriptions( setting.getKey() ) ), setting );
    }

    @Override
    public Class<?> getRemoteInterface() {
        return DbWriter.class;
    }

    /**
     * @param userId the id of a user (tblUser.UsrID)
     * @return the user's account
     * @throws IllegalArgumentException if there is none
     */
    private static UserAccount getAccount( int userId ) {
        // Callers that must fail on a missing user use this; deactivateUsers looks accounts up
        // directly so it can skip missing ones.
        UserAccount account = HDUsersAndGroups.getUserAccount( userId );
        if( account == null ) {
            throw new IllegalArgumentException( "No user with the id " + userId );
        }
        return account;
    }

    /**
     * Puts a text of the client into the user field of an old column; an empty text clears the field.
     * @param values the values to write
     * @param column the old column
     * @param text the text, may be null
     */
    private static void put( MutableUserData values, Field column, String text ) {
        // Columns without a matching user field, and null texts, are skipped, so the stored value
        // stays as it was.
        UserField<String> field = HDFieldLocator.getFieldForOldDbField( column );
        if( field != null && text != null ) {
            values.put( field, text );
        }
    }

    private static boolean isEmpty( String text ) {
        // Whitespace-only text counts as empty.
        return text == null || text.trim().isEmpty();
    }
}
