package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;

/**
 * The column of the ticket list that shows the email address of the ticket's owner, linked with "mailto:".
 */
public class TicketFieldDefinitionTicketOwnerEmail extends AbstractTicketFieldDefinitionForTicketOwner
{
    /**
     * @param fieldInstance the user field of the email address
     * @param prio the sort priority of the column
     */
    public TicketFieldDefinitionTicketOwnerEmail( UserFieldDefinition<?> fieldInstance, int prio )
    {
        super( fieldInstance, prio, false );
    }

    @Override
    public boolean isLinkField()
    {
        return true;
    }

    @Override
    public String getHyperlink( TicketVO ticket )
    {
        String email = getDisplayValue( ticket );
        if( email == null || email.trim().isEmpty() )
        {
            return null;
        }
        return "mailto:" + email.trim();
    }
}
