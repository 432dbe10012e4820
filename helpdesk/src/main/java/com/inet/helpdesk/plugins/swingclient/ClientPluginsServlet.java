package com.inet.helpdesk.plugins.swingclient;

import java.io.IOException;
import java.net.URL;
import java.util.Locale;

import javax.annotation.Nonnull;

import com.inet.http.PluginServlet;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.fs.ResourceFile;
import com.inet.shared.servlet.ServletUtils;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * The files of the desktop client's plugins: the client's PluginManager locates a client plugin at
 * {@code /clientplugins/<plugin id>/<jar>} and resolves the icons of the plugin's extensions
 * against that location, e.g. {@code /clientplugins/grabaccess/com/inet/helpdesk/plugins/grabaccess/server/images/addon_grab_access_24.gif}.
 * Images are answered from the server's class path (the plugins' resources), other files (the
 * plugin's jar) from the plugin's folder.
 */
public class ClientPluginsServlet extends HttpServlet implements PluginServlet {

    private static final long serialVersionUID = 1L;

    @Nonnull
    @Override
    public String getPathSpec() {
        return "/clientplugins";
    }

    @Override
    public void service( HttpServletRequest req, HttpServletResponse res ) throws ServletException, IOException {
        String path = req.getPathInfo();
        // "/<plugin id>/<file>"
        if( path != null && path.startsWith( "/" ) && !path.contains( ".." ) && !path.contains( "\\" ) ) {
            int slash = path.indexOf( '/', 1 );
            if( slash > 1 && slash < path.length() - 1 ) {
                String pluginId = path.substring( 1, slash );
                String file = path.substring( slash + 1 );
                if( isImage( file ) ) {
                    URL url = ClientPluginsServlet.class.getClassLoader().getResource( file );
                    if( url != null ) {
                        ServletUtils.sendStaticContent( url.openConnection(), req, res );
                        return;
                    }
                } else if( file.endsWith( ".jar" ) ) {
                    ResourceFile pluginFile = ServerPluginManager.getInstance().getPluginFile( pluginId, file );
                    if( pluginFile != null ) {
                        ServletUtils.sendStaticContent( pluginFile, req, res );
                        return;
                    }
                }
            }
        }
        ServletUtils.sendFileNotExist( req, res );
    }

    /**
     * @param file the file name
     * @return whether the file is an image that may be served from the class path
     */
    private static boolean isImage( String file ) {
        String lower = file.toLowerCase( Locale.ROOT );
        return lower.endsWith( ".gif" ) || lower.endsWith( ".png" ) || lower.endsWith( ".jpg" );
    }
}
