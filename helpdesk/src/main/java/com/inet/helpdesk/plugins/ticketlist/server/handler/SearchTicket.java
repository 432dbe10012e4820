package com.inet.helpdesk.plugins.ticketlist.server.handler;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketReader;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.model.BundleStepsFilter;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.api.TicketFunctions;
import com.inet.helpdesk.plugins.ticketlist.server.data.SearchTicketRequestData;
import com.inet.helpdesk.plugins.ticketlist.server.data.SearchTicketResponseData;
import com.inet.helpdesk.plugins.ticketlist.server.data.TicketSearchResult;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.ClientMessageException;
import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Searches a term in the texts of the steps of a ticket. Each match is returned with the text around it, the step,
 * its author, action and date.
 */
public class SearchTicket extends AbstractTicketListHandler<SearchTicketRequestData, SearchTicketResponseData> {

    /** The count of characters shown before and after a match. */
    private static final int CONTEXT_LENGTH = 40;

    @Override
    public String getMethodName() {
        return "ticketpage.searchticket";
    }

    @Override
    protected SearchTicketResponseData handleRequest( HttpServletRequest request, HttpServletResponse response, SearchTicketRequestData input,
                                                      UserAccount currentUser ) throws ClientMessageException, ServerDataException {
        int ticketId = input.getTicketID();
        if( !TicketManager.getTicketPermissionChecker().checkCurrentUserCanReadTicket( ticketId ) ) {
            throw new ClientMessageException( TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.export.noaccesstoticket" ) );
        }
        String term = input.getTerm();
        List<TicketSearchResult> results = new ArrayList<>();
        if( term == null || term.trim().isEmpty() ) {
            return new SearchTicketResponseData( term, results );
        }
        String lowerTerm = term.trim().toLowerCase( Locale.ROOT );
        TicketReader reader = TicketManager.getReader();
        BundleStepsFilter filter = HDUsersAndGroups.isSupporter( currentUser ) ? BundleStepsFilter.WITH_BUNDLE_STEPS : BundleStepsFilter.WITHOUT_BUNDLE_STEPS;
        for( ReaStepVO step : reader.getReaStepsForTicket( ticketId, filter ) ) {
            if( !TicketManager.getTicketPermissionChecker().checkCurrentUserCanReadReaStep( step.getID() ) ) {
                continue;
            }
            String text = plainText( reader.getReaStepText( step.getID() ) );
            String lowerText = text.toLowerCase( Locale.ROOT );
            int index = lowerText.indexOf( lowerTerm );
            int count = 0;
            while( index >= 0 ) {
                int start = Math.max( 0, index - CONTEXT_LENGTH );
                int end = Math.min( text.length(), index + lowerTerm.length() + CONTEXT_LENGTH );
                String description = (start > 0 ? "..." : "") + text.substring( start, end ) + (end < text.length() ? "..." : "");
                results.add( new TicketSearchResult( step.getID() + "_" + count, step.getID(), description, TicketFunctions.getUserIdentifierFromStep( step ),
                                                     TicketFunctions.convertToActionDescription( ActionManager.getInstance().get( step.getActionID() ) ),
                                                     step.getEndDate() ) );
                count++;
                index = lowerText.indexOf( lowerTerm, index + lowerTerm.length() );
            }
        }
        return new SearchTicketResponseData( term, results );
    }

    /**
     * Returns the text of a step as plain text.
     * @param text the text or null
     * @return the plain text, never null
     */
    private static String plainText( ReaStepTextVO text ) {
        if( text == null ) {
            return "";
        }
        return text.hasHtmlContent() ? HtmlConverter.html2text( text.getText() ) : text.getText();
    }
}
