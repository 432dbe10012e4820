/*
 * Serves one page of tickets from a supporter's dispatcher view. It normalizes the requested sort
 * order and asks the ticket data connector for up to the requested number of tickets after the
 * client's last ticket id. A null result becomes a localized client error. Otherwise the preview
 * field of each returned ticket is rewritten in place so that attachment links resolve from the
 * mobile client and HTML previews are inlined. The list is then returned with the search id echoed
 * from the request.
 */
package com.inet.helpdesk.plugins.mobilerpc.handler;

import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.core.model.general.Sorting;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.core.utils.SessionUtils;
import com.inet.helpdesk.plugins.mobilerpc.MobileRPCLocalization;
import com.inet.helpdesk.plugins.mobilerpc.MobileRPCServerPlugin;
import com.inet.helpdesk.plugins.mobilerpc.data.TicketRequestData;
import com.inet.helpdesk.plugins.mobilerpc.data.TicketResponseData;
import com.inet.helpdesk.shared.model.DataField;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.http.ClientMessageException;
import com.inet.lib.json.Json;

import java.util.ArrayList;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Handler to return a list of tickets
 *
 * @deprecated
 */
@Deprecated
public class TicketListAsDispatcherHandler
    extends AbstractMobileRPCHandler<TicketRequestData, TicketResponseData>
{

    /**
     * The command to retrieve the ticket list
     */
    public static final String COMMAND = "mobile_getticketlistasdispatcher";

    /**
     * Constructor
     *
     * @param mobileRPCServerPlugin the plugin
     */
    public TicketListAsDispatcherHandler( MobileRPCServerPlugin mobileRPCServerPlugin )
    {
        super( mobileRPCServerPlugin );
    }

    /**
     * Returns the command handled by this handler
     *
     * @return the command
     */
    public String getCommand()
    {
        return COMMAND;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected TicketResponseData handleRequest( HttpServletRequest request, TicketRequestData input,
                                                MobileRPCLocalization localization )
        throws ClientMessageException, ServerDataException
    {
        // The search id plays no part in the lookup; it is only copied into the response.
        int searchID = input.getSearchId();
        int sessionId = SessionUtils.getIntSessionID( request );
        TicketDataConnector ticketDataConnector = mobileRPCServerPlugin.getTicketDataConnector();
        Sorting sorting = input.getSorting();
        // With no sort settings the list is ordered by last modification, newest first, with "de"
        // as client language. A missing sort field defaults to last modification, and a missing or
        // ORIGINAL sort type becomes descending. A new Sorting is built so the request's own
        // object is left as it was.
        if( sorting == null )
        {
            sorting = new Sorting( Sorting.SortField.LASTMODIFIED, Sorting.SortType.DESCENDING, "de" );
        }
        else
        {
            Sorting.SortField sField = sorting.getSortField();
            Sorting.SortType sType = sorting.getSortType();
            if( sField == null )
            {
                sField = Sorting.SortField.LASTMODIFIED;
            }
            if( sType == null || sType == Sorting.SortType.ORIGINAL )
            {
                sType = Sorting.SortType.DESCENDING;
            }
            sorting = new Sorting( sField, sType, sorting.getClientLanguage() );
        }
        ArrayList<Ticket> tickets = ticketDataConnector.getDispatcherTickets( ContextType.supporter, input.getFirstGroupType(),
                                                                              input.getFirstGroupTypeId(),
                                                                              input.getLastTicketId(), sorting,
                                                                              input.getNumberOfTickets(), sessionId );
        // A null list is reported to the client as an error with the "error.no_user_no_dispatcher"
        // translation; an empty list is returned normally.
        if( tickets == null )
        {
            throw new ClientMessageException( localization.getTranslation( "error.no_user_no_dispatcher" ) );
        }

        TicketResponseData trd = new TicketResponseData();
        trd.setSearchId( searchID );
        // add images context to ticket content
        for( Ticket t : tickets )
        {
            // Only the first TICKETDATA_PREVIEW field of each ticket is handled; the break ends
            // the scan as soon as it is found, whether or not it has content.
            for( DataField field : t.getData() )
            {
                if( field.getField() == Field.TICKETDATA_PREVIEW )
                {
                    String content = field.getValue( String.class );
                    if( content != null )
                    {
                        // Only paths that directly follow a double quote are rewritten:
                        // "/Attachments_x" becomes "images/Attachments_x" and "/Attachments/x"
                        // becomes "../Attachments/x". Both replacements run before inlining, so
                        // the HTML converter sees the adjusted paths.
                        content = content.replace( "\"/Attachments_", "\"images/Attachments_" );
                        content = content.replace( "\"/Attachments/", "\"../Attachments/" );
                        if( t.isHtmlContent() )
                        {
                            content = HtmlConverter.html2inlinedHtml( content, false );
                        }
                        // The field value is replaced by the JSON-encoded string, which changes
                        // the same ticket objects that go into the response below.
                        field.setJsonValue( new Json().toJson( content ) );
                    }
                    break;
                }
            }
        }
        trd.setTicketList( tickets );
        return trd;
    }
}
