package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;

/**
 * The column of the ticket list that shows a user field of the ticket's owner: the user group.
 */
public class TicketFieldDefinitionTicketOwnerGroupId extends AbstractTicketFieldDefinitionForTicketOwner
{
    /**
     * @param fieldInstance the user field
     * @param prio the sort priority of the column
     */
    public TicketFieldDefinitionTicketOwnerGroupId( UserFieldDefinition<?> fieldInstance, int prio )
    {
        super( fieldInstance, prio, false );
    }
}
