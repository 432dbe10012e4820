// Stand-in for the platform's maintenance service handler, written from the program's calls; not the maker's code.
package com.inet.maintenance.api;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import com.inet.http.ClientMessageException;
import com.inet.remote.gui.angular.ServiceMethod;

/**
 * A call of the maintenance application that a plugin registers: JSON input, JSON result.
 * @param <INPUT> the type of the input
 * @param <OUTPUT> the type of the result
 */
public abstract class MaintenanceHandler<INPUT, OUTPUT> extends ServiceMethod<INPUT, OUTPUT> {

    /**
     * Runs the call.
     * @param input the input, or null
     * @return the result
     * @throws ClientMessageException with a message for the user
     */
    public abstract OUTPUT invoke( INPUT input ) throws ClientMessageException;

    @Override
    public short getMethodType() {
        return METHOD_TYPE_JSON;
    }

    @Override
    public OUTPUT invoke( HttpServletRequest request, HttpServletResponse response, INPUT input ) {
        return invoke( input );
    }
}
