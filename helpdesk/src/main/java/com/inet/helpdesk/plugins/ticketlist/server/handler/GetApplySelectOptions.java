/*
 * Answers select-option queries from the apply-action dialog by asking each
 * ApplyActionRendererExtension in ascending priority order. The query passes on the field key,
 * search term, chunk size, current size and ticket ids. The first extension that returns a
 * non-null result answers the request, and if none does, an empty result is returned.
 */
package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.field.SelectOptionResult;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.plugins.ticketlist.api.data.SelectOptionsRequest;
import com.inet.helpdesk.plugins.ticketlist.api.editing.ApplyActionRendererExtension;
import com.inet.http.ClientMessageException;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Collections;
import java.util.List;

/**
 * Loads select options for applyAction dialog.
 *
 */
public class GetApplySelectOptions extends AbstractTicketListHandler<SelectOptionsRequest, SelectOptionResult>
{

    /**
     * @return the method name
     */
    @Override
    public String getMethodName()
    {
        return "ticketlist.applyselectoptions";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected SelectOptionResult handleRequest( HttpServletRequest request,
                                                HttpServletResponse response,
                                                SelectOptionsRequest input,
                                                UserAccount currentUser ) throws ClientMessageException,
                                                                          ServerDataException
    {
        List<ApplyActionRendererExtension> aares =
                ServerPluginManager.getInstance().get( ApplyActionRendererExtension.class );
        // The sort runs in ascending order, so an extension with priority 1 is asked before one
        // with priority 10. The lower number takes precedence when both could answer.
        Collections.sort( aares, ( a, b ) -> Integer.compare( a.getPriority(), b.getPriority() ) );

        for( ApplyActionRendererExtension aare : aares )
        {
            // The current size and chunk size are passed along so an extension can return the next
            // chunk of options after those the client already has.
            SelectOptionResult options = aare.getSelectOptions( input.getFieldKey(),
                                                                input.getSearchTerm(),
                                                                input.getChunkSize(),
                                                                input.getCurrentSize(),
                                                                input.getTicketIds() );
            // A null result means the extension does not handle this field key, and the next
            // extension is asked.
            if( options != null )
            {
                return options;
            }
        }
        // When no extension handles the field, the client receives zero options with a total of 0
        // rather than an error.
        return new SelectOptionResult( 0, Collections.emptyList() );
    }

}
