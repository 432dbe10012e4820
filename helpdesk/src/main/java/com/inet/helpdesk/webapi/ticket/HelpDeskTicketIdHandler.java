/*
 * Resolves a "ticket" path token into a numeric ticket ID and answers with that ticket's details
 * as JSON. It also acts as the parent for the action-apply, steps and action-list handlers reached
 * below the token. typeFor decodes the token first, and handle then receives the decoded ID.
 * handle checks read access, loads the ticket, decides which fields and attributes to include, and
 * writes the response itself. It returns the TicketVO while shouldSendJsonResponse returns false.
 */
package com.inet.helpdesk.webapi.ticket;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.webapi.HelpDeskTicketWebAPIExtension;
import com.inet.helpdesk.webapi.data.HelpDeskTicketIdResponseData;
import com.inet.helpdesk.webapi.ticket.step.HelpDeskTicketStepsHandler;
import com.inet.helpdesk.webapi.util.HelpDeskWebAPIHelper;
import com.inet.http.ClientMessageException;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.handler.RequestHandler;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Ticket information handler
 */
@Tag(name = "Tickets", description = "Operations for managing HelpDesk tickets")
@InternalApi
public class HelpDeskTicketIdHandler extends RequestHandler.WithCurrentPathToken<Void, TicketVO, Integer> {

  /**
   * new HelpDeskTicketIdHandler
   */
  public HelpDeskTicketIdHandler() {
    // Registers the handler under the path name "ticket"; the child handlers added next sit below
    // the ticket token.
    super("ticket");
    registerRequestHandler(new HelpDeskTicketActionApplyHandler());
    registerRequestHandler(new HelpDeskTicketStepsHandler());
    registerRequestHandler(new HelpDeskTicketActionListHandler());
  }

  @Override
  public Integer typeFor(String token) {
    // Whether the token must be in encoded form depends on the current request, so the same token
    // can decode differently per request.
    boolean requiresEncodedToken = HelpDeskWebAPIHelper.requestRequiresEncodedTicketId();
    int ticketID = Tickets.decodeTicketID(token, requiresEncodedToken);
    // -1 is the decoder's marker for a token that is not a valid ticket ID. The token is echoed in
    // the error message.
    if (ticketID == -1) {
      throw new ClientMessageException(
          HelpDeskTicketWebAPIExtension.LANG.getMsg("webapi.ticket.notATicketId", token));
    }
    return ticketID;
  }

  public String getHelpPageKey() {
    return "webapi.ticket.id";
  }

  @Operation(
      summary = "Get ticket details by ID",
      description = "Retrieves detailed information about a specific ticket including requested fields and attributes",
      responses = {
          @ApiResponse(
              responseCode = "200",
              description = "Ticket details retrieved successfully",
              content = @Content(
                  schema = @Schema(implementation = HelpDeskTicketIdResponseData.class),
                  examples = @ExampleObject(
                      name = "Welcome Ticket",
                      value = "{\"ticketId\":1,\"ticketIdReference\":\"TicketID 1K2dJ\",\"fields\":{\"resourceid\":\"agwefe14jvowtechdc8y8t5hq\",\"subject\":\"Herzlich willkommen im Sample HelpDesk\",\"additionalticketaccess\":{\"readAccess\":[],\"writeAccess\":[]},\"itilid\":0,\"classificationid\":0,\"priorityid\":60},\"attributes\":{\"ticketguid\":\"9pkarmczxoxlj8a13ebro5iq1\",\"attachments\":true,\"dispatchingreastepid\":3,\"lastchangedbyid\":\"dibcgfn3yhzioc4na1y2jzoey\",\"autoescalated\":false,\"itillinkcount\":0,\"sumtime\":0,\"statusid\":100,\"process.isoriginal\":true,\"inquirydate\":1737991110000,\"lasteditorid\":\"dibcgfn3yhzioc4na1y2jzoey\",\"lastchanged\":1738671109000,\"initialreastepid\":1}}"
                      )
                  )
              ),
          @ApiResponse(
              responseCode = "400",
              description = "Invalid ticket ID format"
              ),
          @ApiResponse(
              responseCode = "401",
              description = "User not authorized to view ticket"
              ),
          @ApiResponse(
              responseCode = "404",
              description = "Ticket not found"
              )
          }
      )
  @Override
  public TicketVO handle(HttpServletRequest request,
                         HttpServletResponse response,
                         @Nullable Void inputObject,
                         @Nullable Integer ticketId,
                         boolean previewModeEnabled) throws IOException {
    // Read access is checked before loading, and the ID returned by the check is the one used from
    // here on.
    ticketId = HelpDeskWebAPIHelper.checkTicketReadAccessOrThrow(ticketId, response);
    TicketVO ticket = TicketManager.getReader().getTicket(ticketId);
    // A ticket that cannot be read from the ticket manager gives a client error instead of an
    // empty response.
    if (ticket == null) {
      throw new ClientMessageException(HelpDeskTicketWebAPIExtension.LANG.getMsg("webapi.ticket.notATicket"));
    }
    // The callback fills the default field list, which per the comment inside it is all included
    // fields and all non-hidden included attributes.
    List<String> requestedFields = HelpDeskWebAPIHelper.getRequestedFields(request, fields -> {

      // default: all included attributes except hidden ones, and all included fields
      fields.addAll(ticket.getIncludedAttributes().parallelStream().filter((a) -> {
        // Attributes are matched to field definitions by key, and only a definition marked HIDDEN
        // removes an attribute. For example, an attribute whose definition has any other
        // visibility stays in the list.
        TicketFieldDefinition def = Tickets.getFieldDefinitionByKey(a.getKey());
        if (def != null) {
          return def.getVisibility() != TicketFieldDefinition.FIELD_VISIBILITY.HIDDEN;
        } else {
          return true;// attributes without a field definition are not filtered
        }
      }).map(a -> a.getKey()).collect(Collectors.toList()));
      // Included fields are all added with no visibility filter, unlike the attributes above.
      fields.addAll(ticket.getIncludedFields().parallelStream().map(a -> a.getKey()).collect(Collectors.toList()));
    });
    // The response holds only the keys in requestedFields, taken from the loaded ticket.
    ResponseWriter.json(response, HelpDeskTicketIdResponseData.from(ticket, requestedFields));
    // The ticket itself is the handler's result, separate from the JSON already written.
    return ticket;
  }

  public boolean shouldSendJsonResponse() {
    return false;
  }
}
