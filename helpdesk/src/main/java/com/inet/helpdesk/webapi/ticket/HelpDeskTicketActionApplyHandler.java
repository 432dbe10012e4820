package com.inet.helpdesk.webapi.ticket;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.webapi.HelpDeskTicketWebAPIExtension;
import com.inet.helpdesk.webapi.data.HelpDeskTicketApplyActionRequestData;
import com.inet.helpdesk.webapi.util.HelpDeskWebAPIHelper;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.WebAPIExtension;
import com.inet.plugin.webapi.api.handler.RequestHandler;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * Request handler for applying actions to tickets.
 * <p>
 * This handler processes requests to apply actions to tickets,
 * optionally updating ticket fields and adding step information.
 * </p>
 * <p>
 * The handler extends {@link RequestHandler.WithParentPathToken}
 * and uses ticket IDs as parent tokens for REST-style URL paths.
 * </p>
 */
@Tag( name = "Tickets", description = "Operations for managing HelpDesk tickets" )
@InternalApi
public class HelpDeskTicketActionApplyHandler
extends RequestHandler.WithParentPathToken<HelpDeskTicketApplyActionRequestData, ReaStepVO, Integer> {

  /** Path segment identifying the Web API ticket-action apply endpoint. */
  public static final String APPLY_REQUEST_HANDLER_NAME = "apply";

  /**
   * Creates the handler for {@code apply} requests.
   */
  public HelpDeskTicketActionApplyHandler() {

    // Registers the "apply" path segment, which follows the ticket id parent token.
    super( new String[] {APPLY_REQUEST_HANDLER_NAME} );
  }

  /**
   * Gets the help page key for this handler.
   *
   * @return the help page key
   */
  public String getHelpPageKey() {

    return "webapi.ticket.id.apply";
  }

  /**
   * Handles requests to apply an action to a ticket.
   *
   * @param request the HTTP request
   * @param response the HTTP response
   * @param inputObject the request data containing action details
   * @param ticketId the ticket ID from the URL path
   * @param previewModeEnabled whether preview mode is enabled
   * @return the created ReaStepVO containing the action result
   * @throws IOException if an I/O error occurs
   * @throws ClientMessageException if the request data is invalid or operation fails
   */
  @Operation( summary = "Apply an action to a ticket",
      description = "Applies a specified action to a ticket, optionally updating ticket fields and adding attachments. The action must be available for the ticket and the user must have write access.",
      responses = {
          @ApiResponse( responseCode = "200", description = "Action applied successfully",
                        content = @Content(schema =@Schema( description = "The ID of the created reaction step",type = "integer",format = "int32" ))
          ),
          @ApiResponse( responseCode = "400", description = "Invalid request data or action not available for ticket" ),
          @ApiResponse( responseCode = "401", description = "User not logged in or not authorized" ),
          @ApiResponse( responseCode = "403", description = "User not authorized to apply action or invalid user GUID provided" ),
          @ApiResponse( responseCode = "404", description = "Ticket not found" )
      }
  )
  @Override
  public ReaStepVO handle(HttpServletRequest request, HttpServletResponse response, @Nullable HelpDeskTicketApplyActionRequestData inputObject,
                          @Nullable Integer ticketId, boolean previewModeEnabled) throws IOException
  {
    // Returns the ticket id once write access is confirmed. Otherwise it throws, so nothing below
    // runs for an unauthorised caller.
    ticketId = HelpDeskWebAPIHelper.checkTicketWriteAccessOrThrow( ticketId, response );
    TicketVO ticket = TicketManager.getReader().getTicket( ticketId );
    if(ticket == null) {
      throw new ClientMessageException( HelpDeskTicketWebAPIExtension.LANG.getMsg( "webapi.ticket.notATicket" ) );
    }
    if(inputObject == null) {
      throw new ClientMessageException( WebAPIExtension.getI18nMessages().getMsg( "webapi.jsonEmptyError" ) );
    }

    UserManager userManager = UserManager.getInstance();
    UserAccount currentUserAccount = userManager.getCurrentUserAccount();
    if(currentUserAccount == null) {
      throw new ClientMessageException( HelpDeskTicketWebAPIExtension.LANG.getMsg( "webapi.step.apply.noUserLoggedIn" ) );
    }

    // Only the privileged account may act on behalf of another user. If its userGUID is missing, the
    // action falls through and is applied as the privileged account itself; an unknown one is rejected.
    if(currentUserAccount.getID().equals( UserManager.PRIVILEGED_ACCOUNT_ID )) {
      // is a full admin so may apply the action in the name of any user
      GUID userGUID = inputObject.getUserGUID();
      if(userGUID != null) {
        if(userManager.getUserAccount( userGUID ) == null) {
          ResponseWriter.forbidden( response );
          throw new AccessDeniedException( "The user " + userGUID + " does not exist." );
        }
        // The scope stays open until the step is created and is closed even when applying the
        // action throws.
        try(UserAccountScope scope = UserAccountScope.create( userGUID )){
          return createReaStepInUserAccountScope( request, response, ticket, inputObject, previewModeEnabled );
        }
      }
    } else if(inputObject.getUserGUID() != null) {
      throw new ClientMessageException( HelpDeskTicketWebAPIExtension.LANG.getMsg( "webapi.step.apply.userGUIDMustNotBeGiven" ) );
    }

    return createReaStepInUserAccountScope( request, response, ticket, inputObject, previewModeEnabled );
  }

  /**
   * Applies the requested action to the ticket in the current user account scope.
   * @param request the HTTP request
   * @param response the HTTP response
   * @param ticket the ticket to apply the action to
   * @param inputObject the request data containing action details
   * @param previewModeEnabled whether preview mode is enabled
   * @return the reaction step that was created
   * @throws IOException if an I/O error occurs
   */
  private ReaStepVO createReaStepInUserAccountScope(HttpServletRequest request, HttpServletResponse response,
                                                    TicketVO ticket, HelpDeskTicketApplyActionRequestData inputObject, boolean previewModeEnabled) throws IOException
  {
    MutableTicketData mutableTicketData = HelpDeskWebAPIHelper.createMutableTicketData( inputObject.getTicketFields() );
    MutableReaStepData reaStepData = HelpDeskWebAPIHelper.createMutableReaStepData( inputObject.getStepFields() );
    ExtensionArguments actionArguments = HelpDeskWebAPIHelper.createActionArguments( inputObject.getActionArguments() );
    HelpDeskWebAPIHelper.addAttachmentsToActionArguments( actionArguments, request, inputObject.getAttachments() );
    // A null list is reported the same way as an action id that is not offered for this ticket.
    List<ActionVO> allPossibleActionsForTicket = TicketManager.getTicketActionChecker().getAllPossibleActionsForTicket( ticket.getID() );
    if(allPossibleActionsForTicket == null) {
      throw new ClientMessageException( HelpDeskTicketWebAPIExtension.LANG.getMsg( "webapi.step.apply.actionNotFound", inputObject.getActionId() ) );
    }
    // Actions are matched by unique ID only, and the first match wins.
    Optional<ActionVO> actionOptional =
        allPossibleActionsForTicket.stream().filter( a -> a.getUniqueID().equals( inputObject.getActionId() ) ).findFirst();
    if(actionOptional.isEmpty()) {
      throw new ClientMessageException( HelpDeskTicketWebAPIExtension.LANG.getMsg( "webapi.step.apply.actionNotFound", inputObject.getActionId() ) );
    }
    ActionVO action = actionOptional.get();

    // putAll copies the request's ticket fields over the action argument's ticket data, so request
    // values win on equal keys. With no request fields, the action argument's ticket data is left
    // as it was.
    if(!mutableTicketData.isEmpty()) {
      // merge with the ticket data from the action arguments
      MutableTicketData data = actionArguments.get( ExtensionArguments.EXTARG_TICKET_DATA );
      if(data != null) {
        data.putAll( mutableTicketData );
        mutableTicketData = data;
      }

      actionArguments.put( ExtensionArguments.EXTARG_TICKET_DATA, mutableTicketData );
    }

    ReaStepTextVO reastepText = ReaStepTextVO.of( inputObject.getText(), inputObject.isHtmlContent() );
    // 1. apply action
    if(previewModeEnabled) {
      throw new ClientMessageException( HelpDeskTicketWebAPIExtension.LANG.getMsg( "webapi.previewModeEnabledWhileModifyingCreate" ) );
    }

    // applyAction returns the id of the newly created reaction step.
    int reaStep = TicketManager.getManipulator().applyAction( ticket.getID(), reaStepData, reastepText, action, actionArguments );
    // The step id is written here as the JSON body. shouldSendJsonResponse() returns false so the
    // returned ReaStepVO is not written as well.
    ResponseWriter.json( response, reaStep );

    // 2. return the new reaStep
    return TicketManager.getReader().getReaStep( reaStep );
  }

  /**
   * False because handle() already wrote the response body itself.
   */
  public boolean shouldSendJsonResponse()
  {
    return false;
  }

}
