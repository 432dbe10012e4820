package com.inet.helpdesk.plugins.mobilerpc.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.ServerOptions;
import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.core.model.ticket.SenderInformation;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.core.model.ticket.TicketPermissionsInfo;
import com.inet.helpdesk.core.utils.SessionUtils;
import com.inet.helpdesk.plugins.mobilerpc.MobileRPCLocalization;
import com.inet.helpdesk.plugins.mobilerpc.MobileRPCServerPlugin;
import com.inet.helpdesk.plugins.mobilerpc.data.TicketAnswerRequestData;
import com.inet.helpdesk.plugins.mobilerpc.data.TicketAnswerResponseData;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.helpdesk.shared.model.user.User;
import com.inet.http.ClientMessageException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Handler for retrieving ticket information needed to answer ticket customers<br>
 * <br>
 * Handles the {@value TicketAnswerHandler#COMMAND} command through a request of type {@link TicketAnswerRequestData}.
 */
public class TicketAnswerHandler extends AbstractMobileRPCHandler<TicketAnswerRequestData, TicketAnswerResponseData>{

    /**
     * The command this handler is able to process.
     */
    public final static String COMMAND = "mobile_getticketanswerinformation";


    /**
     * The TicketAnswerHandler uses the {@link MobileRPCServerPlugin} instance to be able to retrieve certain specific ticket data. See {@link AbstractMobileRPCHandler} for details.
     *
     * @param mobileRPCServerPlugin the MobileRPCServerPlugin instance
     */
    public TicketAnswerHandler(MobileRPCServerPlugin mobileRPCServerPlugin) {
        super(mobileRPCServerPlugin);
    }

    @Override
    public String getCommand() {
        return COMMAND;
    }

    @Override
    protected TicketAnswerResponseData handleRequest(HttpServletRequest request, TicketAnswerRequestData answerInformationRequestData,
                                                     MobileRPCLocalization localization ) throws ClientMessageException, ServerDataException {

        int sessionId = SessionUtils.getIntSessionID(request);
        int ticketId = answerInformationRequestData.getTicketId();
        boolean answerAll = answerInformationRequestData.isAnswerAll();
        int clientLastTicketVersion = answerInformationRequestData.getLastTicketVersion();
        TicketDataConnector ticketDataConnector = mobileRPCServerPlugin.getTicketDataConnector();


        Ticket ticket = ticketDataConnector.getTicket( ContextType.supporter, ticketId, TicketDataConnector.TicketText.NONE );
        if( ticket == null ) {
            throw new ClientMessageException( localization.getTranslation( "error.ticket_does_not_exist" ), true );
        }

        // now we can check for some values, because we have the ticket...
        ticketDataConnector.logIntoTicket( ticketId, sessionId );

        TicketPermissionsInfo ticketPermissionsInfo = ticketDataConnector.getTicketPermissionsInfo( ticket, sessionId, ContextType.supporter );

        ArrayList<User> senders = null;
        User preferredSender = null;
        ArrayList<User> receiversTo = null;
        ArrayList<User> receiversCC = null;
        String signature = null;

        if( clientLastTicketVersion == -1 ) { // the answer information is only retrieved if the client has no ticket version yet
            receiversTo = ticketDataConnector.getReceivers(ticket, TicketDataConnector.RECEIVERTYP.TO, answerAll );
            receiversCC = ticketDataConnector.getReceivers(ticket, TicketDataConnector.RECEIVERTYP.CC, answerAll );
            SenderInformation senderInformation = ticketDataConnector.getSenderInformation(ticket);
            senders = senderInformation.getSenders();
            preferredSender = senderInformation.getPreferredSender();
            signature = ticketDataConnector.getAnswerSignature( ticket, !answerInformationRequestData.isHtmlContent(), mobileRPCServerPlugin.getClientLocale(request) );

            if (receiversTo != null && receiversCC != null)
            {
            	// don't let the same email address appear in CC and TO
            	Set<String> usedEmails = new HashSet<>();
            	// first add all emails from to User to Set
            	for (User to : receiversTo)
            	{
            		String[] emails = to.getValue(Field.USERDATA_EMAIL, String[].class);
            		if (emails != null)
            		{
						for (String email : emails)
						{
	            			if (email != null)
	            			{
								email = email.trim().toLowerCase();
								if (email.length() > 0)
	            					usedEmails.add(email);
							}
						}
					}
				}

				// now loop over CC and if there is a duplicate email address then remove the CC user
				for (int i=0; i<receiversCC.size(); i++)
				{
					User cc = receiversCC.get(i);
					String[] emails = cc.getValue(Field.USERDATA_EMAIL, String[].class);
					if (emails != null)
					{
						for (String email : emails)
						{
							if (email != null)
							{
								email = email.trim().toLowerCase();
								if (email.length() > 0)
								{
									if (usedEmails.contains(email))
									{
										receiversCC.remove(cc);
										// the next user now sits at the current index
										i--;
										break;
									}
								}
							}
						}
					}
				}
			}
        }
        ServerOptions serverOptions = new ServerOptions() ;
        boolean effortMandatory = serverOptions.isOptionSet( 8388608 );
        TicketAnswerResponseData responseData = new TicketAnswerResponseData(ticket.getVersion(), senders, preferredSender, receiversTo, receiversCC, signature, effortMandatory, ticketPermissionsInfo );
        return responseData ;
    }

}
