package com.inet.helpdesk.plugins.livesupport.server.ticket;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtension;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepField;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.plugins.livesupport.LiveSupportServerPlugin;
import com.inet.helpdesk.plugins.livesupport.server.LiveSupportServlet;
import com.inet.helpdesk.plugins.livesupport.server.ticket.extension.LiveSupportFinishTicketAndTransformToRegularTicket;
import com.inet.helpdesk.plugins.livesupport.server.ticket.extension.LiveSupportTakeOverFromAIExtension;
import com.inet.helpdesk.plugins.livesupport.server.ticket.extension.LiveSupportTransformToRegularTicketExtension;
import com.inet.helpdesk.plugins.livesupport.server.ticket.field.LiveSupportTicketFieldUserDisplayName;
import com.inet.helpdesk.plugins.livesupport.server.ticket.field.LiveSupportTicketFieldUserEmail;
import com.inet.helpdesk.plugins.livesupport.server.webapi.LiveSupportWebAPIAccessProvider;
import com.inet.helpdesk.plugins.livesupport.structure.LiveSupportConfigUtils;
import com.inet.helpdesk.plugins.livesupport.utils.LiveSupportAttachmentHelper;
import com.inet.helpdesk.shared.model.Status;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.SessionStore;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * This is the extension class, controlling additional Actions for Live Support
 *
 */
public class LiveSupportTicketActionExtension implements TicketActionExtensionFactory
{
  /**
   * The Action Id
   */
  private static final int			  LIVE_SUPPORT_SUPPORTER_ACTION_ID            = -123;

  /**
   * The Action Id
   */
  private static final int			  LIVE_SUPPORT_CONVERT_TO_TICKET_ID           = -124;

  /**
   * The Action Id
   */
  private static final int			  LIVE_SUPPORT_FINISH_CONVERT_TO_TICKET_ID    = -125;

  /**
   * The Action Id
   */
  public static final int     LIVE_SUPPORT_AI_RESPONSE_ACTION_ID          = -126;

  /**
   * The Action Id
   */
  public static final int     LIVE_SUPPORT_REQUEST_SUPPORTER_ACTION_ID    = -127;

    /**
   * The action for a live support answer of the supporter
   */
  public static final ActionVO LIVE_SUPPORT_SUPPORTER_ACTION = new ActionVO( LIVE_SUPPORT_SUPPORTER_ACTION_ID,
                                                                              "Live Support Antwort",
                                                                              200,
                                                                              true,
                                                                              0,
                                                                              0,
                                                                              0.0,
                                                                              false,
                                                                              0,
                                                                              false );

  /**
   * The action to convert a live support into a regular ticket
   */
  public static final ActionVO LIVE_SUPPORT_CONVERT_TO_TICKET = new ActionVO( LIVE_SUPPORT_CONVERT_TO_TICKET_ID,
                                                                              "Live Support in Ticket umwandeln",
                                                                              100,
                                                                              true,
                                                                              0,
                                                                              0,
                                                                              0.0,
                                                                              false,
                                                                              0,
                                                                              false );

  /**
   * The action to finish a live support and convert it into a regular ticket
   */
  public static final ActionVO LIVE_SUPPORT_FINISH_CONVERT_TO_TICKET = new ActionVO( LIVE_SUPPORT_FINISH_CONVERT_TO_TICKET_ID,
                                                                              "Beenden und in Ticket umwandeln",
                                                                              300,
                                                                              true,
                                                                              0,
                                                                              0,
                                                                              0.0,
                                                                              false,
                                                                              0,
                                                                              false );

  /**
   * List with all live support actions
   */
  public static final List<ActionVO> LIST_OF_LIVE_SUPPORT_ACTIONS = List.of( LIVE_SUPPORT_SUPPORTER_ACTION,
                                                                             LIVE_SUPPORT_CONVERT_TO_TICKET,
                                                                             LIVE_SUPPORT_FINISH_CONVERT_TO_TICKET );

  /**
   * The action for a live support answer of the AI
   */
  public static final ActionVO LIVE_SUPPORT_AI_RESPONSE_ACTION = new ActionVO( LIVE_SUPPORT_AI_RESPONSE_ACTION_ID,
                                                                               "Live Support KI-Antwort",
                                                                               200,
                                                                               true,
                                                                               0,
                                                                               0,
                                                                               0.0,
                                                                               false,
                                                                               0,
                                                                               false );

  /**
   * The action to request an answer of a supporter
   */
  public static final ActionVO LIVE_SUPPORT_REQUEST_SUPPORTER_ACTION = new ActionVO( LIVE_SUPPORT_REQUEST_SUPPORTER_ACTION_ID,
                                                                                     "Supporter soll antworten",
                                                                                     200,
                                                                                     true,
                                                                                     0,
                                                                                     0,
                                                                                     0.0,
                                                                                     false,
                                                                                     0,
                                                                                     false );

  /**
   * List with all AI actions
   */
  public static final List<ActionVO> LIST_OF_AI_ACTIONS = List.of( LIVE_SUPPORT_AI_RESPONSE_ACTION,
                                                                   LIVE_SUPPORT_REQUEST_SUPPORTER_ACTION );

  /**
   * Field used by the chat Clients
   */
  public static final TicketField<String> USER_DISPLAY_NAME = new LiveSupportTicketFieldUserDisplayName();

  /**
   * Field used by the chat Clients
   */
  public static final TicketField<String> USER_EMAIL = new LiveSupportTicketFieldUserEmail();

  /**
   * If it is allowed to change close tickets
   */
  private static final ConfigValue<Integer> CONTENT_CHANGEABLE     = new ConfigValue<>( HDConfigKeys.PROCESSING_CONTENT_CHANGEABLE_WHEN_CLOSED );

  /**
   * Whitelist for requests without API access, checked in checkActionPreconditions. An action id
   * not listed here is refused on live support tickets.
   */
  private static final List<Integer> ALLOWED_ACTIONS_FOR_SUPPORT = Arrays.asList( LIVE_SUPPORT_SUPPORTER_ACTION_ID, // live support
                                                                                  LIVE_SUPPORT_CONVERT_TO_TICKET_ID, // convert to regular ticket
                                                                                  LIVE_SUPPORT_FINISH_CONVERT_TO_TICKET_ID, // finish and convert to regular ticket
                                                                                  2, // assign
                                                                                  7, // file
                                                                                  5, // dispatch
                                                                                  8, // send email
                                                                                  -10, // change project
                                                                                  -31, // release
                                                                                  -17, // hold
                                                                                  -15, // set to processing
                                                                                  -26, // attributes
                                                                                  -27, // labels
                                                                                  -28, // log
                                                                                  3, // resolution
                                                                                  -30, // unassign
                                                                                  -29, // delete
                                                                                  -6, // resolve
                                                                                  -22, // activity
                                                                                  -16 // mark as read
  );

  /**
   * Whitelist for live support API requests. In createIfApplicable these actions may only carry
   * generic arguments and the tolerated fields.
   */
  private static final List<Integer> ALLOWED_ACTIONS_FOR_CLIENT = Arrays.asList( //
                                                                                LIVE_SUPPORT_REQUEST_SUPPORTER_ACTION_ID,
                                                                                 -12, // append comment
                                                                                 2 // assign
  );

  /**
   * Returns an extension only for the three live support actions or the takeover from AI.
   * Otherwise it returns null to accept the step, or throws ClientMessageException to reject a
   * client request.
   */
  @Override
  public TicketActionExtension createIfApplicable( @Nonnull OperationChangedTicket ticket,
                                                   @Nonnull ActionVO action,
                                                   @Nonnull ExtensionArguments arguments,
                                                   @Nonnull MutableReaStepData reaStepData )
  {
    int actionID = action.getId();
    boolean isLiveSupport = false;
    boolean isLiveSupportAI = false;
    // A ticket being created has no old ticket, so both flags stay false and only the client
    // checks below apply.
    if( ticket.getOldTicket().isPresent() )
    {
      String emailEingang = ticket.getOldTicket().get().getEmailEingang();
      isLiveSupport = "LiveSupport".equalsIgnoreCase( emailEingang );
      // A ticket marked "LiveSupportAI" counts as an AI ticket here only while AI is enabled.
      // Otherwise it is treated as neither kind.
      isLiveSupportAI = "LiveSupportAI".equalsIgnoreCase( emailEingang ) && LiveSupportConfigUtils.isAIEnabled();
    }

    // Requests without live support API access are never rejected by this method. They only get an
    // extension for the live support actions.
    if( !LiveSupportWebAPIAccessProvider.isLiveSupportAPIAccess() )
    {
      if( isLiveSupport || isLiveSupportAI ) //server
      {
        switch( actionID )
        {
          case LIVE_SUPPORT_SUPPORTER_ACTION_ID:
          // On an AI ticket, a supporter answer and a supporter request both take the chat over
          // from the AI. On a plain live support ticket the supporter answer gets no extension.
          case LIVE_SUPPORT_REQUEST_SUPPORTER_ACTION_ID: //Here takeover from AI
            if( isLiveSupportAI )
            {
              return new LiveSupportTakeOverFromAIExtension();
            }
            break;
          case LIVE_SUPPORT_CONVERT_TO_TICKET_ID:
            return new LiveSupportTransformToRegularTicketExtension();

          case LIVE_SUPPORT_FINISH_CONVERT_TO_TICKET_ID:
            return new LiveSupportFinishTicketAndTransformToRegularTicket();
        }
      }
      return null;
    }

    // client
    if( isLiveSupportAI )
    {
      switch( actionID )
      {
        // A client may request a supporter on an AI ticket. No other client action gets an
        // extension.
        case LIVE_SUPPORT_REQUEST_SUPPORTER_ACTION_ID: //Here takeover from AI
          return new LiveSupportTakeOverFromAIExtension();
      }
    }

    // From here on only live support API requests are validated. Given arguments and fields must
    // stay within what a chat client may send.
    Set<ExtensionArguments.ExtArg<Object>> extArgs = arguments.getIncludedExtArgs();
    Set<ReaStepField<Object>> fields = reaStepData.getIncludedFields();
    String pathInfo = "";
    // Without a current request, pathInfo stays empty, so the dispatch exemption below never
    // matches.
    HttpServletRequest httpServletRequest = SessionStore.getHttpServletRequest();
    if( httpServletRequest != null )
      pathInfo = Objects.requireNonNullElse( httpServletRequest.getPathInfo(), "" );

    // allow to dispatch to a resource when creating a ticket
    if( actionID == 5 && extArgs.size() == 1 && extArgs.contains( ExtensionArguments.EXTARG_RESOURCE_ACTION_EXTENSION_DATA )
        && pathInfo.endsWith( "create" ) && fields.size() == 0 )
    {
      // Dispatch while creating a ticket passes only when the resource argument is the sole
      // argument and no fields are set.
      return null;
    }

    if( ALLOWED_ACTIONS_FOR_CLIENT.contains( actionID ) )
    {
      // we expect possibility for generic extArgs, used by other extension, but no other
      Set<ExtensionArguments.ExtArg<Object>> collectedExtArgs = extArgs.stream()
                                                    .filter( e -> !e.getClass().isAssignableFrom( ExtensionArguments.JsonizableAndImmutableExtArg.class ) )
                                                    .collect( Collectors.toSet() );
      // The filter drops arguments whose class is JsonizableAndImmutableExtArg or a supertype of
      // it; subclasses remain. Any remaining argument rejects the action, except a single
      // attachment argument on -12 while the servlet has attachments.
      boolean throwException = !collectedExtArgs.isEmpty();

      // addAttachment
      if( actionID == -12 && collectedExtArgs.size() == 1 && LiveSupportServlet.hasAttachments() )
        throwException = !LiveSupportAttachmentHelper.hasAttachmentExtensionArgument( collectedExtArgs );

      if( throwException )
      {
        // reject all extArgs for this action
        if( LiveSupportServerPlugin.LOGGER.isDebug() )
        {
          // The log lists every given argument, including the filtered generic ones.
          LiveSupportServerPlugin.LOGGER
                                     .debug( "No values expected. " + "Given values: " + String.join( ", ",
                                                                                                      extArgs.stream()
                                                                                                             .map( e -> e.getKey() )
                                                                                                             .collect( Collectors.toList() ) ) );
        }
        // Rejects the whole step, not just the unexpected arguments.
        throw new ClientMessageException( "No values expected." );
      }

    }
    // the processing time may always be given
    int count = 0;
    // count holds how many of the given fields are tolerated. Processing time is tolerated for
    // every action.
    count += fields.contains( ReaStepVO.FIELD_PROCESSING_TIME ) ? 1 : 0;

    // For client actions, email_in and display name are tolerated too. Example: fields {processing
    // time, email_in} give count 2, equal to size 2, so the step is accepted here.
    if( ALLOWED_ACTIONS_FOR_CLIENT.contains( actionID ) && fields.size() > 0 )
    {
      // allow to set email_in and display_name
      count += fields.contains( ReaStepVO.FIELD_EMAIL_IN ) ? 1 : 0;
      count += fields.contains( ReaStepVO.FIELD_USER_DISPLAY_NAME ) ? 1 : 0;
      if( fields.size() == count )
        return null;
    }

    // no further fields are allowed
    if( fields.size() > count )
    {
      // reject all reaStepData for this action
      if( LiveSupportServerPlugin.LOGGER.isDebug() )
      {
        LiveSupportServerPlugin.LOGGER
                                   .debug( "Too many fields given. " + "Given fields: "
                                           + String.join( ", ", fields.stream().map( e -> e.getKey() ).collect( Collectors.toList() ) ) );
      }
      // Example: {processing time, description} gives count 1 against size 2 and is rejected. An
      // empty field set always passes this check.
      throw new ClientMessageException( "Too many fields given." );
    }

    // Action -2 is refused for every API request that reaches this point, whatever fields were
    // given.
    if( actionID == -2 )
    {
      throw new ClientMessageException( "Ticket already closed." );
    }
    // Accepted without an extension.
    return null;
  }

  /**
   * Checks if the action may be executed. For any error, you may return some kind fo "negative" message. When action
   * execution is ok, you may return null.
   *
   * @param action the action to check
   * @param ticketPermissionInfo the information, needed to determine the access to a ticket
   * @param ticket the original object of the ticket
   * @return a negative response or null
   */
  @Override
  public String checkActionPreconditions( TicketVO ticket,
                                          ActionVO action,
                                          TicketPermissionContext ticketPermissionInfo )
  {
    // Missing input yields a message instead of an exception.
    if( ticket == null || action == null )
    {
      return LiveSupportServerPlugin.MSG.getMsg( "livesupport.action.emptyAction" );
    }
    String emailEingang = ticket.getEmailEingang();
    boolean isLiveSupport = "LiveSupport".equalsIgnoreCase( emailEingang );
    boolean isLiveSupportAI = "LiveSupportAI".equalsIgnoreCase( emailEingang );

    // Tickets that are not live support tickets are left to other extensions.
    if( !isLiveSupport && !isLiveSupportAI )
    {
      return null;
    }
    boolean apiAccess = LiveSupportWebAPIAccessProvider.isLiveSupportAPIAccess();

    // Empty (new) tickets can be dispatched to a member. This will "accept" the chat
    if( apiAccess && ticket.getStatusID() == 0 && LiveSupportWebAPIAccessProvider.getDispatchToRessource() != null
        && action.getId() == 5 )
    {
      // Dispatch (5) is not in the client list. It is allowed only on a ticket with status 0 while
      // a dispatch resource is set.
      return null;
    }

    // only allow actions the visitor is allowed to perform
    if( apiAccess && !ALLOWED_ACTIONS_FOR_CLIENT.contains( action.getId() ) )
    {
      // API requests may only use ALLOWED_ACTIONS_FOR_CLIENT.
      return LiveSupportServerPlugin.MSG.getMsg( "livesupport.action.forbiddenForClient" );
    }

    // An AI action without API access is an internal AI request and is allowed to be executed
    boolean isInternalAIRequest = LiveSupportConfigUtils.isAIEnabled() && "LiveSupportAI".equalsIgnoreCase( ticket.getEmailEingang() );
    // The AI response and supporter request actions are missing from the supporter list. They pass
    // only on AI tickets while AI is enabled.
    boolean isInternalAIAction = isInternalAIRequest && ( LIVE_SUPPORT_AI_RESPONSE_ACTION_ID == action.getId() ||  LIVE_SUPPORT_REQUEST_SUPPORTER_ACTION_ID == action.getId() );

    // only allow actions which the supporter is allowed to perform
    if( !apiAccess && !ALLOWED_ACTIONS_FOR_SUPPORT.contains( action.getId() ) && !isInternalAIAction )
    {
      // Without API access, only ALLOWED_ACTIONS_FOR_SUPPORT or the internal AI actions pass.
      return LiveSupportServerPlugin.MSG.getMsg( "livesupport.action.forbiddenForSupporter" );
    }

    // Only the plain conversion action is blocked on closed or deleted tickets, and only while the
    // setting is not 2. Finish-and-convert is not checked here.
    if( CONTENT_CHANGEABLE.get() != 2
        && Status.isClosedOrDeletedStatus( ticket.getStatusID() )
        && action.getId() == LIVE_SUPPORT_CONVERT_TO_TICKET.getId() )
    {
      return LiveSupportServerPlugin.MSG.getMsg( "livesupport.action.conversionNotAvailable" );
    }
    return null;
  }

  /**
   * Get the additional actions for some ticket.
   *
   * @param ticket the ticket object
   * @return the list of actions
   */
  @Override
  public List<ActionVO> additionalActionsForTicket( TicketVO ticket )
  {
    String emailEingang = ticket.getEmailEingang();
    boolean isLiveSupport = "LiveSupport".equalsIgnoreCase( emailEingang );
    boolean isLiveSupportAI = "LiveSupportAI".equalsIgnoreCase( emailEingang );

    if( !isLiveSupport && !isLiveSupportAI )
    {
      return Collections.emptyList();
    }

    boolean apiAccess = LiveSupportWebAPIAccessProvider.isLiveSupportAPIAccess();
    // A client only gets the supporter request, and only on AI tickets.
    if( apiAccess )
    {
      // the client only gets the action to request a supporter, and only for AI tickets
      if( isLiveSupportAI )
        return Arrays.asList( transformAction( LIVE_SUPPORT_REQUEST_SUPPORTER_ACTION_ID ) );
      return Collections.emptyList();
    }

    // Closed tickets only offer conversion to a regular ticket.
    if( Status.isClosedStatus( ticket.getStatusID() ) )
    {
      return Arrays.asList( transformAction( LIVE_SUPPORT_CONVERT_TO_TICKET_ID ) );
    }

    // Only this branch returns a modifiable list. The others are fixed-size or immutable.
    return new ArrayList<>( Arrays.asList( transformAction( LIVE_SUPPORT_SUPPORTER_ACTION_ID ),
                                           transformAction( LIVE_SUPPORT_FINISH_CONVERT_TO_TICKET_ID ) ) );
  }

  /**
   * Creates a copy of the registered action with the given id.
   *
   * @param actionId the id of the registered action
   * @return the copy of the action
   * @throws IllegalStateException if the action is not registered
   */
  private ActionVO transformAction( int actionId )
  {
    // The actions must be registered with ActionManager, or listing them fails with
    // IllegalStateException.
    ActionVO actionVO = ActionManager.getInstance().get( actionId );
    if( actionVO == null )
    {
      throw new IllegalStateException( "The live support action is missing: " + actionId );
    }
    // The copy keeps the registered values except the fourth constructor argument, which is always
    // false here, while the constants pass true.
    return new ActionVO( actionId,
                         actionVO.getDisplayValue(),
                         actionVO.getStatusID(),
                         false,
                         actionVO.getBillingType(),
                         actionVO.getLumpSumType(),
                         actionVO.getFixedCharge(),
                         actionVO.isDeleted(),
                         actionVO.getSpecial(),
                         actionVO.isHidden() );
  }

  /**
   * The default extension priority. Since only a few of this extensions are enabled at the same time, this is the less
   * important extension to execute
   *
   * @return the priority. Can be negative
   */
  @Override
  public int getExecutionPriority()
  {
    // No extension can have a lower priority. Others using MIN_VALUE tie with this one.
    return Integer.MIN_VALUE;
  }

}
