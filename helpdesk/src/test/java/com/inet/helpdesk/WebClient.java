package com.inet.helpdesk;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.Callable;

import com.inet.helpdesk.rpc.JsonRpcClient;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;

/**
 * A signed-in user of the test server ({@link TestServer}) who calls it as the browser and the desktop client do:
 * the web API and the applications' service methods over HTTP with basic sign-in, the desktop client's RPC through
 * its own {@link JsonRpcClient}.
 */
public final class WebClient {

    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private final String            login;

    private final String            auth;

    /**
     * @param account an account that signs in with the password "pw"
     */
    public WebClient( UserAccount account ) {
        login = account.getLoginSettings().get( 0 ).getLoginID();
        auth = "Basic " + Base64.getEncoder().encodeToString( (login + ":pw").getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * @param name the start of the login name
     * @return a new administrator, as {@link TestServer#account} makes it
     */
    public static WebClient admin( String name ) {
        return new WebClient( TestServer.account( name, UserAccountType.Administrator ) );
    }

    /**
     * @param method the HTTP method
     * @param path the path and query, e.g. "/api/ticket/create"
     * @param json the JSON body or null
     * @return the response
     * @throws Exception on errors
     */
    public HttpResponse<String> send( String method, String path, String json ) throws Exception {
        return send( method, path, "application/json", json );
    }

    /**
     * @param method the HTTP method
     * @param path the path and query
     * @param contentType the type of the body, e.g. "multipart/form-data; boundary=b"
     * @param body the body or null
     * @return the response
     * @throws Exception on errors
     */
    public HttpResponse<String> send( String method, String path, String contentType, String body ) throws Exception {
        HttpRequest request = request( path ).header( "Content-Type", contentType )
                        .method( method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString( body ) ).build();
        return HTTP.send( request, HttpResponse.BodyHandlers.ofString() );
    }

    /**
     * @param path the path and query
     * @param json the JSON body
     * @return the answer of the POST, which must have the status 200
     * @throws Exception on errors
     */
    public String post( String path, String json ) throws Exception {
        HttpResponse<String> response = send( "POST", path, json );
        assertEquals( 200, response.statusCode(), response.body() );
        return response.body();
    }

    /**
     * Calls a service method as the browser applications do: POST /APP?method=NAME with the input as JSON.
     * @param app the path of the application, e.g. "/ticketlist" or "/api"
     * @param method the name of the method
     * @param json the input
     * @return the answer, which must have the status 200
     * @throws Exception on errors
     */
    public String call( String app, String method, String json ) throws Exception {
        return post( app + "?method=" + method, json );
    }

    /**
     * Creates a ticket over the web API.
     * @param subject the subject
     * @param text the text
     * @return the ID of the new ticket
     * @throws Exception on errors
     */
    public int ticket( String subject, String text ) throws Exception {
        return Integer.parseInt( post( "/api/ticket/create", "{\"text\":\"" + text + "\",\"ticketFields\":{\"subject\":\"" + subject + "\"}}" ) );
    }

    /**
     * Searches tickets as the web API does, until the index (which the server updates in the background) answers
     * with the text, at most for thirty seconds.
     * @param query the search phrase
     * @param text the text to wait for, e.g. "\"ticketList\":[12]"
     * @return the last answer
     * @throws Exception on errors
     */
    public String search( String query, String text ) throws Exception {
        return poll( text, () -> send( "POST", "/api/ticket/search", "{\"query\":\"" + query + "\",\"limit\":100,\"start\":0,\"locale\":\"en\"}" ).body() );
    }

    /**
     * @param text the text to wait for
     * @param call a call that answers a text
     * @return the first answer that holds the text, or the last one after thirty seconds
     * @throws Exception on errors
     */
    public static String poll( String text, Callable<String> call ) throws Exception {
        String answer = call.call();
        for( long end = System.currentTimeMillis() + 30_000; !answer.contains( text ) && System.currentTimeMillis() < end; ) {
            Thread.sleep( 100 );
            answer = call.call();
        }
        return answer;
    }

    /**
     * Uploads as the browser does: a multipart form with the input in the part "data" and the files in the parts
     * "attachment0", "attachment1", … in the order of the map.
     * @param path the path and query
     * @param json the input
     * @param files the names and contents of the files
     * @return the response
     * @throws Exception on errors
     */
    public HttpResponse<String> upload( String path, String json, Map<String, byte[]> files ) throws Exception {
        String boundary = "----helpdesktest";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write( ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"data\"\r\n\r\n" + json + "\r\n").getBytes( StandardCharsets.UTF_8 ) );
        int index = 0;
        for( Map.Entry<String, byte[]> file : files.entrySet() ) {
            body.write( ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"attachment" + index++ + "\"; filename=\"" + file.getKey()
                            + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes( StandardCharsets.UTF_8 ) );
            body.write( file.getValue() );
            body.write( "\r\n".getBytes( StandardCharsets.UTF_8 ) );
        }
        body.write( ("--" + boundary + "--\r\n").getBytes( StandardCharsets.UTF_8 ) );
        HttpRequest request = request( path ).header( "Content-Type", "multipart/form-data; boundary=" + boundary ).POST( HttpRequest.BodyPublishers.ofByteArray( body.toByteArray() ) )
                        .build();
        return HTTP.send( request, HttpResponse.BodyHandlers.ofString() );
    }

    /**
     * @param path the path and query
     * @return the response of a GET, with its bytes
     * @throws Exception on errors
     */
    public HttpResponse<byte[]> get( String path ) throws Exception {
        return HTTP.send( request( path ).build(), HttpResponse.BodyHandlers.ofByteArray() );
    }

    /**
     * @param path the path and query
     * @return the bytes of a GET, which must have the status 200
     * @throws Exception on errors
     */
    public byte[] download( String path ) throws Exception {
        HttpResponse<byte[]> response = get( path );
        assertEquals( 200, response.statusCode(), new String( response.body(), StandardCharsets.UTF_8 ) );
        return response.body();
    }

    /** @return a request of the path and query, signed in as this user */
    private HttpRequest.Builder request( String path ) {
        return HttpRequest.newBuilder( URI.create( TestServer.url() + path ) ).header( "Authorization", auth );
    }

    /**
     * The desktop client's RPC connection, which signs in as this user (the JVM's default authenticator).
     * @return the client of "/rpc/"
     * @throws IOException on errors
     */
    public JsonRpcClient rpc() throws IOException {
        Authenticator.setDefault( new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication( login, "pw".toCharArray() );
            }
        } );
        return new JsonRpcClient( new URL( TestServer.url() + "/rpc/" ) );
    }
}
