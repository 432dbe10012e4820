/*
 * Routes attachment web API requests to the attachment servlet by rebuilding the request path. The
 * handle method ignores the path it is passed and reads the servlet path info instead. It gives a
 * lowercase prefix the capitalised form, swaps an encoded ticket id for the plain number when the
 * request needs it, and then forwards the request.
 */
package com.inet.helpdesk.plugins.attachments.server.webapi;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.webapi.util.HelpDeskWebAPIHelper;
import com.inet.http.PluginDispatcherServlet;
import com.inet.plugin.webapi.api.handler.RequestHandler;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nullable;

/**
 * Handles attachment requests by forwarding them to the attachment servlet.
 */
@Tag(name = "Attachments", description = "Operations for managing HelpDesk attachments")
@InternalApi
public class AttachmentsInfoHandler extends RequestHandler.WithCurrentPathToken<Void, Void, String> {

    /**
     * Constructor for {@link AttachmentsInfoHandler}.
     */
    public AttachmentsInfoHandler() {
        // Binds this handler to the path token "attachment".
        super( "attachment" );
    }

    @Override
    public String typeFor( String token ) {
        // The path token is used unchanged as its type.
        return token;
    }

    @Override
    public String getHelpPageKey() {
        return "webapi.attachments.attachment";
    }

    @Override
    @Operation(summary = "Access HelpDesk attachment", description = "Forwards requests to the attachment servlet to handle attachment operations", responses = {
            @ApiResponse(responseCode = "200", description = "Attachment operation completed successfully"),
            @ApiResponse(responseCode = "400", description = "Invalid request or attachment path"),
            @ApiResponse(responseCode = "404", description = "Attachment not found") })
    public Void handle( HttpServletRequest request, HttpServletResponse response, @Nullable Void inputObject,
            @Nullable String requestPath, boolean previewModeEnabled ) throws IOException {
	    try {
              requestPath = request.getPathInfo();
              // The test is against "/attachments", so only an all-lowercase prefix is rewritten,
              // e.g. "/attachments/x" becomes "/Attachments/x"; other casings pass through as they
              // are.
              if(requestPath != null && requestPath.startsWith("/Attachments".toLowerCase())) {
            	  requestPath = "/Attachments"+requestPath.substring("/Attachments".length());
              }
              // A live support visitor names the ticket by its encoded id, e.g. "/Attachments/ticket/3M/5/a.png"; the
              // attachment servlet reads the plain one.
              if(requestPath != null && HelpDeskWebAPIHelper.requestRequiresEncodedTicketId()) {
                  // The limit of 5 keeps the file part whole, so index 3 is the ticket id slot and
                  // the later join restores the original slashes.
                  String[] parts = requestPath.split("/", 5);
                  // With fewer than four elements there is no ticket id slot to decode.
                  if( parts.length < 4 ) {
                      throw new IllegalArgumentException( "Invalid attachment path" );
                  }
                  parts[3] = String.valueOf(Tickets.decodeTicketID(parts[3], true));
                  requestPath = String.join("/", parts);
              }
              // The servlet writes the response, so the handler returns null for its Void result.
              PluginDispatcherServlet.forward(requestPath, request, response);
              return null;
            } catch( ServletException | IOException e)
            {
                // Forwarding failures are rethrown unchecked, with the original exception as the
                // cause.
                throw new IllegalArgumentException(e);
            }        
       
    }
}
