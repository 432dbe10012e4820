/*
 * Defines the editable ticket owner field on top of the user-field base and exposes it as a
 * configurable mandatory GUID field. Its edit definition passes the owner as a JSON-encoded
 * SelectOption stored under the field key. updateCurrentValue writes the current owner into the
 * values map, and updateTicketData reads it back and stores the GUID in the ticket data. Editing
 * is offered only to callers holding the users-and-groups manager permission. Sorting joins user
 * accounts by display name.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.field.SelectOption;
import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.helpdesk.core.ticketfieldsettings.ConfigurableMandatoryField;
import com.inet.helpdesk.core.ticketfieldsettings.TicketFieldSettings;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldSortedIteratorDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.JoinFieldSortedIteratorDefinition;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Implementation of the ticket field owner.
 */
public class TicketFieldDefinitionOwnerId extends AbstractTicketFieldDefinitionWithUser
        implements ConfigurableMandatoryField<GUID>
{
    /**
     * Creates an instance.
     */
    public TicketFieldDefinitionOwnerId(int prio)
    {
        super(Tickets.FIELD_OWNER_GUID, prio);
    }

    /**
     * Creates an update method for the specified field and ticket.
     *
     * @return update method.
     */
    @Override
    public FieldEditDefinition getEditDefinition()
    {
        return new FieldEditDefinition(this)
        {
            @Override
            public boolean isAvailable(List<TicketVO> tickets)
            {
                // Available only if the base allows it, at least one ticket is given, and the
                // caller has the users-and-groups manager permission. A null or empty list hides
                // the editor.
                boolean availabel = super.isAvailable(tickets);
                return availabel && tickets != null && !tickets.isEmpty()
                        && SystemPermissionChecker.checkAccess(UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER);
            }

            @Override
            public boolean isAvailableForSystemComponents()
            {
                // System components get the same permission check but no ticket-list check.
                boolean availabel = super.isAvailableForSystemComponents();
                return availabel
                        && SystemPermissionChecker.checkAccess(UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER);
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void updateTicketData(final MutableTicketData ticketData, final @Nonnull Map<String, String> values)
            {
                // A missing or empty entry leaves the owner unchanged. Only a present option whose
                // inner value is empty clears it.
                String value = values.get(getFieldKey());
                if (!StringFunctions.isEmpty(value))
                {
                    SelectOption fromJson = new Json().fromJson(value, SelectOption.class);
                    String valueString = fromJson.getValue();
                    if (!StringFunctions.isEmpty(valueString))
                    {
                        // Non-empty inner text is parsed as a GUID; if valueOf returns null,
                        // nothing is written and the owner stays as it was.
                        GUID ticketOwnerID = GUID.valueOf(valueString);
                        if (ticketOwnerID != null)
                        {
                            ticketData.put(Tickets.FIELD_OWNER_GUID, ticketOwnerID);
                        }
                    }
                    else
                    {
                        // An option with an empty value, for example one with value "", clears the
                        // owner by storing null.
                        ticketData.put(Tickets.FIELD_OWNER_GUID, null);
                    }
                }
            }

            @Override
            public void updateCurrentValue(final @Nullable TicketVO ticket, final @Nullable GUID ownerId,
                                           final @Nonnull Map<String, String> values)
            {
                // With no ticket, the owner stays null and the empty option is written to the
                // values map.
                GUID ticketOwnerID = null;
                if (ticket != null)
                {
                    ticketOwnerID = ticket.getOwnerID();
                }
                // This empty option is also kept when the owner GUID no longer resolves to a user
                // account.
                SelectOption valueO = new SelectOption(null, "");
                if (ticketOwnerID != null)
                {
                    UserAccount userAccount = UserManager.getInstance().getUserAccount(ticketOwnerID);
                    if (userAccount != null)
                    {
                        // The option's value and its third argument both carry the GUID string;
                        // the label is the user's display name.
                        valueO = new SelectOption(ticketOwnerID.toString(), userAccount.getDisplayName(),
                                                  ticketOwnerID.toString());
                    }
                }
                values.put(getFieldKey(), new Json().toJson(valueO));

            }

            @Override
            public String getFieldKey()
            {
                // The key comes from the outer field, so updateTicketData and updateCurrentValue
                // use the same map entry.
                return TicketFieldDefinitionOwnerId.this.getKey();
            }

            @Override
            public String getDisplayType()
            {
                // Fixed display type string that this edit definition reports for the owner
                // editor.
                return "ticketowner";
            }

            @Override
            public String getDisplayName()
            {
                return TicketFieldDefinitionOwnerId.this.getDisplayName();
            }

            @Override
            public String convertStringValueToRequiredValueFormat(String value)
            {
                try
                {
                    // Turns raw text into the same JSON option format that updateTicketData reads.
                    // A GUID that resolves to an account gets the account's display name as its
                    // label.
                    if (!StringFunctions.isEmpty(value))
                    {
                        GUID userId = GUID.valueOf(value);
                        UserAccount account = UserManager.getInstance().getUserAccount(userId);
                        if (account != null)
                        {
                            return new Json().toJson(new SelectOption(value, account.getDisplayName()));
                        }
                    }
                }
                catch (IllegalArgumentException e)
                {
                    // invalid guid
                }
                // Fallback for empty text, unknown users, or text that GUID.valueOf rejects with
                // IllegalArgumentException. The raw text becomes both value and label; for
                // example, "abc" becomes an option with value "abc" and label "abc".
                return new Json().toJson(new SelectOption(value, value));
            }
        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FieldSortedIteratorDefinition getSortedDefinition()
    {
        // Joins "ownerid" to user accounts so owner sorting follows display names rather than
        // GUIDs.
        return new JoinFieldSortedIteratorDefinition( "ownerid",
                                                      UserManager.getInstance().getSearchEngine(),
                                                      "useraccountdisplayname" );
    }

    @Override
    public @Nullable FieldSettingsType getDisplayType()
    {
        return TicketFieldSettings.TYPE_OTHER;
    }

    @Override
    public TicketField<GUID> getField()
    {
        // The ticket field that the mandatory-field configuration applies to.
        return Tickets.FIELD_OWNER_GUID;
    }

}
