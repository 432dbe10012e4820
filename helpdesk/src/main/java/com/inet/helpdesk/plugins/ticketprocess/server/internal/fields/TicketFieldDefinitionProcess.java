/*
 * Field definition for the ticket process attribute that shows, sorts and groups tickets by their
 * process. The display value combines the process name, a modified marker and progress read from
 * the bundle ticket. The comparator orders by localized process name, then main ticket id, then
 * ticket id, and the sort groups separate process chains by main ticket. getProcessMainId links
 * these, treating a ticket without a main ticket id as its own main ticket.
 */
package com.inet.helpdesk.plugins.ticketprocess.server.internal.fields;

import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.helpdesk.core.ticketfieldsettings.TicketFieldSettings;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.ui.model.SortGroup;
import com.inet.helpdesk.core.ticketmanager.ui.model.SortGroupInformation;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcess;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcessProgress;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;

import java.text.Collator;
import java.util.Comparator;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Define a field for the current process.
 */
public class TicketFieldDefinitionProcess extends AbstractTicketDefinitionForProcessAttributes
{
    /**
     * Create a new TicketFieldDefinitionProcess.
     */
    public TicketFieldDefinitionProcess()
    {
        super( TicketProcessManager.ATTRIBUTE_PROCESS, true, false, 1000 );
    }

    @Override
    public String getDisplayValue( TicketVO ticket )
    {
        TicketProcess attribute;
        try
        {
            attribute = TicketProcessManager.getProcessOfTicket( ticket );
        }
        catch( AccessDeniedException ex )
        {
            // no access to the process, no display value
            return null;
        }
        if( attribute == null )
        {
            return null;
        }

        // the original state and the progress are read from the bundle ticket
        Boolean isOriginal;
        if( ticket.isSlaveInBundle() )
        {
            try
            {
                // On failure the variable keeps the slave ticket, so the marker and progress then
                // come from the slave itself.
                ticket = TicketManager.getReader().getTicket( ticket.getBundleID() );
            }
            catch( AccessDeniedException ex )
            {
                // we have access on the ticket, but not on bundle ticket
            }
        }
        isOriginal = ticket.getAttribute( TicketProcessManager.ATTRIBUTE_ORIGINAL_PROCESS );

        TicketProcessManager tpm = ServerPluginManager.getInstance().getSingleInstance( TicketProcessManager.class );
        TicketProcessProgress progress = tpm.getProgressFor( ticket.getID() );
        // Builds the name, an optional suffix and an optional percentage, e.g. process Onboarding,
        // not original, progress 40 gives Onboarding (<suffix text>) - 40%, while an original
        // process without progress gives just Onboarding. The percentage is looked up by the id of
        // the bundle ticket when one was read.
        return attribute.getName() + (isOriginal ? "" :
                " (" + TicketProcessManager.MSG.getMsg( "field.ticketprocess.modifiedsuffix" ) + ")" )
                + (progress == null ? "" : " - " + progress.getProgressPct() + "%" );
    }


    @Override
    public String getDescription( TicketVO ticket )
    {
        TicketProcess processOfTicket = TicketProcessManager.getProcessOfTicket( ticket );
        if( processOfTicket == null )
        {
            // Falls back to the message-bundle description of the field when the ticket has no
            // process.
            return getDescription();
        }

        return processOfTicket.getDescription();
    }

    @Override
    public @Nonnull Comparator<TicketVO> getComparator()
    {
        // Tie-breaker that keeps tickets of one process chain together: first by main ticket id,
        // then by own ticket id.
        Comparator<TicketVO> SORTBYID = (a, b) -> {
            int result;
            result = Integer.compare( getProcessMainId( a ), getProcessMainId( b ) );
            if( result != 0 )
            {
                return result;
            }
            result = Integer.compare( a.getID(), b.getID() );
            return result;
        };

        // The Collator compares with the rules of the current thread's client locale; tickets
        // without a process compare as the empty string and so come before named ones.
        Comparator<Object> comp = Collator.getInstance( ClientLocale.getThreadLocale() );
        Comparator<Object> nullsFirst = Comparator.nullsFirst( comp );
        return (a, b) -> {
            int result;
            TicketProcess processA = TicketProcessManager.getProcessOfTicket( a );
            TicketProcess processB = TicketProcessManager.getProcessOfTicket( b );

            result = nullsFirst.compare( processA == null ? "" : processA.getName(),
                                         processB == null ? "" : processB.getName() );
            if( result != 0 )
            {
                return result;
            }

            // Example: three tickets in process A, with 10 as main, 12 having main 10 and 11 as
            // main, have main ids 10, 10 and 11 and sort as 10, 12, 11.
            result = SORTBYID.compare( a, b );

            return result;
        };
    }

    @Override
    public SortGroupInformation getSortGroupInformation()
    {
        return new SortGroupInformation()
        {

            @Override
            public boolean supportsSortGroups()
            {
                return true;
            }

            @Override
            public String getSortGroupKey( TicketVO ticket )
            {
                if( ticket == null )
                {
                    return "";
                }

                TicketProcess process = TicketProcessManager.getProcessOfTicket( ticket );
                if( process == null )
                {
                    return "";
                }

                String displayValue = process.getName().trim();
                int main = getProcessMainId( ticket );
                // Only tickets in a chain get the main id and subject in their key: a child
                // pointing to another main ticket, or a main ticket with child tickets. A lone
                // ticket is grouped under the bare name.
                if( main != ticket.getID() ||
                        !( (Map<?, ?>)ticket.getAttribute(
                                TicketProcessManager.ATTRIBUTE_CHILD_TICKETS ) ).isEmpty() )
                {
                    String subject = "";
                    if( main == ticket.getID() )
                    {
                        subject = " " + ticket.getSubject();
                    }
                    else
                    {
                        try
                        {
                            // For a child ticket the subject comes from its main ticket; if that
                            // cannot be read or is missing, the key keeps only the name and id.
                            TicketVO mainTicket = TicketManager.getReader().getTicket( main );
                            if( mainTicket != null )
                            {
                                subject = " " + mainTicket.getSubject();
                            }
                        }
                        catch( AccessDeniedException e )
                        {
                            // ignore, the key has no subject
                        }
                    }
                    // Example: process Onboarding and ticket 12 with main ticket 10, whose subject
                    // is New laptop, give Onboarding - #10 New laptop.
                    return displayValue + " - #" + main + subject;
                }

                return displayValue;
            }

            @Override
            public SortGroup getSortGroupForKey( String sortGroupKey )
            {
                // Empty keys, used for tickets without a process, get the localized not-set group
                // label.
                if( StringFunctions.isEmpty( sortGroupKey ) )
                {
                    sortGroupKey = TicketProcessManager.MSG.getMsg( "field.grouping.nonSet" );
                }
                return new SortGroup( sortGroupKey );
            }
        };
    }

    /**
     * Get the main ticket id.
     * 
     * @param ticket the ticket to check
     * @return the main ticket id or the ticket id if the ticket is the main ticket
     */
    private int getProcessMainId( TicketVO ticket )
    {
        Integer main = ticket.getAttribute( TicketProcessManager.ATTRIBUTE_MAIN_TICKET );
        if( main == null )
        {
            // A ticket without a main ticket id is its own main ticket, so its own id is used.
            return ticket.getID();
        }
        return main.intValue();
    }

    @Override
    public @Nullable FieldSettingsType getDisplayType()
    {
        return TicketFieldSettings.TYPE_OTHER;
    }
}
