/*
 * Builds a JNLP launch file for the desktop client on a request to /jnlp/helpdesk with no further
 * path and sends it as a download. A JnlpStore is obtained with title, main jar, main class, heap
 * size and JVM arguments, and its descriptor is looked up by that title. The descriptor is filled
 * from request parameters through the inherited handleParameter, then given the codebase and the
 * client settings from configuration and the login manager, and finally rendered to text. Any
 * other path, or a missing descriptor, gets the not-found response.
 */
package com.inet.helpdesk.plugins.swingclient;

import com.inet.authentication.base.LoginManager;
import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.http.PluginServlet;
import com.inet.jnlp.J2SEDescription;
import com.inet.jnlp.JnlpDescription;
import com.inet.jnlp.JnlpResource;
import com.inet.jnlp.JnlpStore;
import com.inet.jnlp.Property;
import com.inet.shared.servlet.ServletUtils;

import java.io.IOException;
import java.util.Arrays;

import javax.annotation.Nonnull;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * This servlet generates the JNLP packet to start the helpdesk swing client.
 */
public class JnlpServlet extends JnlpContentHelper implements PluginServlet
{

    private static final ConfigValue<Integer> MAX_HEAP_SIZE = new ConfigValue<>( HDConfigKeys.CLIENT_MAX_HEAP_SIZE );

    /**
     * @return the service pathspec for this servlet.
     */
    @Override
    @Nonnull
    public String getPathSpec()
    {
        return "/jnlp/helpdesk";
    }

    /**
     * handles a service request.
     * 
     * @param req request.
     * @param res response.
     */
    @Override
    public void service( HttpServletRequest req, HttpServletResponse res ) throws ServletException, IOException
    {
        String pathInfo = req.getPathInfo();
        // Only the bare servlet path is served; a request such as /jnlp/helpdesk/x falls through
        // to not-found.
        if( pathInfo == null || "/".equals( pathInfo ) )
        {
            // These module-access flags go to the store as a whole, but among the Java version
            // entries only 9* and 10* carry them; the 1.7* and 1.8* entries pass null instead.
            String vmArgs = "--add-opens=java.base/java.security=ALL-UNNAMED "
                + "--add-exports=java.base/sun.net.www.protocol.jar=ALL-UNNAMED "
                + "--add-exports=java.base/sun.net.www.protocol.http=ALL-UNNAMED "
                + "--add-exports=java.desktop/com.sun.awt=ALL-UNNAMED " + "--add-exports=java.desktop/sun.swing=ALL-UNNAMED "
                + "--add-exports=java.desktop/sun.awt=ALL-UNNAMED " + "--add-exports=java.desktop/sun.print=ALL-UNNAMED ";
            Integer maxHeap = MAX_HEAP_SIZE.get();
            // Heap size in megabytes as a size string, e.g. a configured 1024 becomes "1024M";
            // with no configured value it stays null and is passed as null to the store and every
            // version entry.
            String maxHeapSize = maxHeap != null ? maxHeap.toString() + "M" : null;
            JnlpStore store = JnlpStore.getStore( "i-net HelpDesk Anwendung", "Dialog.jar", "inet.HelpDeskAlone",
                                                  null, maxHeapSize, vmArgs,
                                                  Arrays.asList( new JnlpResource[] { new J2SEDescription( "1.7*", null, maxHeapSize, null ),
                                                                 new J2SEDescription( "1.8*", null, maxHeapSize, null ),
                                                                 new J2SEDescription( "9*", null, maxHeapSize, vmArgs ),
                                                                 new J2SEDescription( "10*", null, maxHeapSize, vmArgs ) } ) );
            // The title must match the one given to getStore above, or the descriptor comes back
            // null and the request ends in not-found.
            JnlpDescription descriptor = store.getDescriptor( "i-net HelpDesk Anwendung" );
            if( descriptor != null )
            {
                // Each parameter offered by prepareDefaultSettings goes to handleParameter, which
                // turns only login, fs, ticketid, kb and debug into jnlp.* properties on this same
                // descriptor.
                descriptor.prepareDefaultSettings( req, ( key, value ) -> handleParameter( descriptor, key, value ) );
                String baseUrl = getBaseUrl( req );
                // The codebase points at ContentServlet's /content path, where the jars are
                // served; e.g. a base of .../ctx/ gives .../ctx/content.
                String requestURL = baseUrl + "content";
                descriptor.setCodebase( requestURL );
                descriptor.addProperty( new Property( "jnlp.codebase", requestURL ) );
                descriptor.setDescription( "Standalone-Client fuer den i-net HelpDesk Server" );
                descriptor.setDescriptionShort( "i-net HelpDesk Standalone Client" );
                descriptor.setIcon( null, "../images/icon_128.png" );
                descriptor.setOfflineAllowed( true );
                // user settings
                descriptor.addProperty( new Property( "jnlp.hds.splashscreen", getSplashScreenFileName() ) );
                descriptor.addProperty( new Property( "jnlp.hds.theme", THEME.get( ) ) );
                // Database authentication mode as a digit: 0 when users cannot change their
                // password, 1 when they can but cannot register, 2 when they can do both.
                String dbAuth = LoginManager.isUserCanChangePassword() ? ( LoginManager.isUserCanRegister() ? "2" : "1" ) : "0";
                descriptor.addProperty( new Property( "jnlp.hds.dbauth", dbAuth ) );
                // Passed as the string "true" or "false", decided by the login parameter or,
                // without one, by a request URL ending in /windowslogin.
                descriptor.addProperty( new Property( "jnlp.hds.windowslogin", windowsLoginForced(req) ) );
                // Same location as jnlp.codebase but with a trailing slash.
                descriptor.addProperty( new Property( "jnlp.hds.codebase", baseUrl + "content/" ) );
                descriptor.addProperty( new Property( "jnlp.hds.requesturl", descriptor.getRequestUrl() ) );

                descriptor.addProperty( new Property( "sun.java2d.noddraw", "true" ) );

                String content = descriptor.generateJnlpContent();
                if( content != null )
                {
                    // The length header is set from the UTF-8 byte count rather than the character
                    // count, so text with non-ASCII characters is sized correctly.
                    byte[] bytes = content.getBytes( "UTF-8" );
                    // The attachment disposition together with the JNLP content type hands the
                    // file to the browser as helpdesk.jnlp instead of displaying it.
                    res.setHeader( "content-disposition", "attachment; filename=\"helpdesk.jnlp\"" );
                    res.setContentType( "application/x-java-jnlp-file" );
                    res.setContentLength( bytes.length );
                    res.getOutputStream().write( bytes );
                }
                // A null rendering also returns here and leaves an empty response instead of the
                // not-found answer.
                return;
            }
        }
        ServletUtils.sendFileNotExist( req, res );
    }
}
