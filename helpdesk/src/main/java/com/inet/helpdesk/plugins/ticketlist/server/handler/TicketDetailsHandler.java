package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.core.model.ticket.ReaStep;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.core.model.ticket.TicketPermissionsInfo;
import com.inet.helpdesk.core.utils.SessionUtils;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.server.data.TicketDetailsRequestData;
import com.inet.helpdesk.plugins.ticketlist.server.data.TicketDetailsResponseData;
import com.inet.helpdesk.shared.model.DataField;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.Status;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.helpdesk.shared.model.user.User;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.ClientMessageException;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * 
 * Handler for web_getticketdetails calls, used for finding the details of the given ticket. 
 * 
 */
public class TicketDetailsHandler
    extends AbstractTicketListHandler<TicketDetailsRequestData, TicketDetailsResponseData>
{

    /**
     * Method name of this handler 
     */
    public static final String COMMAND = "web_getticketdetails";

    /**
     * mailing action value for a status change, used to indicate no mailing action
     */
    public static final int NO_MAILING_ACTION = 0;

    /**
     * Creates a new instance.
     */
    public TicketDetailsHandler()
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName()
    {
        return COMMAND;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected TicketDetailsResponseData handleRequest( HttpServletRequest request, HttpServletResponse response,
                                                       TicketDetailsRequestData input, UserAccount currentUser )
        throws ClientMessageException, ServerDataException
    {
        final int sessionID = SessionUtils.getIntSessionID( request );

        final int ticketID = input.getTicketId();
        final int knownTicketVersion = input.getVersion();
        final boolean isFirstRequest = input.isFirstRequest();
        final ContextType context = input.getContextType();

        boolean needsUpdate = isFirstRequest;


        // get utilities
        ServerValuesConnector serverValuesConnector = ServerPluginManager.getInstance().getSingleInstance(
                                                                                                           ServerValuesConnector.class );
        // get the ticket data connector and and the ticket data
        TicketDataConnector ticketDataConnector = ServerPluginManager.getInstance().getSingleInstance(
                                                                                                      TicketDataConnector.class );

        // load the ticket together with the text of the last step
        Ticket ticket = ticketDataConnector.getTicket( ContextType.enduser, ticketID, TicketDataConnector.TicketText.LASTSTEP );

        // check if the ticket exists
        if( ticket == null )
        {
            throw new ClientMessageException(
                                             TicketListServerPlugin.PLUGIN_MSG.getMsg("error.ticket_does_not_exist"));
        }

        // compare if the ticket version differs from the customers ticket version. In this case the details in the ticket list
        // line and the details must be updated.
        int newTicketVersion = ticket.getVersion();
        if( knownTicketVersion != newTicketVersion )
        {
            needsUpdate = true;
        }

        // check if the ticket owner has a user in hd, we need to create a data field here for a sync in the client
        User ownerUser = (User)ticket.getValue(Field.TICKETDATA_OWNER, User.class );

        if (ownerUser != null)
        {
            UserAccount ua = HDUsersAndGroups.getUserAccount(ownerUser.getUserID());
            if (ua != null)
            {
                ownerUser.addData(new DataField("guid",ua.getID().toString()));
                ticket.setData(Field.TICKETDATA_OWNER, ownerUser);
            }
        }

        // get the permissions of the session for the ticket in the context enduser
        TicketPermissionsInfo permissions = ticketDataConnector.getTicketPermissionsInfo(
                                                                                         ticket, sessionID,
                                                                                         ContextType.enduser );
        // if the ticket is not visible for the customer, no details are provided
        if( !permissions.isReadable() )
        {
            throw new ClientMessageException(
                                             TicketListServerPlugin.PLUGIN_MSG.getMsg("error.ticket_no_permission"));
        }

        // ignore READABLE because this is obviously allowed in this case
        // and do some extra steps in case the permissions are requested by a supporter.
        if( context == ContextType.supporter )
        {
            // log the session user into the ticket
            ticketDataConnector.logIntoTicket( ticketID, sessionID );

            // reload the permissions in the supporter context
            permissions = ticketDataConnector.getTicketPermissionsInfo( ticket, sessionID, ContextType.supporter );
        }
        permissions.getPermissions().remove( TicketPermissionsInfo.TicketPermission.READABLE );

        // add a sort order to the permission list to make it consistent.
        Collections.sort( permissions.getPermissions(), new Comparator<TicketPermissionsInfo.TicketPermission>()
        {

            /**
             * list which describes in which order the permissions are sorted
             */
            private ArrayList<TicketPermissionsInfo.TicketPermission> SORT_ORDER =
                new ArrayList<TicketPermissionsInfo.TicketPermission>()
                {{
                    add( TicketPermissionsInfo.TicketPermission.COMMENTABLE );
                    add( TicketPermissionsInfo.TicketPermission.FINISHABLE );
                    add( TicketPermissionsInfo.TicketPermission.DELETABLE );
                }};

            /**
             * {@inheritDoc}
             */
            @Override
            public int compare( TicketPermissionsInfo.TicketPermission o1, TicketPermissionsInfo.TicketPermission o2 )
            {
                int i1 = SORT_ORDER.indexOf( o1 );
                int i2 = SORT_ORDER.indexOf( o2 );
                if( i1 == i2 )
                {
                    return o1.ordinal() - o2.ordinal();
                }
                return i1 - i2;
            }
        } );

        // initialize the userlist needed by supporters
        ArrayList<Integer> usersInTicket = null;
        List<ReaStep> reaSteps = null;

        if( context == ContextType.supporter )
        {
            // get a list of all supporters who are actually logged into the ticket to display it in the details
            ArrayList<UserAccount> accountsInTicket = ticketDataConnector.getUsersInTicket( ticketID );
            usersInTicket = (ArrayList<Integer>)accountsInTicket.stream().map( userAccount -> {
                return HDUsersAndGroups.getUserID( userAccount );
            } ).collect( Collectors.toList() );

            // set the status of the ticket to reading if this is the first request and if the ticket is editable
            int ticketStatus = ticket.getValue( Field.TICKETDATA_STATUSID, Integer.class );
            if( isFirstRequest && ( permissions.isEditable() || permissions.isFinishable() ) )
            {
                if( ticketStatus == Status.AUTORISIERT || ticketStatus == Status.MANUELL_ESKALIERT )
                {
                    ticketStatus = 103;

                    ticket.setData( Field.TICKETDATA_STATUSID, ticketStatus );
                    ticketDataConnector.changeTicketStatus( ticketID, ticketStatus, NO_MAILING_ACTION,
                                                            TicketDataConnector.MailNotification.NEVER );

                    needsUpdate = true;
                }
            }

        }

        // check if supporter names may be displayed
        boolean supporterDisplayable = serverValuesConnector.isSupporterNameDisplayable( ContextType.enduser );

        // we want to render the full ticket details only on the first request, if the ticket changed on serverside or if forced
        if( needsUpdate )
        {
            // get all the ticketreasteps in a list

            reaSteps = ticketDataConnector.getReaSteps( ContextType.enduser, ticketID );

            // get the description and patch the attachment paths in it
            if( reaSteps != null && reaSteps.size() > 0 )
            {
                ReaStep reaStep = reaSteps.get( 0 );
                String description = ticketDataConnector.getReaStepContent( reaStep.getReaStepId() );

                if( description != null )
                {
                    // patch paths
                    description = description.replace( "\"/Attachments/", "\"../Attachments/" );
                    description = description.replace( "\"/Attachments_", "\"../Attachments_" );
                    if( reaStep.isHtmlContent() )
                    {
                        description = HtmlConverter.html2inlinedHtml( description, false );
                    }
                }
                if( description == null || description.length() == 0 )
                {
                    // use the description of the rea step
                    String stepDescription = reaStep.getDescription();

                    // if the step description is empty, use an empty content
                    if( stepDescription != null && stepDescription.length() > 0 )
                    {
                        description = stepDescription;
                    }
                    else
                    {
                        description = "";
                    }
                }
                reaStep.setContent( description );

                // add the guid of all senders to the userob

                for( ReaStep step : reaSteps )
                {
                    User stepSender = step.getSender();
                    if( stepSender != null )
                    {
                        UserAccount ua = HDUsersAndGroups.getUserAccount( stepSender.getUserID() );
                        if( ua != null )
                        {
                            stepSender.addData( new DataField( "guid", ua.getID().toString() ) );
                        }
                    }

                }


            }
        }

        // build the response data for the customer
        TicketDetailsResponseData trd = new TicketDetailsResponseData();

        trd.setLoggedInUsers( usersInTicket );
        trd.setPermissions( permissions );
        trd.setTicketVersion( ticket.getVersion() );

        if( needsUpdate )
        {
            
            patchTicketContent( serverValuesConnector, ticket );

            // get the fieldconfig for this ticket
            trd.setFieldConfig( serverValuesConnector.getDisplayableTicketFields( ContextType.enduser ) );
            trd.setTicket( ticket );
            trd.setDisplaySupporterNames( supporterDisplayable );
            trd.setReaSteps( reaSteps );
        }

        return trd;
    }

    /**
     * Replaces the preview text of the given ticket with a short text usable as a preview text.
     * 
     * @param serverValuesConnector connector instance for server values
     * @param t ticket
     * @throws ServerDataException general data error
     */
    private void patchTicketContent( ServerValuesConnector serverValuesConnector, Ticket t )
        throws ServerDataException
    {
        // get the preview text of the ticket
        String retval = t.getValue( Field.TICKETDATA_PREVIEW, String.class );

        // if there is no preview text an empty string is used
        if( retval == null )
        {
            retval = "";
        }

        // check if we find a lastTextEditor value, if so use this as a sender of the preview text
        String sender = null;
        if( serverValuesConnector.isSupporterNameDisplayable( ContextType.enduser ) )
        {
            sender = t.getValue( Field.TICKETDATA_LASTTEXTEDITOR, String.class );
        }
        if( t.isHtmlContent() )
        {
            // textcontent is returned from the database and can contain HTML tags
            retval = HtmlConverter.html2text( retval );

        }

        // remove white space and line breaks
        retval = retval.trim();

        if( retval.length() > 0 && sender != null && sender.length() > 0 )
        {
            // if we have a sender information not only empty space we have to
            // add it the ticket text in the form "sender: ... ".
            // The max length of this should be MAX_TEXT_LENGTH + the length of the sender
            final int MAX_TEXT_LENGTH = 500;

            if( retval.length() < MAX_TEXT_LENGTH )
            {
                retval = sender + ": " + retval;
            }
            else
            {
                retval = sender + ": " + retval.substring( 0, MAX_TEXT_LENGTH - 3 ) + "...";
            }
        }

        // we sanitize the stepcontent, so we can be sure that the content would be displayed as text
        t.setHtmlContent( false );


        if( retval.length() == 0 )
        {
            retval = "<center><small><i>"
                + TicketListServerPlugin.PLUGIN_MSG.getMsg( "noPreviewText") + "</i></small></center>";
            t.setHtmlContent( true );
        }
        
        t.setData( Field.TICKETDATA_PREVIEW, retval );
    }

}
