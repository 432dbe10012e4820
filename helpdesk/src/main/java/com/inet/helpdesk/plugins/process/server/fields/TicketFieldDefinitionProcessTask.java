package com.inet.helpdesk.plugins.process.server.fields;

import com.inet.helpdesk.core.ticketmanager.fielddefinitions.AbstractTicketFieldDefinitionWithField;
import com.inet.helpdesk.core.ticketmanager.ui.model.ByFirstLetterSortGroupInformation;
import com.inet.helpdesk.core.ticketmanager.ui.model.SortGroupInformation;
import com.inet.helpdesk.plugins.process.server.ProcessServerPlugin;

/**
 * Definition der Anzeigen des ProcessTask
 */
public class TicketFieldDefinitionProcessTask extends AbstractTicketFieldDefinitionWithField<String>
{

    /**
     * Constructor which defines all needed fields
     *
     * @param prio the priority of the field
     */
    public TicketFieldDefinitionProcessTask( int prio )
    {
        // FIELD_PROCESS_TASK is the field that ProcessUpdateTicketDataExtension sets to the start
        // task's name when a process is assigned.
        super( ProcessServerPlugin.FIELD_PROCESS_TASK, true, false, prio );
    }

    @Override
    public SortGroupInformation getSortGroupInformation()
    {
        // Tickets are grouped by the first letter of their task name.
        return new ByFirstLetterSortGroupInformation( this );
    }

}
