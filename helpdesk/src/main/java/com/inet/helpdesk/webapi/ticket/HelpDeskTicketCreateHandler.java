/*
 * Creates a ticket from JSON request data and writes the new ticket's ID back as JSON. handle
 * turns the request's ticket fields, action arguments and attachments into ticket manager inputs
 * through HelpDeskWebAPIHelper. It then settles the owner from the request and the current user
 * account and passes everything to the ticket manipulator. Preview mode is refused before anything
 * is created. handle writes the response body itself while shouldSendJsonResponse returns false,
 * and the value it returns is always the plain integer ID.
 */
package com.inet.helpdesk.webapi.ticket;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.webapi.HelpDeskTicketWebAPIExtension;
import com.inet.helpdesk.webapi.data.HelpDeskTicketCreateRequestData;
import com.inet.helpdesk.webapi.util.HelpDeskWebAPIHelper;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.WebAPIExtension;
import com.inet.plugin.webapi.api.handler.RequestHandler;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Creates a new ticket
 */
@Tag(name = "Tickets", description = "Operations for managing HelpDesk tickets")
@InternalApi
public class HelpDeskTicketCreateHandler extends RequestHandler<HelpDeskTicketCreateRequestData, Integer> {
  /**
   * The handler name
   */
  public static final String CREATE_REQUEST_HANDLER_NAME = "create";

  /**
   * new HelpDeskTicketCreateHandler
   */
  public HelpDeskTicketCreateHandler() {
    // Registers this handler under the name "create" through the superclass.
    super(CREATE_REQUEST_HANDLER_NAME);
  }

  public String getHelpPageKey() {
    return "webapi.ticket.create";
  }

  @Operation(
      summary = "Create a new ticket",
      description = "Creates a new ticket in the HelpDesk system with the provided details, attachments, and owner information",
      responses = {
          @ApiResponse(
              responseCode = "200",
              description = "Ticket created successfully",
              content = @Content(
                  schema = @Schema(
                      description = "The ID of the created ticket",
                      type = "integer",
                      format = "int32"
                      )
                  )
              ),
          @ApiResponse(
              responseCode = "400",
              description = "Invalid request data or missing required fields"
              ),
          @ApiResponse(
              responseCode = "401",
              description = "User not authorized to create tickets"
              ),
          @ApiResponse(
              responseCode = "403",
              description = "Non-supporter user attempting to set owner GUID"
              )
          }
      )
  @Override
  public Integer handle(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                        @Nullable HelpDeskTicketCreateRequestData requestData, boolean previewModeEnabled)
      throws IOException {
    if (requestData == null) {
      // A missing request body is rejected before any helper runs, because every later step reads
      // from requestData.
      throw new ClientMessageException(WebAPIExtension.getI18nMessages().getMsg("webapi.jsonEmptyError"));
    }

    MutableTicketData mutableTicketData = HelpDeskWebAPIHelper.createMutableTicketData(requestData.getTicketFields());
    // The action arguments must exist before the next step, because the attachments are added into
    // this same object.
    ExtensionArguments actionArguments = HelpDeskWebAPIHelper.createActionArguments(requestData.getActionArguments());

    // The HTTP request is passed along with the attachment data, since the helper may need the
    // request to resolve the attachments.
    HelpDeskWebAPIHelper.addAttachmentsToActionArguments(actionArguments, request, requestData.getAttachments());

    // Stays null for the whole method and is handed to createTicket unchanged.
    String conversationForMail = null;
    // Combines the text with its HTML flag, so the manipulator knows whether the body is markup or
    // plain text.
    ReaStepTextVO ticketText = ReaStepTextVO.of(requestData.getText(), requestData.isHtmlContent());

    GUID ownerGUID = requestData.getOwnerGUID();
    UserManager userManager = UserManager.getInstance();
    UserAccount currentUserAccount = userManager.getCurrentUserAccount();
    // Owner rules: with no owner given and a logged-in account other than the privileged one, the
    // caller becomes the owner. An explicit owner is only accepted from a supporter. With no owner
    // and either no user or the privileged account, ownerGUID stays null.
    if (ownerGUID == null && currentUserAccount != null
        && !currentUserAccount.getID().equals(UserManager.PRIVILEGED_ACCOUNT_ID)) {
      ownerGUID = currentUserAccount.getID();
    } else if (ownerGUID != null
        && (currentUserAccount == null || !HDUsersAndGroups.isSupporter(currentUserAccount))) {
      // Reached when an owner GUID was sent by an anonymous caller or by an account that is not a
      // supporter.
      throw new ClientMessageException(HelpDeskTicketWebAPIExtension.LANG.getMsg(
          "webapi.step.apply.ownerGUIDMustNotBeGiven"));
    }

    // Checked after owner validation, so a forbidden owner is reported ahead of the preview error.
    // In either case nothing is created.
    if (previewModeEnabled) {
      // we can not create the ticket with preview mode
      throw new ClientMessageException(HelpDeskTicketWebAPIExtension.LANG.getMsg(
          "webapi.previewModeEnabledWhileTicketCreate"));
    }
    // Put after the request fields are converted and may be null in the no-owner case described
    // above.
    mutableTicketData.put(Tickets.FIELD_OWNER_GUID, ownerGUID);

    TicketVO ticket = TicketManager.getManipulator()
                                   .createTicket(ticketText,
                                                 mutableTicketData,
                                                 conversationForMail,
                                                 actionArguments);

    // A null result from createTicket is the only sign of failure here, and it is turned into a
    // client-facing message.
    if (ticket == null) {
      throw new ClientMessageException(HelpDeskTicketWebAPIExtension.LANG.getMsg(
          "webapi.errorWhileCreatingTicket"));
    }
    Integer ticketID = ticket.getID();

    // Only the JSON written to the client may carry the encoded form of the ID. The method's
    // return value stays the integer.
    boolean requiresTicketIdEncoded = HelpDeskWebAPIHelper.requestRequiresEncodedTicketId();
    ResponseWriter.json(response, requiresTicketIdEncoded ? Tickets.encodeTicketId(ticketID) : ticketID);
    return ticketID;
  }

  public boolean shouldSendJsonResponse() {
    return false;
  }
}
