// Part of the stand-in for the platform's web sockets: carries the events over plain HTTP; not the maker's code.
package com.inet.http.websocket;

import com.inet.authentication.LoginProcessor;
import com.inet.http.ClientMessageException;
import com.inet.http.JsonAccess;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The event connection of the browser clients over HTTP, at "/websocket?pollingid=ID": GET waits up to 25 seconds
 * for events and answers them as a JSON array of {"event", "data"}; POST with a body {"event": name, "data": …}
 * calls the registered {@link WebSocketEvent} of that name; DELETE closes the connection.
 */
public final class WebSocketEventServlet {

    /** The path of the event connection. */
    public static final String PATH = "/websocket";

    private static final long POLL_MILLIS = 25_000;

    private WebSocketEventServlet() {
    }

    /**
     * Answers a request of the event connection.
     * @param request the request
     * @param response the response
     * @throws IOException if writing fails
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    public static void service( HttpServletRequest request, HttpServletResponse response ) throws IOException {
        String pollingID = request.getParameter( "pollingid" );
        if( pollingID == null || pollingID.isEmpty() ) {
            response.sendError( HttpServletResponse.SC_BAD_REQUEST, "pollingid missing" );
            return;
        }
        WebSocketEventHandler handler = WebSocketEventHandler.getInstance();
        LoginProcessor login = LoginProcessor.getCurrent();
        WebsocketConnection connection = handler.openConnection( pollingID, login == null ? null : login.getUserAccountID() );
        switch( request.getMethod() ) {
            case "GET":
                List<Map<String, Object>> events = new ArrayList<>();
                for( WebSocketEventData data : connection.takeEvents( POLL_MILLIS ) ) {
                    Map<String, Object> event = new LinkedHashMap<>();
                    event.put( "event", data.getEvent() );
                    event.put( "data", data.getData() );
                    events.add( event );
                }
                write( response, HttpServletResponse.SC_OK, JsonAccess.toJson( events ) );
                return;
            case "DELETE":
                handler.closeConnection( pollingID );
                response.setStatus( HttpServletResponse.SC_OK );
                return;
            case "POST":
                String body = new String( request.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
                Object envelope = JsonAccess.fromJson( body, Map.class );
                if( !(envelope instanceof Map) ) {
                    response.sendError( HttpServletResponse.SC_BAD_REQUEST, "event missing" );
                    return;
                }
                Object name = ((Map<?, ?>)envelope).get( "event" );
                WebSocketEvent event = null;
                for( WebSocketEvent e : ServerPluginManager.getInstance().get( WebSocketEvent.class ) ) {
                    if( e.getEventName().equals( name ) ) {
                        event = e;
                    }
                }
                if( event == null ) {
                    response.sendError( HttpServletResponse.SC_NOT_FOUND, "Unknown event: " + name );
                    return;
                }
                Object data = ((Map<?, ?>)envelope).get( "data" );
                Object input = data == null ? null : JsonAccess.fromJson( JsonAccess.toJson( data ), event.getInputType() );
                try {
                    event.handle( handler, connection, input );
                    response.setStatus( HttpServletResponse.SC_OK );
                } catch( ClientMessageException e ) {
                    write( response, HttpServletResponse.SC_BAD_REQUEST, "{\"error\":" + JsonAccess.quote( e.getMessage() ) + "}" );
                } catch( SecurityException e ) {
                    write( response, HttpServletResponse.SC_FORBIDDEN, "{\"error\":" + JsonAccess.quote( e.getMessage() ) + "}" );
                }
                return;
            default:
                response.sendError( HttpServletResponse.SC_METHOD_NOT_ALLOWED );
        }
    }

    private static void write( HttpServletResponse response, int status, String json ) throws IOException {
        byte[] bytes = json.getBytes( StandardCharsets.UTF_8 );
        response.setStatus( status );
        response.setContentType( "application/json;charset=UTF-8" );
        response.setContentLength( bytes.length );
        response.getOutputStream().write( bytes );
    }
}
