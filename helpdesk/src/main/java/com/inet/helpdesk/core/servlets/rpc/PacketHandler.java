package com.inet.helpdesk.core.servlets.rpc;

import com.inet.lib.json.Json;

import jakarta.servlet.http.HttpServletRequest;

import java.io.Reader;
import java.io.Writer;

/**
 * A handler is selected by its command string. It reads its argument from the JSON request body
 * and writes its result to the response writer through the shared JSON instance.
 */
public interface PacketHandler {

    /**
     * Json instance used for internal serialization/deserialiation.
     */
    static final Json JSON = new Json();

    /**
     * Returns a non-<code>null</code>, unique command identifier.
     *
     * @return a non-<code>null</code>, unique command identifier
     */
    public String getCommand();

    /**
     * Handle the request.
     *
     * @param request the HttpRequest
     * @param jsonData the data passed from the JSON HTTP body
     * @param output the writer for the response body
     */
    public void handle(HttpServletRequest request, Reader jsonData, Writer output) throws Throwable;

    /**
     * @return <code>true</code> if the method require a ssl connection
     */
    public boolean encryptionRequired();
}
