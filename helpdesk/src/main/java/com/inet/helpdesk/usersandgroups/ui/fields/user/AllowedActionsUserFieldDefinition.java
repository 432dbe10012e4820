/*
 * Builds the allowed-actions value for a user: the action ids stored on the account, plus the ids
 * the user inherits from each of their groups, where a group of admin type grants every action.
 * The field is available only when SystemPermissionChecker grants the users-and-groups manager
 * admin permission. Input ids are parsed either as JSON or as a bracketed, comma-separated list.
 * Label, description and label translation key are all null.
 */
package com.inet.helpdesk.usersandgroups.ui.fields.user;

import com.inet.classloader.translations.TranslationKey;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.ui.fieldgroups.AllowedActionsFieldPanelDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.group.AllowedActionsGroupFieldDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.values.AllowedActionsFieldValue;
import com.inet.lib.json.Json;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Defines an BrowserPanelField, which displays the allowed actions of a user
 */
public class AllowedActionsUserFieldDefinition extends UserFieldDefinition<Set<Integer>>
{

    /**
     * Constructor
     */
    public AllowedActionsUserFieldDefinition()
    {
        // Registers under the allowed-actions panel with the key of FIELD_ALLOWED_ACTIONS, and
        // reuses the field type constant of the group-side allowed-actions definition.
        super( AllowedActionsFieldPanelDefinition.FIELD_PANEL_KEY,
               HDUsersAndGroups.FIELD_ALLOWED_ACTIONS.getKey(),
               AllowedActionsGroupFieldDefinition.FIELD_TYPE,
               100 );
    }

    /** {@inheritDoc} */
    @Override
    public AllowedActionsFieldValue getFieldValue( @Nullable UserAccount account )
    {
        // The TreeSet copy keeps the account's own ids in ascending order. A null account yields
        // an empty set, with no inherited ids either.
        Set<Integer> value = account == null ? Collections.emptySet() : new TreeSet<>( account.getValue( HDUsersAndGroups.FIELD_ALLOWED_ACTIONS ) );
        Set<Integer> inheritActions = new HashSet<>();
        if( account != null )
        {
            // Each group of the user adds to one union. For example, groups holding {1,2} and
            // {2,5} give {1,2,5}, because the HashSet drops the duplicate 2.
            UserGroupManager ugman = UserGroupManager.getRecoveryEnabledInstance();
            Set<UserGroupInfo> groupsForUser = ugman.getGroupsForUser( account.getID() );
            for( UserGroupInfo userGroupInfo : groupsForUser )
            {
                // The null check keeps a group without a type out of the admin branch; such a
                // group contributes its stored allowed actions like any other.
                if( userGroupInfo.getType() != null && userGroupInfo.getType().equals( UsersAndGroups.GROUPTYPE_ADMIN ) )
                {
                    // Membership in an admin-type group adds the id of every action ActionManager
                    // returns from getAll(true), not only the ids stored on that group.
                    inheritActions.addAll( ActionManager.getInstance().getAll( true ).stream().map( FieldVO::getId ).collect( Collectors.toSet() ) );
                }
                else
                {
                    inheritActions.addAll( userGroupInfo.getValue( HDUsersAndGroups.GROUP_FIELD_ALLOWED_ACTIONS ) );
                }
            }
        }
        // With no account, supporter actions are shown; otherwise they are shown only when the
        // account is a supporter.
        boolean showSupporterActions = account == null || HDUsersAndGroups.isSupporter( account );
        return new AllowedActionsFieldValue( value, inheritActions, showSupporterActions );
    }

    /** {@inheritDoc} */
    @Nullable
    @Override
    public String getLabel()
    {
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isAvailable( UserAccount account )
    {
        // The account argument is ignored; the result depends only on the manager admin system
        // permission.
        return SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN );
    }

    /** {@inheritDoc} */
    @Override
    public Set<Integer> convertFromString( String value )
    {
        // Expects a JSON array of integers, for example "[3,7]".
        return new Json().fromJson( value, Set.class, Integer.class );
    }

    /** {@inheritDoc} */
    @Nullable
    @Override
    public String getDescription()
    {
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public TranslationKey getLabelTranslationKey()
    {
        return null;
    }

    @Nullable
    @Override
    public Object valueFromDisplayValue( @Nonnull String displayValue )
    {
        // Either an empty string or a trimmed "[]" returns an empty set at once.
        if (displayValue.isEmpty() || displayValue.trim().equals("[]")) {
            return Collections.emptySet();
        }

        String trimmed = displayValue.trim();
        // Brackets are optional, so "4,5" and "[4,5]" both parse.
        if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
            trimmed = trimmed.substring(1, trimmed.length() - 1).trim();
        }

        // A whitespace-only input passes the first check but ends up empty here, so it also gives
        // an empty set.
        if (trimmed.isEmpty()) {
            return Collections.emptySet();
        }

        Set<Integer> result = new HashSet<>();
        String[] parts = trimmed.split(",");

        // Trace: " [3, x, 7] " is trimmed, the brackets are stripped to "3, x, 7", and it is split
        // on commas. "x" fails Integer.valueOf and is skipped, giving {3,7}. Blank parts such as
        // the one in "3,,7" are skipped as well.
        for (String part : parts) {
            String trimmedPart = part.trim();
            if (!trimmedPart.isEmpty()) {
                try {
                    result.add(Integer.valueOf(trimmedPart));
                } catch (NumberFormatException e) {
                    // Ignoriere ungültige Werte
                }
            }
        }

        return result;
    }
}
