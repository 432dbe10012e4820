/*
 * Serves the details of one reaction step, addressed by a ticket id and a step id in the request
 * path. typeFor turns the current path token into the Integer step id that handle receives, while
 * handle reads the ticket id from the path itself. It then checks read access, loads the step and
 * rejects it unless it belongs to that ticket. The step, its text, the requested fields and, when
 * the attachments plugin is loaded, the step's attachments are written as JSON inside handle,
 * which is why shouldSendJsonResponse returns false.
 */
package com.inet.helpdesk.webapi.ticket.step;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.webapi.HelpDeskTicketWebAPIExtension;
import com.inet.helpdesk.webapi.data.step.AttachmentResponseData;
import com.inet.helpdesk.webapi.data.step.TicketStepDetailedEntryResponseData;
import com.inet.helpdesk.webapi.util.HelpDeskWebAPIAttachmentsHelper;
import com.inet.helpdesk.webapi.util.HelpDeskWebAPIHelper;
import com.inet.http.ClientMessageException;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.webapi.api.PathTokenizer;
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
 * API ressource for receiving details of a step
 */
@Tag(name = "Tickets", description = "Operations for managing HelpDesk tickets")
@InternalApi
public class HelpDeskTicketStepIdHandler extends RequestHandler.WithCurrentPathToken<Void, ReaStepVO, Integer> {

  /**
   * Request attribute used to indicate that all images from the step text should be inlined
   */
  public static final String INLINE_REASTEP_IMAGES = "inlineImages";

  /**
   * Create an instance
   */
  public HelpDeskTicketStepIdHandler() {
    // The path token this handler consumes is named "stepId"; its string value reaches typeFor and
    // then handle as the stepId argument.
    super("stepId");
  }

  /**
   * {@inheritDoc}
   *
   * @param stringValue the string value of the current token
   * @return {@inheritDoc}
   */
  @Override
  public Integer typeFor(String stringValue) {
    // Integer.valueOf accepts signed values such as "-3" or "+12" as they are; anything else,
    // including a value beyond the int range such as "99999999999", throws NumberFormatException.
    try {
      return Integer.valueOf(stringValue);
    } catch (NumberFormatException e) {
      // A non-numeric step id is reported to the client with a localized message that includes the
      // rejected string, instead of surfacing the raw parse exception.
      throw new ClientMessageException(
          HelpDeskTicketWebAPIExtension.LANG.getMsg("webapi.ticket.step.idNotInteger", stringValue));
    }
  }

  /**
   * {@inheritDoc}
   *
   * @param request     {@inheritDoc}
   * @param response    {@inheritDoc}
   * @param inputObject {@inheritDoc}
   * @param stepId      a typed version of the String from the path
   * @return {@inheritDoc}
   */
  @Override
  @Operation(
      summary = "Get ticket step details",
      description = "Retrieves detailed information about a specific reaction step in a ticket, including text content and attachments",
      responses = {
          @ApiResponse(
              responseCode = "200",
              description = "Step details retrieved successfully",
              content = @Content(
                  schema = @Schema(implementation = TicketStepDetailedEntryResponseData.class),
                  examples = @ExampleObject(
                      name = "Welcome Ticket Step Details",
                      value = "{\"id\":1,"
                          + "\"actionID\":4,"
                          + "\"userGUID\":null,"
                          + "\"lastModified\":1737991110000,"
                          + "\"text\":\"<html><head></body></html>\","
                          + "\"htmlContent\":true,"
                          + "\"actionDisplayName\":\"Anfrage erzeugen\","
                          + "\"attributes\":{"
                          + "\"bundle_visible\":false,"
                          + "\"reastepactionid\":4,"
                          + "\"reasteporgbunid\":1,"
                          + "\"reastephastext\":true,"
                          + "\"reastepbunid\":1,"
                          + "\"reasteplumpsum\":0,"
                          + "\"reastephourlyrate\":0},"
                          + "\"fields\":{"
                          + "\"attachments\":[{"
                          + "\"name\":\"Ticketsystem_fuer_unterwegs.png\","
                          + "\"lastModified\":1737991110750,"
                          + "\"attachmentType\":\"EmbeddedImage\","
                          + "\"fileLength\":693368,"
                          + "\"url\":\"Attachments/ticket/1/1/Ticketsystem_fuer_unterwegs.png\""
                          + "}],"
                          + "\"reastepprocessingtime\":{"
                          + "\"start\":1737991110000,"
                          + "\"end\":1737991110000}}}"
                  )
              )
          ),
          @ApiResponse(responseCode = "400", description = "Invalid ticket ID or step ID format"),
          @ApiResponse(responseCode = "401", description = "User not authorized to view step details"),
          @ApiResponse(responseCode = "404", description = "Step not found or step does not belong to specified ticket")
      }
  )
  public ReaStepVO handle(HttpServletRequest request, HttpServletResponse response,
                          @Nullable final Void inputObject,
                          @Nullable Integer stepId,
                          boolean isPreview) throws IOException {
    // The ticket id is not passed in as a typed argument, so it is read again from the raw path
    // info.
    List<String> pathTokens = PathTokenizer.convertPathToTokens(request.getPathInfo());
    // With fewer than two tokens there is no ticket id at index 1, and the request is rejected
    // before get(1) could fail.
    if (pathTokens.size() < 2) {
      throw new ClientMessageException(
          HelpDeskTicketWebAPIExtension.LANG.getMsg("webapi.ticket.notATicketId", request.getPathInfo()));
    }
    String ticketIdStr = pathTokens.get(1);
    final boolean numOnly = HelpDeskWebAPIHelper.requestRequiresEncodedTicketId();
    // The ticket id may arrive encoded; numOnly is taken from the request context and tells
    // decodeTicketID which forms to accept, and -1 signals that it could not be decoded.
    int ticketId = Tickets.decodeTicketID(ticketIdStr, numOnly);
    if (ticketId == -1) {
      throw new ClientMessageException(
          HelpDeskTicketWebAPIExtension.LANG.getMsg("webapi.ticket.notATicketId", ticketIdStr));
    }
    // The access check returns the step id to use from here on, and that value replaces the parsed
    // one for the lookup and all later calls.
    stepId = HelpDeskWebAPIHelper.checkReaStepReadAccessOrThrow(stepId, response);
    // The reader returns null for an unknown step; that case is answered by the else branch at the
    // end.
    ReaStepVO reaStep = TicketManager.getReader().getReaStep(stepId);
    if (reaStep != null) {
      // A step id alone is not enough: the step's owning ticket id must match the ticket in the
      // path, so a step cannot be read through another ticket's URL.
      if (reaStep.getOrgBunID() != ticketId) {
        throw new ClientMessageException(
            HelpDeskTicketWebAPIExtension.LANG.getMsg("webapi.ticket.step.idNotForTicket", stepId, ticketIdStr));
      } else {
          HelpDeskWebAPIHelper.checkReaStepReadAccessOrThrow(stepId, response);
          // The callback adds the keys of the step's included attributes and fields to the field
          // list the helper builds from the request.
          final List<String> requestedFields = HelpDeskWebAPIHelper.getRequestedFields(request, fields -> {
              fields.addAll(reaStep.getIncludedAttributes().parallelStream().map(a -> a.getKey()).collect(Collectors.toList()));
              fields.addAll(reaStep.getIncludedFields().parallelStream().map(a -> a.getKey()).collect(Collectors.toList()));
          });
          // The step text is loaded separately from the step itself and is passed to the response
          // builder together with it.
          ReaStepTextVO reaStepText = TicketManager.getReader().getReaStepText(stepId);
          // Stays null when the attachments plugin is absent, so the response is built without
          // attachment data.
          List<AttachmentResponseData> attachments = null;
          if (ServerPluginManager.getInstance().isPluginLoaded("attachments")) {
              attachments = HelpDeskWebAPIAttachmentsHelper.getAttachmentResponseDataForTicket(ticketId);
              // The helper returns every attachment of the ticket; only those whose step id equals
              // this step's id are kept, e.g. with attachments on steps 1 and 3, a request for
              // step 1 keeps only the first.
              attachments.removeIf(a -> a.getStepId() != reaStep.getID());
          }
          
          // Images are inlined when the request carries the inlineImages attribute with any
          // non-null value; the JSON is written here rather than by the framework.
          ResponseWriter.json(response,
                  TicketStepDetailedEntryResponseData.from(ticketId, reaStep, reaStepText,
                          request.getAttribute(INLINE_REASTEP_IMAGES) != null, requestedFields, attachments));
      }
    } else {
      // An unknown step id is reported with a message containing that id.
      throw new ClientMessageException(
          HelpDeskTicketWebAPIExtension.LANG.getMsg("webapi.ticket.step.notAStepId", stepId));
    }
    // The step is returned for the caller even though the response body has already been written.
    return reaStep;
  }

  /**
   * Tell the API the help page key for getting the documentation of this class. This need to be unique for the
   * ressource that is shown
   *
   * @return the key into the language file where the help page can found
   */
  public String getHelpPageKey() {
    // Must be unique per resource so the help page documents this step-detail endpoint.
    return "webapi.ticket.id.step.id"; //$NON-NLS-1$
  }

  /**
   * The JSON response is written directly in {@link #handle}.
   *
   * @return false
   */
  public boolean shouldSendJsonResponse() {
    // Returning true would make the framework write a second JSON body after handle has already
    // written one.
    return false;
  }

}
