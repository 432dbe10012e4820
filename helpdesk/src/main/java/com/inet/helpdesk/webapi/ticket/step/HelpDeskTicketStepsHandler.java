/*
 * Lists the reaction steps of a ticket as JSON, including steps merged in from bundled tickets.
 * handle checks read access, which yields the ticket id used for the lookup and the output, then
 * loads the steps and optionally drops those that ended before a "since" timestamp. It writes the
 * response itself. The constructor attaches HelpDeskTicketStepIdHandler as the generic handler for
 * step ids below this path.
 */
package com.inet.helpdesk.webapi.ticket.step;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.BundleStepsFilter;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.webapi.HelpDeskTicketWebAPIExtension;
import com.inet.helpdesk.webapi.data.step.TicketStepEntryResponseData;
import com.inet.helpdesk.webapi.util.HelpDeskWebAPIHelper;
import com.inet.http.ClientMessageException;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.handler.RequestHandler;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Handler to get the list of steps of a ticket
 */
@Tag(name = "Tickets", description = "Operations for managing HelpDesk tickets")
@InternalApi
public class HelpDeskTicketStepsHandler extends RequestHandler.WithParentPathToken<Void, List<ReaStepVO>, Integer> {

  /**
   * The static value to identify this handler
   */
  public static final String STEPS_REQUEST_HANDLER_NAME = "steps";

  /**
   * Create an instance
   */
  public HelpDeskTicketStepsHandler() {
    // "steps" is the path segment under a ticket that selects this handler.
    super(STEPS_REQUEST_HANDLER_NAME);
    // A step id after "steps" is handed to HelpDeskTicketStepIdHandler, which then reads the
    // ticket id from the path on its own.
    setGenericRequestHandler(new HelpDeskTicketStepIdHandler());
  }

  /**
   * {@inheritDoc}
   *
   * @param request  {@inheritDoc}
   * @param response {@inheritDoc}
   * @param args     {@inheritDoc}
   * @param ticketId {@inheritDoc}
   * @return {@inheritDoc}
   * @throws IOException {@inheritDoc}
   */
  @Override
  @Operation(
      summary = "Get ticket steps",
      description = "Retrieves all reaction steps associated with a ticket, including merged steps from bundled tickets if the ticket is a master in a bundle. Optionally filtered by a timestamp",
      responses = {
          @ApiResponse(
              responseCode = "200",
              description = "Steps retrieved successfully",
              content = @Content(
                  array = @ArraySchema(schema = @Schema(implementation = TicketStepEntryResponseData.class)),
                  examples = @ExampleObject(
                      name = "Welcome Ticket Steps",
                      value = "[{\"id\":3,\"actionID\":5,\"userGUID\":\"dibcgfn3yhzioc4na1y2jzoey\",\"lastModified\":1738671109000},{\"id\":1,\"actionID\":4,\"userGUID\":null,\"lastModified\":1737991110000}]"
                  )
              )
          ),
          @ApiResponse(responseCode = "400", description = "Invalid ticket ID or since parameter"),
          @ApiResponse(responseCode = "401", description = "User not authorized to view ticket steps"),
          @ApiResponse(responseCode = "404", description = "Ticket not found")
      }
  )
  public List<ReaStepVO> handle(final HttpServletRequest request, final HttpServletResponse response,
                                @Nullable final Void args,
                                @Nullable final Integer ticketId,
                                boolean isPreview)
      throws IOException {
    // The id returned by the access check, not the ticketId argument, is used for loading and for
    // the response, so a bundled ticket may be answered with its master's steps.
    int masterTicketId = HelpDeskWebAPIHelper.checkTicketReadAccessOrThrow(ticketId, response);
    // WITH_BUNDLE_STEPS makes the reader include the steps of bundled tickets in the returned
    // list.
    final List<ReaStepVO> reaStepsForTicket =
        TicketManager.getReader().getReaStepsForTicket(masterTicketId, BundleStepsFilter.WITH_BUNDLE_STEPS);
    final String sinceValueString = request.getParameter("since"); //$NON-NLS-1$
    // Without a since parameter every step is returned unfiltered.
    if (sinceValueString != null) {
      try {
        long sinceValue = Long.parseLong(sinceValueString);
        // Steps whose end date lies strictly before since are dropped and equal ones are kept,
        // e.g. since=1737991110000 keeps a step ending at 1737991110000 but removes one ending at
        // 1737991109999.
        reaStepsForTicket.removeIf(reaStep -> reaStep.getEndDate() < sinceValue);
      } catch (NumberFormatException e) {
        // An unparsable since value is logged and answered with a bad request status.
        HelpDeskTicketWebAPIExtension.LOGGER.error("The given 'since' parameter can not be parsed: " + sinceValueString); //$NON-NLS-1$
        throw new ClientMessageException("The given 'since' parameter can not be parsed: " + sinceValueString); //$NON-NLS-1$
      }
    }
    // The JSON is built from the filtered list and the master ticket id.
    ResponseWriter.json(response, TicketStepEntryResponseData.from(reaStepsForTicket, masterTicketId));
    return reaStepsForTicket;
  }

  /**
   * Returns the key into the language file where the help page can be found.
   *
   * @return the help page key
   */
  public String getHelpPageKey() {
    // Identifies the help page for the steps list resource.
    return "webapi.ticket.id.steps";//$NON-NLS-1$
  }

  /**
   * The JSON response is written directly in {@link #handle}.
   *
   * @return false
   */
  public boolean shouldSendJsonResponse() {
    // handle has already written the JSON body, so the framework must not write one.
    return false;
  }

}
