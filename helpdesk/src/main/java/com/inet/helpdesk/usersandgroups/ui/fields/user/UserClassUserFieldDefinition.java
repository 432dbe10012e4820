/*
 * Shows and edits a user account's team (the FIELD_CLASS_ID value) as a select field in the user
 * master data. getValue resolves the option to display, getOptions supplies the teams that can be
 * chosen, convertFromString turns a submitted JSON option back into a team id, and getFieldValue
 * decides whether the field can be edited. getValue, getOptions and getFieldValue share one
 * restriction. It applies when CONFIG_MANDANTEN is 2 and the access check for the users-and-groups
 * admin and DISPATCHER permissions fails. In that case the current user's own team decides what is
 * shown and offered, and the field is disabled.
 */
package com.inet.helpdesk.usersandgroups.ui.fields.user;

import com.inet.field.FieldUtils;
import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserClassManager;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserClassVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.fields.SelectFieldValue;
import com.inet.usersandgroups.api.ui.fields.user.SelectUserFieldDefinition;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * {@link HDUserFieldDefinition} for user classes / teams.
 *
 */
public class UserClassUserFieldDefinition extends SelectUserFieldDefinition<Integer> implements HDUserFieldDefinition
{

    /**
     * @param prio the priority of the field
     */
    public UserClassUserFieldDefinition( int prio )
    {
        // Passes the panel key, the team field and the priority on to the select field base class.
        super( "user.masterdata", HDUsersAndGroups.FIELD_CLASS_ID, prio);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SelectOption getValue( UserAccount userAccount )
    {
        Integer value = null;
        if (userAccount != null)
            value = userAccount.getValue( HDUsersAndGroups.FIELD_CLASS_ID );
        // In the restricted mode the account's stored team is replaced by the current user's team,
        // so a restricted user always sees their own team. If there is no current user, the
        // account's value stays.
        if (HDUsersAndGroups.CONFIG_MANDANTEN.get().intValue() == 2
                && !SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN, HdPermissions.DISPATCHER )) {
            UserAccount currentUser = UserManager.getInstance().getCurrentUserAccount();
            if (currentUser != null) {
                // strict multitenant mode -> return the team of the current supporter
                value = currentUser.getValue( HDUsersAndGroups.FIELD_CLASS_ID );
            }
        }
        // The value falls back from the stored team, to the field default, to 0, so it is never
        // null by the time of the lookup below.
        if (value == null)
            value = HDUsersAndGroups.FIELD_CLASS_ID.getDefaultValue();
        if (value == null)
            value = 0;
        Map<Integer, String> data = HDUsersAndGroups.FIELD_CLASS_ID.getSearchTag().getMapData();
        UserClassManager manager = UserClassManager.getInstance();
        UserClassVO group = manager.get( value );
        // A deleted team keeps its display name but gets a localized suffix in brackets. For
        // example, team 3 named "Support" is shown as "Support (" + message + ")".
        java.lang.String suffix = group.isDeleted() ? (" (" + Tickets.MSG.getMsg( "value.deleted" )) + ")" : "";
        // The option key is the team id as a string, and the label comes from the search tag's map
        // data for that id.
        return new SelectOption( value.toString(), data.get( value ) + suffix );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SelectOptionResult getOptions( UserAccount userAccount, String searchTerm, int skip, int top )
    {
        // The map returned here is narrowed in place below before it is paged.
        Map<Integer, String> map = UserClassManager.getInstance().getAllDisplayNames( true );
        if (HDUsersAndGroups.CONFIG_MANDANTEN.get().intValue() == 2
                && !SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN, HdPermissions.DISPATCHER )) {
            UserAccount currentUser = UserManager.getInstance().getCurrentUserAccount();
            // In the restricted mode without a current user, no team is offered at all.
            if (currentUser == null) {
                map.clear();
            } else {
                // The allowed set is the user's own team plus every team they supervise. For
                // example, with own team 2 and supervisor of 5 and 7, only the entries 2, 5 and 7
                // remain in the map.
                HashSet<Integer> allowedTeams = new HashSet<>();
                Integer team = currentUser.getValue( HDUsersAndGroups.FIELD_CLASS_ID );
                if (team != null)
                    allowedTeams.add( team );
                List<UserClassVO> teamsWhereUserIsSupervisor = UserClassManager.getInstance().getTeamsWhereUserIsSupervisor( currentUser.getID() );
                allowedTeams.addAll( teamsWhereUserIsSupervisor.stream().map( it -> it.getId() ).collect( Collectors.toSet() ) );
                // strict multitenant mode -> filter the returned options and only allow own teams
                map.keySet().removeIf( it -> !allowedTeams.contains( it ) );
            }
        }

        // FieldUtils applies the search term and the skip/top paging to the already filtered map.
        return FieldUtils.getOptions( searchTerm, skip, top, map );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Integer convertFromString( String value )
    {
        // The input is a SelectOption serialized as JSON. An option whose value is "5" yields 5,
        // while an empty input or a non-numeric value yields 0.
        if (!StringFunctions.isEmpty( value )) {
            SelectOption classSelect = new Json().fromJson( value, SelectOption.class );
            try {
                return Integer.valueOf( classSelect.getValue() );
            } catch( NumberFormatException e ) {
                // ignore and return default
            }
        }
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isBatchEditable()
    {
        return true;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public SelectFieldValue getFieldValue( UserAccount userAccount )
    {
        final SelectFieldValue selectFieldValue = super.getFieldValue( userAccount );
        boolean enabled = isEnabled();
        // The field is disabled only for a non-null account in the restricted mode; otherwise the
        // base enabled state is kept.
        if (userAccount != null && HDUsersAndGroups.CONFIG_MANDANTEN.get().intValue() == 2
                && !SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN, HdPermissions.DISPATCHER )) {
            enabled = false;
        }
        selectFieldValue.setEnabled( enabled );
        return selectFieldValue;
    }
}
