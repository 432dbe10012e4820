/*
 * Streams the icon for a field value over the "inventory.devicefieldvalueicon" call, reading
 * value, field and size from request parameters. A transparent 16x16 PNG, built in the constructor
 * and encoded as a data URL, serves as the fallback. It is used when no field is given, when the
 * field's icon is null, or when serving the field's icon fails. A field with no definition gets no
 * content at all.
 */
package com.inet.helpdesk.plugins.inventory.client.handler;

import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldDefinition;
import com.inet.helpdesk.plugins.inventory.server.plugin.InventoryServerPlugin;
import com.inet.lib.util.StringFunctions;
import com.inet.remote.gui.angular.AngularContentService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Base64;

import javax.imageio.ImageIO;

public class DeviceFieldValueIcon extends AbstractInventoryHandler<Void, Void> {

    /**
     * Static, so it is shared by all instances, and each construction overwrites it. It stays null
     * if building the image failed.
     */
    private static URL fallBackImageURL = null;
    private static final int DEFAULT_SIZE = 32;

    public DeviceFieldValueIcon() {
        try {
            // transparent 16x16 PNG as data URL
            BufferedImage img= new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ImageIO.write(img, "PNG", baos);
            // The encoded bytes of the blank image are embedded in a data URL, so the fallback
            // needs no resource file.
            fallBackImageURL = new URL("data:image/png;base64," + Base64.getEncoder().encodeToString(baos.toByteArray()));
        } catch (Throwable t) {
            InventoryServerPlugin.LOGGER.error(t);
        }
    }

    @Override
    public String getMethodName() {
        return "inventory.devicefieldvalueicon";
    }

    /**
     * Returns 2 to stream the response.
     */
    @Override
    public short getMethodType() {
        return 2;
    }

    @Override
    public Void handle(HttpServletRequest req, HttpServletResponse resp, Void request) throws IOException {
        String value = req.getParameter("value");
        String field = req.getParameter("field");
        String requestedSize = req.getParameter("size");
        // A missing or non-numeric size parameter makes parseInt throw NumberFormatException. That
        // exception is ignored, so the size stays 32.
        int requestedSizeInt = DEFAULT_SIZE;

        try {
            requestedSizeInt = Integer.parseInt(requestedSize);
        } catch (NumberFormatException ignore) {
        }

        // without a field serve the transparent fallback image
        if(StringFunctions.isEmpty(field)) {
            // Errors while serving the fallback are swallowed, because nothing else could be sent.
            try {
                AngularContentService.serveStaticContent(req, resp, fallBackImageURL, null, "", true);
            } catch (IOException ignore) {
            }
            return null;
        }

        // return the icon based on field definition
        AssetFieldDefinition fieldDefinition = AssetFields.getFieldDefinitionFor(field);
        // An unknown field writes nothing and just returns null.
        if(fieldDefinition != null) {
            URL icon = fieldDefinition.getIcon(value, requestedSizeInt);
            if(icon == null) {
                icon = fallBackImageURL;
            }
            try {
                AngularContentService.serveStaticContent(req, resp, icon, null, "", true);
            } catch (IOException e) {
                InventoryServerPlugin.LOGGER.error(e);
                // After logging the failure, a second attempt serves the fallback image. If that
                // fails too, the error is ignored.
                try {
                    AngularContentService.serveStaticContent(req, resp, fallBackImageURL, null, "", true);
                } catch (IOException ignore) {
                }
            }
        }
        return null;
    }
}
