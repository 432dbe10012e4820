/*
 * Describes the ticket's target time as an integer count of minutes, edited through a text input.
 * The form text is parsed either as "hours:minutes" or as a bare number of minutes. Blank input
 * clears the value, and any other format is rejected with a localized client message. The current
 * value for the form comes from the definition's own display value. getField exposes the same
 * ticket field so that its mandatory setting can be configured.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketfieldsettings.ConfigurableMandatoryField;
import com.inet.helpdesk.core.ticketfieldsettings.TicketFieldSettings;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.FieldValidationException;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class TicketFieldDefinitionTargetTime extends AbstractTicketFieldDefinitionWithField<Integer>
    implements ConfigurableMandatoryField<Integer>
{

    /**
     * Creates a new instance for the fixed ticket attribute {@link Tickets#FIELD_TARGET_TIME}.
     *
     * @param prio the priority for this field definition. Fields with a higher priority are sorted higher in list view.
     */
    public TicketFieldDefinitionTargetTime( int prio )
    {
        super( Tickets.FIELD_TARGET_TIME, true, false, prio );
    }


    @Override
    public FieldEditDefinition getEditDefinition()
    {
        return new FieldEditDefinition( this )
        {

            @Override
            public void updateTicketData( MutableTicketData ticketData, Map<String, String> data )
            {
                String targetTimeStr = data.get( getFieldKey() );
                // Empty input stores null, which removes the target time instead of setting it to
                // zero.
                if( StringFunctions.isEmpty( targetTimeStr ) )
                {
                    ticketData.put( Tickets.FIELD_TARGET_TIME, null );
                    return;
                }
                try
                {
                    // String.split drops trailing empty parts. "1:30" gives two parts, "45" gives
                    // one, "1:" gives just ["1"], which is read as 1 minute, and ":30" gives ["",
                    // "30"], which fails to parse.
                    String[] split = targetTimeStr.split( ":" );
                    if (split.length == 2)
                    {
                        // The first part is hours and the second is minutes: "1:30" becomes 1 * 60
                        // + 30 = 90. The minutes part is not range-checked, so "1:90" becomes 150.
                        int targetTime = Integer.parseInt( split[0] ) * 60 + Integer.parseInt( split[1] );
                        ticketData.put( Tickets.FIELD_TARGET_TIME, targetTime );
                        return;
                    }
                    else if (split.length == 1)
                    {
                        int targetTime = Integer.parseInt( split[0] );
                        ticketData.put( Tickets.FIELD_TARGET_TIME, targetTime );
                        return;
                    }
                }
                catch( Throwable th )
                {
                    // A validation failure keeps its own message and is sent to the client as is,
                    // rather than being replaced by the generic format error.
                    if (th instanceof FieldValidationException)
                    {
                        throw new ClientMessageException( th.getMessage() );
                    }
                    // Any other failure, such as a NumberFormatException, is only logged at debug
                    // level; control then falls through to the format error below.
                    HDLogger.debug(th);
                    // throw client message after this
                }
                // This is reached when parsing fails or the split yields more than two parts (for
                // example "1:2:3"). The message is prefixed with the field's display name.
                throw new ClientMessageException(TicketFieldDefinitionTargetTime.this.getDisplayName() + ": " +
                        Tickets.MSG.getMsg( "error.targettime.invalidformat" ));
            }

            @Override
            public void updateCurrentValue( TicketVO ticket, GUID rangeID, Map<String, String> currentValue )
            {
                if( ticket != null )
                {
                    // The form is prefilled with the definition's own display value, so editing
                    // starts from the rendered form rather than the raw minute count.
                    String displayValue = TicketFieldDefinitionTargetTime.this.getDisplayValue( ticket );
                    currentValue.put( getFieldKey(), displayValue );
                }
                else
                {
                    currentValue.put( getFieldKey(), "" );
                }
            }

            @Override
            public String getFieldKey()
            {
                return TicketFieldDefinitionTargetTime.this.getKey();
            }

            @Override
            public String getDisplayType()
            {
                return "textinput";
            }

            @Override
            public String getDisplayName()
            {
                return TicketFieldDefinitionTargetTime.this.getDisplayName();
            }
        };
    }

    @Override
    public @Nullable FieldSettingsType getDisplayType()
    {
        return TicketFieldSettings.TYPE_OTHER;
    }

    @Override
    public @Nonnull TicketField<Integer> getField()
    {
        // Returning the target-time field ties the configurable mandatory check to the same value
        // that updateTicketData writes.
        return Tickets.FIELD_TARGET_TIME;
    }
}
