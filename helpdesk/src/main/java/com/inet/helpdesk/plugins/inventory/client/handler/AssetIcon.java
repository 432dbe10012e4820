/*
 * Streams an icon image for an asset field value over the "inventory.asseticon" call, reading
 * field, value, size and deleted from request parameters instead of a payload. The icon is picked
 * through a chain of fallbacks: the field definition's own icon, replaced by a deleted marker when
 * that flag is set, then a generic inventory image of the requested size, then the 64 pixel
 * generic image. Method type 2 makes the response a stream written by AngularContentService.
 */
package com.inet.helpdesk.plugins.inventory.client.handler;

import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldDefinition;
import com.inet.lib.util.StringFunctions;
import com.inet.remote.gui.angular.AngularContentService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URL;

public class AssetIcon extends AbstractInventoryHandler<Void, Void> {

    @Override
    public Void handle(HttpServletRequest req, HttpServletResponse resp, Void data) throws IOException {
        String field = req.getParameter("field");
        String value = req.getParameter("value");
        String sizeStr = req.getParameter("size");
        String deletedStr = req.getParameter("deleted");
        // Stays 32 when the size parameter is missing, empty or not an integer, such as "abc".
        int size = 32;
        if (!StringFunctions.isEmpty(sizeStr)) {
            try {
                size = Integer.parseInt(sizeStr);
            } catch (NumberFormatException e) {
                // ignore parse error
            }
        }

        URL iconURL = null;
        if (!StringFunctions.isEmpty(field)) {
            AssetFieldDefinition deviceFieldDefinition = AssetFields.getFieldDefinitionFor(field);
            if (deviceFieldDefinition != null) {
                iconURL = deviceFieldDefinition.getIcon(value, size);
            }
        }

        // The deleted flag wins over any field icon and always serves the 32 pixel image, whatever
        // size was requested.
        if ("true".equalsIgnoreCase(deletedStr)) {
            iconURL = getClass().getResource("/com/inet/helpdesk/plugins/inventory/server/images/deleted_32.png");
        }

        if (iconURL == null) {
            // The resource name is built from the size, so size 48 looks for inventory_48.png. A
            // size with no matching image falls through to the next step.
            iconURL = getClass().getResource("/com/inet/helpdesk/plugins/inventory/server/images/inventory_" + size + ".png");
        }

        if (iconURL == null) {
            iconURL = getClass().getResource("/com/inet/helpdesk/plugins/inventory/server/images/inventory_64.png");
        }

        // If even the 64 pixel image is missing, nothing is written to the response.
        if (iconURL != null) {
            AngularContentService.serveStaticContent(req, resp, iconURL, "", true);
        }
        // The image, if any, was already written to the response, so there is no result object.
        return null;
    }

    /**
     * Retrieve the method name.
     *
     * @return The name of this method.
     */
    @Override
    public String getMethodName() {
        return "inventory.asseticon";
    }

    /**
     * Returns 2 to stream the response.
     */
    @Override
    public short getMethodType() {
        return 2;
    }
}
