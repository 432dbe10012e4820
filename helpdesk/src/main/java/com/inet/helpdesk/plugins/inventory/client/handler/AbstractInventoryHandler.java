package com.inet.helpdesk.plugins.inventory.client.handler;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.plugins.inventory.server.plugin.InventoryServerPlugin;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

@InternalApi
public abstract class AbstractInventoryHandler<INPUT, OUTPUT> extends ServiceMethod<INPUT, OUTPUT> {

    /**
     * Checks the inventory read permission and delegates the request to {@link #handle}.
     *
     * @param req The original HttpServletRequest object of the request.
     * @param resp The HttpServletResponse object of the request.
     * @param payload The deserialized request data.
     * @return The result to be sent to the client.
     * @throws IOException Thrown if an input/output error is occurred.
     */
    @Override
    public final OUTPUT invoke(HttpServletRequest req, HttpServletResponse resp, INPUT payload) throws IOException {
        if ( !SystemPermissionChecker.checkAccess(InventoryServerPlugin.INVENTORY_READ)) {
            throw new AccessDeniedException(InventoryServerPlugin.INVENTORY_READ);
        }
        return handle(req, resp, payload);
    }


    /**
     * Handles the request after the read permission was checked by invoke.
     */
    public abstract OUTPUT handle(HttpServletRequest req, HttpServletResponse resp, INPUT payload) throws IOException;

    /**
     * Returns 1 for a JSON request/response.
     */
    @Override
    public short getMethodType() {
        return 1;
    }

}
