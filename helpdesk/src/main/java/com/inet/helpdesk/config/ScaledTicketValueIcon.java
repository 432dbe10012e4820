/*
 * Serves the "getScaledTicketValueIcon" service call, which returns a ticket value icon at a
 * requested size as a base64 data URL. A non-empty custom image in the request is read, scaled
 * with ImageScaler and returned as PNG. Otherwise the icon is looked up by typeId and id, first
 * through the manager for that value type and then through the ImagesConnector plugin. Every
 * failure is logged and turns into an empty response rather than an error.
 */
package com.inet.helpdesk.config;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ImagesConnector;
import com.inet.helpdesk.core.ticketmanager.fields.classification.ClassificationManager;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilManager;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityManager;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusManager;
import com.inet.http.utils.MimeTypes;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.image.ImageScaler;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Base64;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Method to load scaled icons for status, priority, ...
 */
public class ScaledTicketValueIcon extends ServiceMethod<ScaledTicketValueIconRequestData, ScaledTicketValueIconResponseData>
{

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName()
    {
        return "getScaledTicketValueIcon";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "Only hard coded URLs and inline data URLs are opened.")
    public ScaledTicketValueIconResponseData invoke( HttpServletRequest req,
                                                     HttpServletResponse res,
                                                     ScaledTicketValueIconRequestData input )
    {
        try
        {
            // A custom image takes precedence: when one is present, the typeId and id lookup below
            // is never reached.
            String base64Image = input.getBase64Image(); // if a custom image is to be used
            if( !StringFunctions.isEmpty( base64Image ) )
            {
                URL imgUrl = new URL( input.getBase64Image() );
                // Only data URLs are accepted here; any other protocol raises
                // IllegalArgumentException, which the outer catch logs, so the caller gets the
                // empty response.
                if( !"data".equalsIgnoreCase( imgUrl.getProtocol() ) )
                {
                    throw new IllegalArgumentException( "Unsupported image URL protocol: " + imgUrl.getProtocol() );
                }
                try (InputStream in = imgUrl.openStream())
                {
                    // The whole payload is buffered in memory and handed to the scaler as a byte
                    // stream; the result is always labelled image/png, whatever format the input
                    // had.
                    byte[] inputData = IOFunctions.readBytes( in );
                    InputStream imageIn = new FastByteArrayInputStream( inputData );
                    ImageScaler.ImageScalerResult result = ImageScaler.scale( imageIn, input.getSize() );
                    String base64string = "data:image/png;base64," + Base64.getEncoder().encodeToString( result.getImageData() );
                    return new ScaledTicketValueIconResponseData( base64string, result.isScaled() );
                }
            }
            // Both values arrive as strings in the additional values; a missing or non-numeric
            // value makes parseInt throw and ends in the empty response.
            int typeId = Integer.parseInt( (String)input.getAdditionalValues().get( "typeId" ) );
            int id = Integer.parseInt( (String)input.getAdditionalValues().get( "id" ) );

            // The type checks below are independent. A type not listed, or a manager that returns
            // null, leaves icon null, so the plugin lookup is tried.
            URL icon = null;
            // the next managers can fetch scaled images
            if( typeId == 2 ) // priority
            {
                icon = PriorityManager.getInstance().getIcon( id, input.getSize(), false );
            }
            if( typeId == 3 ) // classification
            {
                icon = ClassificationManager.getInstance().getIcon( id, input.getSize() );
            }
            if( typeId == 0 ) // status
            {
                icon = StatusManager.getInstance().getIcon( id, input.getSize() );
            }
            if( typeId == 7 ) // ITIL
            {
                icon = ItilManager.getInstance().getIcon( id, input.getSize() );
            }
            // the ImagesConnectors call can fetch scaled images
            if( icon == null )
            {
                // Fallback for all other types and for icons the managers could not provide; the
                // size is passed on so the connector may return an already scaled image.
                ImagesConnector imagesConnector = ServerPluginManager.getInstance().getSingleInstance( ImagesConnector.class );
                icon = imagesConnector.getDataImage( typeId, String.valueOf( id ), input.getSize() );
            }

            if( icon != null )
            {
                URLConnection connection = icon.openConnection();
                try (InputStream in = connection.getInputStream())
                {
                    byte[] bytes = IOFunctions.readBytes( in );
                    // The content type is taken from the connection first, then guessed from the
                    // URL file name, and finally set to image/unknown.
                    String contentType = connection.getContentType();
                    if( contentType == null && icon.getFile() != null )
                    {
                        contentType = MimeTypes.getMimeType( icon.getFile() );
                    }
                    if( contentType == null )
                    {
                        contentType = "image/unknown";
                    }
                    String base64string = "data:" + contentType + ";base64," + Base64.getEncoder().encodeToString( bytes );
                    // An icon counts as scaled only when its URL carries the fragment "scaled",
                    // for example ...icon.png#scaled.
                    return new ScaledTicketValueIconResponseData( base64string, "scaled".equals( icon.getRef() ) );
                }
            }

        }
        catch( Throwable t )
        {
            HDLogger.error( t );
        }
        // Reached when no icon was found or any step threw; null image data and a false scaled
        // flag tell the client there is nothing to show.
        return new ScaledTicketValueIconResponseData( null, false );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public short getMethodType()
    {
        return 1;
    }

}
