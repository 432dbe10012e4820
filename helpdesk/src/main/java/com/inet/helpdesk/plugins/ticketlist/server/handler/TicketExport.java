/*
 * Streams one ticket as a ZIP download: invoke rejects callers without an account, parses
 * "ticketid", loads the ticket, then sets ZIP headers and hands the response stream to
 * TicketExporter.
 */
package com.inet.helpdesk.plugins.ticketlist.server.handler;

import java.io.IOException;
import java.io.OutputStream;

import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.server.export.TicketExporter;
import com.inet.http.ClientMessageException;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Sends a ticket as ZIP file (its steps as PDF and its attachments) to the browser. The request names the ticket with
 * the parameter "ticketid".
 */
public class TicketExport extends ServiceMethod<Void, Void> {

    @Override
    public String getMethodName() {
        return "ticketlist.export";
    }

    @Override
    public short getMethodType() {
        return METHOD_TYPE_STREAM;
    }

    @Override
    public Void invoke( HttpServletRequest request, HttpServletResponse response, Void input ) throws IOException {
        // Anonymous callers are rejected before any parameter is read.
        if( UserManager.getInstance().getCurrentUserAccount() == null ) {
            throw new ClientMessageException( TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.userloginrequired" ) );
        }
        int ticketId;
        try {
            // A missing parameter gives null, which parseInt also rejects with
            // NumberFormatException, so absent and malformed IDs get the same message.
            ticketId = Integer.parseInt( request.getParameter( "ticketid" ) );
        } catch( NumberFormatException e ) {
            throw new ClientMessageException( TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.export.novalidticketid" ) );
        }
        TicketVO ticket = TicketManager.getReader().getTicket( ticketId );
        // An ID that parses but finds no ticket gets the same invalid-ID message.
        if( ticket == null ) {
            throw new ClientMessageException( TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.export.novalidticketid" ) );
        }
        response.setContentType( "application/zip" );
        // Headers are set before the body is written; ticket 42, for example, downloads as
        // "42.zip".
        response.setHeader( "Content-Disposition", "attachment; filename=\"" + ticketId + ".zip\"" );
        // try-with-resources closes the response stream after the export, even when it fails.
        try( OutputStream out = response.getOutputStream() ) {
            new TicketExporter().exportTicketToStream( ticket, out );
        } catch( IOException e ) {
            // IOException passes through unchanged; any other exception is wrapped, so invoke
            // declares only IOException.
            throw e;
        } catch( Exception e ) {
            throw new IOException( e );
        }
        return null;
    }
}
