package com.inet.helpdesk.core.servlets.rpc;

import com.inet.annotations.InternalApi;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.Reader;
import java.io.Writer;

/**
 * This interface allow direct access to HttpServletResponses from the EndpointHandlers. Use with care!
 */
@InternalApi
public interface HandlerResponseAccess {

    /**
     * Handle the request.
     *
     * @param request the HttpRequest
     * @param response the HttpResponse
     * @param jsonData the data passed from the JSON HTTP body
     * @param output the writer for the response body
     */
    public void handle(HttpServletRequest request, HttpServletResponse response, Reader jsonData, Writer output)
        throws Throwable;

}
