/*
 * Hooks into ticket creation to prepare tickets opened through the live support web API; requests
 * from any other source get no extension. It first checks the request: only the previous-ticket
 * argument and a short list of field keys may be present. The returned extension then runs just
 * before the ticket is created. It marks the ticket with a plain or AI live support entry and may
 * escalate the ticket to a dispatch resource. When a previous ticket ID was passed, it also links
 * the new ticket and the previous one in both directions.
 */
package com.inet.helpdesk.plugins.livesupport.server.webapi;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.extension.CreateTicketExtension;
import com.inet.helpdesk.core.ticketmanager.extension.CreateTicketExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.extension.TicketSubOperations;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.helpdesk.plugins.livesupport.structure.LiveSupportConfigUtils;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

public class LiveSupportCreateTicketExtension implements CreateTicketExtensionFactory
{
  /** Ticket attribute value for live support. */
  public static final String TICKET_ATTRIBUTE_ENTRY_LIVE_SUPPORT = "LiveSupport";
  /** Ticket attribute value for AI live support. */
  public static final String TICKET_ATTRIBUTE_ENTRY_LIVE_SUPPORT_AI = "LiveSupportAI";

  /**
   * Only these field keys may be sent with a live support ticket: two live support user fields,
   * subject, the step's email recipient and the owner.
   */
  private static final List<@Nonnull String> ALLOWED_TICKET_FIELD_NAMES = Arrays.asList( "live-support-user-display-name", "live-support-user-email",
                                                                                         Tickets.FIELD_SUBJECT.getKey(),
                                                                                         ReaStepVO.FIELD_EMAIL_AN.getKey(),
                                                                                         Tickets.FIELD_OWNER_GUID.getKey() );

  /**
   * Holds the ID of an earlier ticket as a string, which the new ticket is linked to. This is the
   * only extension argument the web API may pass.
   */
  public static final ExtensionArguments.ExtArg<@Nonnull String> LIVE_SUPPORT_PREVIOUS_TICKET = new ExtensionArguments.JsonizableAndImmutableExtArg( "ticketextension.livesupport.previous.ticketId",
                                                                                                                                                   String.class );

  /**
   * Creates the CreateTicketExtension for LiveSupport
   *
   * @param ticket          the {@link OperationChangedTicket}
   * @param arguments       the extension arguments
   * @param ticketFields    the mutable ticket data
   * @return the null or a create ticket extension
   */
  @Override
  public CreateTicketExtension createIfApplicable( OperationChangedTicket ticket, ExtensionArguments arguments, MutableTicketData ticketFields )
  {
    // Outside web API access the method returns null, so tickets created any other way are left
    // unchanged.
    if( LiveSupportWebAPIAccessProvider.isLiveSupportAPIAccess() )
    {
      // A single unexpected argument rejects the request. For example, arguments holding only the
      // previous ticket ID pass, but adding any other key throws.
      if( arguments.getIncludedExtArgs().stream().filter( e -> !LIVE_SUPPORT_PREVIOUS_TICKET.getKey().equals( e.getKey() ) ).count() > 0 )
      {
        throw new ClientMessageException( "No values expected." );
      }

      // Every included field key must be in the allowed list. For example, subject plus owner
      // passes, but adding any other field rejects the whole creation.
      if( ticketFields.getIncludedFields().stream().filter( f -> !ALLOWED_TICKET_FIELD_NAMES.contains( f.getKey() ) ).count() > 0 )
      {
        throw new ClientMessageException( "Too many fields given." );
      }

      return new CreateTicketExtension()
      {
        @Override
        public void beforeCreate( OperationChangedTicket newTicket, OperationNewReaStep anfrageStep,
                                  TicketSubOperations operations )
        {
          // Mark the ticket as live support ticket, with the AI value if AI is enabled
          boolean aiEnabled = LiveSupportConfigUtils.isAIEnabled();
          // The AI setting is read at creation time, so a ticket keeps the value that held when it
          // was created.
          String liveSupportEntry = aiEnabled ? TICKET_ATTRIBUTE_ENTRY_LIVE_SUPPORT_AI : TICKET_ATTRIBUTE_ENTRY_LIVE_SUPPORT;
          newTicket.getNewTicketAttributes().put( Tickets.ATTRIBUTE_EMAIL_EINGANG, liveSupportEntry );

          // Set the dispatch resource: AI resource if AI enabled, otherwise the generic one
          GUID dispatchGuid = aiEnabled ? LiveSupportConfigUtils.AI_LIVE_SUPPORT_RESOURCE_VALUE.get()
                                        : LiveSupportWebAPIAccessProvider.getDispatchToRessource();
          // A null GUID means no dispatch resource is configured, and the ticket is created
          // without escalation.
          if( dispatchGuid != null )
          {
            // The group lookup and the action run under a privileged account scope, which
            // try-with-resources closes when the block ends.
            try( var ignored = UserAccountScope.createPrivileged() )
            {

              UserGroupInfo resource = UserGroupManager.getInstance().getGroup( dispatchGuid );
              // A group that is missing, is not a resource or is inactive is skipped without an
              // error, and the ticket is still created.
              if( resource != null && resource.getType().equals( HDUsersAndGroups.RESOURCE ) && resource.isActive() )
              {
                MutableReaStepData stepData = new MutableReaStepData();
                ExtensionArguments taExtensionArgs = ExtensionArguments.create();
                taExtensionArgs.put( ExtensionArguments.EXTARG_RESOURCE_ACTION_EXTENSION_DATA,
                                     ExtensionArguments.ResourceActionExtensionData.forEscalationOfActiveTicket( dispatchGuid, true ) );
                // Applies action 5 with an empty step text, carrying the escalation data that
                // targets the dispatch resource.
                operations.applyAction( ticket, stepData, ReaStepTextVO.empty(), ActionManager.getInstance().get( 5 ),
                                        taExtensionArgs );
              }
            }
          }

          String ticketId = arguments.get( LIVE_SUPPORT_PREVIOUS_TICKET );
          // Linking happens only when a non-empty previous ticket ID was given.
          if( !StringFunctions.isEmpty( ticketId ) )
          {
            Set<Integer> links = ticket.getFieldValue( Tickets.FIELD_LINKS );
            // A ticket without links gives a null set, so a new set is started before the previous
            // ticket is added.
            if( links == null )
            {
              links = new HashSet<>();
            }
            int id = Tickets.decodeTicketID( ticketId, true );
            links.add( id );
            MutableTicketData mutableTicketData = MutableTicketData.ofSingle( Tickets.FIELD_LINKS, links );
            // The new ticket's link is written before the previous ticket is touched, so it stays
            // even if the step below fails.
            operations.updateTicketData( newTicket, mutableTicketData );

            try
            {
              // An IllegalArgumentException from this lookup or the updates below is caught, so
              // the new ticket is still created with its one-way link.
              OperationChangedTicket parentTicket = newTicket.getParentModel().changeExistingTicket( id );

              Set<Integer> parentLinks = parentTicket.getFieldValue( Tickets.FIELD_LINKS );
              if( parentLinks == null )
              {
                parentLinks = new HashSet<>();
              }
              // Adds the reverse link, so the previous ticket also points to the new one.
              parentLinks.add( newTicket.getTicketId() );
              MutableTicketData parentMutableTicketData = MutableTicketData.ofSingle( Tickets.FIELD_LINKS, parentLinks );
              operations.updateTicketData( parentTicket, parentMutableTicketData );
            }
            catch( IllegalArgumentException e )
            {
              // ignore it; the previous ticket could not be changed
            }
          }
        }
      };
    }
    return null;
  }

  @Override
  public int getExecutionPriority()
  {
    return Integer.MIN_VALUE;
  }
}
