package com.inet.helpdesk.plugins.reporting.server.userfunctions;

import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.TicketActionChecker;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.report.formula.UserDefinedFunction;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * UserData functions for reports
 */
public class UserDataFunctions implements UserDefinedFunction {

    /**
     * get the location ID of the current user<br>
     * 
     * Note the user must be loged in on server;<br>
     * 
     * <string>(?)</string>
     * 
     * @return Current user location ID; -1 if not user is available
     * @throws AccessDeniedException 
     */
    public Integer getCurrentUserLocationID() throws AccessDeniedException {
        // No logged-in user yields null here; the method then logs and returns the -1 sentinel
        // instead of a location ID.
        UserAccount ua = UserManager.getInstance().getCurrentUserAccount();
        if( ua == null ){
            HDLogger.error( "User Login required for id check!" );
            return -1;
        }
        // The field value is cast to Integer, so any other stored type throws a
        // ClassCastException.
        return (Integer)ua.getValue(HDUsersAndGroups.FIELD_LOCATION_ID);
    }
    
    /** 
     * get the current user location name <string>(?)</string>
     * 
     * @return the current user Location or null if unknown
     */
    public String getCurrentUserLocationName(){
        // A -1 from a missing login is passed to the lookup unchanged, like any other location ID.
        Integer id =  getCurrentUserLocationID();
        return (String)HDUsersAndGroups.FIELD_LOCATION_ID.getSearchTag().getMapData().get( id );
    }

    /**
     * get the current user Group ID<br>
     * 
     * Note the user must be loged in on server;<br>
     * 
     * <string>(?)</string>
     * 
     * @return Current UserClass ID;-1 if not user is available
     */
    public Integer getCurrentUserGroupID() {
        UserAccount ua = UserManager.getInstance().getCurrentUserAccount();
        if( ua == null ){
            HDLogger.error( "User Login required for id check!" );
            return -1;
        }
        return ua.getValue(HDUsersAndGroups.FIELD_CLASS_ID);
    }
    
    /**
     * Resolves the current user's group name by looking up the class ID in the field's map data; a
     * missing login passes -1 to that lookup.
     */
    public String getCurrentUserGroupName(){
        Integer id =  getCurrentUserGroupID();
        return (String)HDUsersAndGroups.FIELD_CLASS_ID.getSearchTag().getMapData().get( id );
    }
    
    /**
     * Returns the empty string when nobody is logged in; for a logged-in user the stored field
     * value is returned as is.
     */
    public String getCurrentUserCostCenter(){
        UserAccount ua = UserManager.getInstance().getCurrentUserAccount();
        if( ua == null ){
            HDLogger.error( "User Login required for id check!" );
            return "";
        }
        return (String )ua.getValue(HDUsersAndGroups.FIELD_COST_CENTRE);
    }

    /**
     * The department field is looked up by its key on every call rather than through a constant
     * field.
     */
    public String getCurrentUserDepartment(){
        UserAccount ua = UserManager.getInstance().getCurrentUserAccount();
        if( ua == null ){
            HDLogger.error( "User Login required for id check!" );
            return "";
        }
        return (String )ua.getValue(UsersAndGroups.getFieldByKey( "department"));
    }
    
    
    /** 
     * get the display name of the user with the given user id <string>(?)</string>
     * 
     * @param user_id the user ID
     * @return the users display name
     */
    public String getUserDisplayName( Integer user_id ){
        // A null ID returns the fixed text "nix", not the empty string used for unknown accounts.
        if( user_id == null ){
            return "nix";
        }
        return getUserDisplayName(HDUsersAndGroups.getUserAccount( user_id ));
    }

    /** 
     * get the display name of the user with the given user ID <string>(?)</string>
     * 
     * @param userguid the users ID 
     * @return the users display name
     */
    public String getUserDisplayName( String userguid ){
        // A null or empty string is returned unchanged; any other string must parse as a GUID.
        if( userguid != null && userguid.length() > 0 ){
            return getUserDisplayName(UserManager.getInstance().getUserAccount( new GUID( userguid )));
        }
        return userguid;
    }

    /**
     * An unknown account resolves to the empty string.
     */
    private String getUserDisplayName( UserAccount ua ){
        if( ua == null ){
            return "";
        }
        return ua.getDisplayName();
    }
    
    /** 
     * get the display name of the user with the given user id <string>(?)</string>
     * The display Name is extended by an other login ID  if it's different from the display name<br>
     * 
     * @param user_id the user ID
     * @return the users display name (username (loginID) if loginName and userName are different)
     */
    public String getUserDisplayNameFull( int user_id ){
        UserAccount ua = HDUsersAndGroups.getUserAccount( user_id );
        if( ua == null ){
            return "";
        }
        String name = ua.getDisplayName();
        List<LoginSettings> ls = ua.getLoginSettings();
        for (LoginSettings loginSettings : ls)
        {
            // Only logins from the "system" source count. A system login equal to the display name
            // does not end the loop, so later system logins are still checked.
            if( "system".equals( loginSettings.getLoginSource() ) ){
                if( name.equals( loginSettings.getLoginID() ) == false ){
                    // The first differing system login is appended, e.g. display name "Support
                    // Team" with login "support" gives "Support Team (support)".
                    return name+" ("+loginSettings.getLoginID()+")";
                }
            }
        }
        return name;
    }
    
    /**
     * get the display name of the user with the given user id <string>(?)</string>
     * The loginID is extended by the display name
     * 
     * @param user_id the user ID
     * @return loginID (username) if a system login exists, otherwise the username
     */
    public String getUserDisplayNameLoginVersion( int user_id ){
        UserAccount ua = HDUsersAndGroups.getUserAccount( user_id );
        if( ua == null ){
            return "";
        }
        String userName = ua.getDisplayName();
        List<LoginSettings> ls = ua.getLoginSettings();
        for( LoginSettings loginSettings : ls ){
            if( "system".equals( loginSettings.getLoginSource() ) ){
                // The first system login wins, e.g. login "support" with display name "Support
                // Team" gives "support (Support Team)".
                return loginSettings.getLoginID() + " (" + userName + ")";
            }
        }
        return userName;
    }
    
    /** 
     * get the current logged in user ID (int) <br>
     * 
     * Note the user must be loged in on server; <br>
     * 
     * @return the users ID; -1 if user unknown
     */
    public int getCurrentUserID(){
        // getUserID gives -1 when there is no current account; the error is logged but -1 is still
        // returned.
        int i = HDUsersAndGroups.getUserID( UserManager.getInstance().getCurrentUserAccount() );
        if( i == -1 ){
            HDLogger.error( "User Login required for id check!" );
        }
        return i;
    }
    
    public String htmlToText( String html ){
        return HtmlConverter.html2text(html);
    }
    /**
     * get the users field value
     * 
     * @param UserID the user ID as int
     * @param FieldKey the key of the user field
     * @return the Fields Content as String
     */
    public String getUserFieldValue(int UserID, String FieldKey) {
        // The key match is exact and case-sensitive, and FieldKey must not be null. Long values
        // are read as epoch milliseconds and formatted as a long date with a short time in the
        // default locale. An unknown user, unknown key or null value all return the empty string.
        UserAccount ua = HDUsersAndGroups.getUserAccount( UserID );
        if( ua != null ) {
            Set<UserField<Object>> fields = ua.getIncludedFields();
            Optional<UserField<Object>> field = fields.stream().filter( c -> FieldKey.equals( c.getKey() ) ).findFirst();
            if( field.isPresent() ) {
                Object value = ua.getValue( field.get() );
                if( value != null ) {
                    HDLogger.debug("value for field is -" + value + "-");
                    if( value instanceof Long ) {
                        DateFormat dF = DateFormat.getDateTimeInstance( DateFormat.LONG, DateFormat.SHORT );
                        return dF.format(new Date((Long)value));
                    }
                    else{
                        return value.toString();
                    }
                } else {
                    HDLogger.debug("No value available for field " + FieldKey + " " + UserID);
                }
            } else {
                HDLogger.error("No field available for key " + FieldKey);
            }
        }else{
            HDLogger.error("No user available for id " + UserID);
        }

        return "";
    }
    
    public String[] getGroupsOfUser(String userguid) {
        // The string must parse as a GUID. Group display names are sorted so the report output has
        // a stable order.
        GUID userId = GUID.valueOf( userguid );
        ArrayList<String> groups = UserGroupManager.getInstance().getGroupsForUser( userId ).stream().map( UserGroupInfo::getDisplayName ).collect( Collectors.toCollection(ArrayList::new ) );
        Collections.sort(groups);
        return groups.toArray(new String[0]);
    }

    public String[] getActionsOfUser(String userguid) {
        GUID userId = GUID.valueOf( userguid );
        // The scope makes the given user the current user for the checks below; try-with-resources
        // closes it even when a check throws.
        try(UserAccountScope s = UserAccountScope.create( userId )){
            ActionManager am = ActionManager.getInstance();
            TicketActionChecker tac = TicketManager.getTicketActionChecker();
            Set<Integer> actions = tac.getEffectiveAllowedActionsForCurrentUser();
    
            // Action IDs that ActionManager cannot resolve, or that resolve to deleted actions,
            // are dropped before the names are sorted.
            ArrayList<String> result = actions.stream().map( a -> am.get( a ) ).filter( a -> a != null && !a.isDeleted()).map( a -> a.getDisplayValue()).collect( Collectors.toCollection(ArrayList::new ) );
            Collections.sort(result);
            return result.toArray(new String[0]);
        }
    }

    public String[] getPermissionsOfUser(String userguid) {
        GUID userId = GUID.valueOf( userguid );
        try(UserAccountScope s = UserAccountScope.create( userId )){
            ArrayList<String> perms = new ArrayList<>();
            // Every known permission is checked while the scope is active, so the result lists the
            // given user's permissions, sorted by display name.
            for( Permission p : Permission.values() ){
                if( SystemPermissionChecker.checkAccess( p ) ){
                    perms.add( p.getDisplayName() );
                }
            }
            Collections.sort(perms);
            return perms.toArray(new String[0]);
        }
    }
}
