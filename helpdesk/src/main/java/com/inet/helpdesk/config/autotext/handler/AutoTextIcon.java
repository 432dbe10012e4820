/*
 * Serves the autotext icon as static content under the service method name "getautotexticon". The
 * image is one of three bundled PNG sizes, picked from the optional "size" request parameter.
 */
package com.inet.helpdesk.config.autotext.handler;

import com.inet.lib.util.StringFunctions;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URL;

import javax.annotation.Nonnull;

/**
 * ServiceMethod for AutoTextIcon.
 *
 *
 */
public class AutoTextIcon extends ServiceMethod<Void, Void> {

    /**
     * {@inheritDoc}
     */
    @Override
    public Void invoke( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, Void payload ) throws IOException {
        // The size defaults to 48 and stays 48 when the parameter is missing or not an integer.
        int size = 48;
        String sizeStr = req.getParameter( "size" );
        if(!StringFunctions.isEmpty( sizeStr )) {
            try {
                size = Integer.parseInt( sizeStr );
            } catch(NumberFormatException e) {
                //ignore
            }
        }
        final URL resource;
        URL val = null;
        // The smallest bundled image that fits is taken. For example, size=30 skips 24 and picks
        // 32, and size=100 picks 48. If a smaller resource is missing, the next larger one is
        // tried.
        if(size <= 24) {
            val = getClass().getResource( "/com/inet/helpdesk/plugins/autotext/images/autotext_24.png" );
        }
        if(val == null && size <= 32) {
            val = getClass().getResource( "/com/inet/helpdesk/plugins/autotext/images/autotext_32.png" );
        }
        
        if(val == null) {
            val = getClass().getResource( "/com/inet/helpdesk/plugins/autotext/images/autotext_48.png" );
        }
        resource = val;
        
        AngularContentService.serveStaticContent( req, resp, resource, "", true );
        return null;
    }

    @Override
    public String getMethodName() {
        return "getautotexticon";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public short getMethodType() {
        return 2;
    }

}
