/*
 * Defines the ticket field that holds the GUID of the owning user, with null meaning no owner. Its
 * custom select type parses GUIDs, indexes them as IDs with a GUID tokenizer, and shows the
 * owner's display name. An unknown user is shown as a localized "deleted" text. Validation accepts
 * null, and any other GUID must belong to an existing user account. No select options are listed,
 * and each ticket in a master/slave pair keeps its own owner.
 */
package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.field.SelectOption;
import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.field.fieldtypes.FieldTypeSelect;
import com.inet.field.fieldtypes.HasSelectOptions;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.id.GUID;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.GuidTokenizer;
import com.inet.usersandgroups.api.BasicFieldValidation;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Field containing the guid of the user being the current owner of the ticket.
 */
public class TicketFieldOwnerGuid extends TicketField<GUID> implements HasSelectOptions
{
    /**
     * Key to address the field
     */
    public static final String KEY = "ownerid";

    /**
     * Creates a new {@link TicketFieldOwnerGuid} instance
     */
    public TicketFieldOwnerGuid()
    {
        // Null is the default, so a new ticket has no owner until one is assigned.
        super( KEY, null, FieldTypeFactory.custom() );
    }

    @Nonnull
    @Override
    public FieldTypeSelect<GUID> createFieldType()
    {
        return new FieldTypeSelect<GUID>( KEY, this::getLabel, this )
        {
            @Override
            public @Nullable GUID valueOf( @Nullable String value )
            {
                // A null string yields a null owner. Any other string is parsed by GUID.valueOf.
                if(value == null)
                {
                    return null;
                }
                return GUID.valueOf( value );
            }

            @Override
            public SearchTag createSearchTag( Supplier<String> displayname, @Nonnull FieldTypeFactory fieldTypeFactory )
            {
                // The tag is built as an ID-typed search tag using the GUID tokenizer. The factory
                // then applies any configured changes before it is returned.
                return fieldTypeFactory.applyConfiguredChangesToSearchTag( new SearchTag( getKey(),
                                                                                          SearchDataType.ID, true,
                                                                                          GuidTokenizer.INSTANCE,
                                                                                          100, displayname, false ) );
            }

            @Override
            public String getDisplayValue( @Nullable GUID value )
            {
                // There are three cases. Null gives null, a known user gives the display name, and
                // a GUID without an account gives the localized "value.deleted" message.
                if(value == null)
                {
                    return null;
                }
                UserAccount userAccount = UserManager.getInstance().getUserAccount( value );
                if(userAccount != null)
                {
                    return userAccount.getDisplayName();
                }
                return Tickets.MSG.getMsg( "value.deleted" );
            }
        };
    }

    @Override
    public GUID copyValue(GUID value)
    {
        // The same GUID reference is returned instead of a copy.
        return value;
    }

    @Override
    public TicketVOSingle getValueSourceForSlaveTicketForEnduser( TicketVOSingle master, TicketVOSingle slave )
    {
        return slave;
    }

    @Override
    public String valueToString( GUID fieldValue )
    {
        // Unlike getDisplayValue above, an unknown user gives null here, not the "deleted" text.
        UserAccount userAccount = UserManager.getInstance().getUserAccount( fieldValue );
        if(userAccount == null)
        {
            return null;
        }
        return userAccount.getDisplayName();
    }

    @Override
    public int getFieldChangeReaStepActionId()
    {
        return -10;
    }

    @Override
    public String getLabel()
    {
        // The label comes from the static ticket-field display names, keyed by "ownerid".
        return HDFieldDisplayNameProvider.getStaticTicketFieldDisplayName( getKey() );
    }

    @Override
    public void validateIsValidValue( GUID value )
    {
        super.validateIsValidValue( value );
        // Null passes, which allows an unassigned ticket. Any other GUID must map to a user
        // account.
        if(value != null)
        {
            BasicFieldValidation.throwIfFieldValueDoesNotExist( UserManager.getInstance().getUserAccount( value ), value, getLabel() );
        }
    }

    @Override
    public List<SelectOption> getSelectOptions(boolean includeDeleted) {
        // An empty list is returned, so this field offers no predefined owner choices.
        return List.of();
    }
}
