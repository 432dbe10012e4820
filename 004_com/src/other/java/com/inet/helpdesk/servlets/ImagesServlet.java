package com.inet.helpdesk.servlets;

import com.inet.authentication.base.LoginManager;
import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ImagesConnector;
import com.inet.http.PluginServlet;
import com.inet.http.error.ServletErrorHandler;
import com.inet.http.utils.MimeTypes;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.servlet.ServletUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import javax.annotation.Nonnull;
import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves static images used in the helpdesk browser client.
 * <p>
 * All images are prefixed with "/images/". As some images will be loaded from individual plugins, we MUST NOT assume
 * that all images can be found in, as an example, ../Client/images.
 * </p>
 */
public class ImagesServlet extends HttpServlet implements PluginServlet {

    /**
     * Configured splash file name, passed to AppDataLocation.getClientImageFilePath to find the
     * file on disk.
     */
    private static final ConfigValue<String> SPLASHSCREEN = new ConfigValue<>( HDConfigKeys.SPLASH_FILE );

    /**
     * The prefixes are matched after the leading slash is stripped from the path info, so they
     * carry no leading slash but end with one.
     */
    private static final String PATH_SPLASH = "splash/";

    private static final String PATH_DATA = "data/";

    private static final String PATH_DEVICETYPE = "devicetype/";

    private static final String PATH_MIMETYPE = "mimetype/";

    /**
     * Does not start with PATH_MIMETYPE because "mimetype" is followed by 'b' rather than '/', so
     * neither prefix check in service can capture the other's requests.
     */
    private static final String PATH_MIMETYPE_BY_NAME = "mimetypebyname/";

    /**
     * Cache of generated transparent PNGs keyed by "<width>x<height>", e.g. "16x16". It is filled
     * lazily in serveEmptyImage, and no code here removes entries.
     */
    private static HashMap<String, byte[]> EMPTY_IMAGES = new HashMap<>();

    /**
     * Resolved lazily through getImagesConnector; only service and serveMimetypeImage use this
     * cached reference.
     */
    private ImagesConnector imagesConnector;

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String getPathSpec() {
        return "/images";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void service( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException {
        // Status 200 is set up front, and the helpers may replace it, e.g. with 304 for an
        // unchanged image.
        response.setStatus( HttpServletResponse.SC_OK );
        String path = request.getPathInfo();
        // Strips one leading slash, so path info "/data/3/x" becomes "data/3/x" for the prefix
        // checks.
        if( path.startsWith( "/" ) ) {
            path = path.substring( 1 );
        }

        if( path.startsWith( PATH_DATA ) ) {
            // will do the pre-auth itself
            serveDataImage( path, request, response );
            return;
        }

        if( path.startsWith( PATH_SPLASH ) ) {
            serveSplashImage( request, response );
            return;
        }

        if( path.startsWith( PATH_DEVICETYPE ) ) {
            // will do the pre-auth itself
            serveDeviceTypeImage( path, request, response );
            return;
        }

        if( path.startsWith( PATH_MIMETYPE ) ) {
            // will do NOT need preauth; because file suffix images are not protected in any way
            // they usually reside next to resource files
            serveMimetypeImage( path, request, response, false );
            return;
        }

        if( path.startsWith( PATH_MIMETYPE_BY_NAME ) ) {
            // will do NOT need preauth; because file suffix images are not protected in any way
            // they usually reside next to resource files
            serveMimetypeImage( path, request, response, true );
            return;
        }

        // we need no pre-auth; everything else is part of the HD image bundles
        URL urlToServe = getImagesConnector().resolveImageURL( path );
        serveStaticContent( urlToServe, path, request, response, true );
    }

    /**
     * Looks the connector up from the plugin manager on first use and reuses it afterwards.
     */
    private ImagesConnector getImagesConnector() {
        if( imagesConnector == null ) {
            imagesConnector = ServerPluginManager.getInstance().getSingleInstance( ImagesConnector.class );
        }
        return imagesConnector;
    }

    private void serveMimetypeImage( String path, HttpServletRequest request, HttpServletResponse response, boolean byName ) {
        // Removes the matching prefix, leaving the rest of the path as the lookup value; by-name
        // requests pass it to the file-name lookup.
        path = byName ? path.substring( PATH_MIMETYPE_BY_NAME.length() ) : path.substring( PATH_MIMETYPE.length() );
        ImagesConnector imagesConnector = getImagesConnector();
        URL urlToServe = byName ? imagesConnector.getMimetypeImageByFileName( path ) : imagesConnector.getMimetypeImage( path );
        // An unknown type returns a 16x16 transparent PNG, so the client gets a placeholder
        // instead of an error.
        if( urlToServe == null ) {
            serveEmptyImage( request, response );
            return;
        }
        serveStaticContent( urlToServe, urlToServe.getFile(), request, response, true );
    }

    private void serveDataImage( String path, HttpServletRequest request, HttpServletResponse response ) {
        // Data images require a logged-in user; when forceLogin returns false the method stops
        // without writing anything further.
        if( !LoginManager.forceLogin( request, response ) ) {
            return;
        }

        ServerPluginManager serverPluginManager = ServerPluginManager.getInstance();
        ImagesConnector imagesConnector = serverPluginManager.getSingleInstance( ImagesConnector.class );
        path = path.substring( PATH_DATA.length() );
        // Splits "5/a/b" into type ID 5 and key "a/b", re-joining the remaining segments with '/'.
        // With only "5" the key is empty. The first segment must parse as an integer.
        String[] parts = path.split( "/" );
        int typeID = Integer.parseInt( parts[0] );
        StringBuilder keyBuilder = new StringBuilder();
        if( parts.length > 1 ) {
            for( int i = 1; i < parts.length; i++ ) {
                if( i > 1 ) {
                    keyBuilder.append( '/' );
                }
                keyBuilder.append( parts[i] );
            }
        }
        String key = keyBuilder.toString();
        URL urlToServe = imagesConnector.getDataImage( typeID, key );
        if( urlToServe == null ) {
            serveEmptyImage( request, response );
            return;
        }
        serveStaticContent( urlToServe, urlToServe.getFile(), request, response, true );
    }

    private void serveDeviceTypeImage( String path, HttpServletRequest request, HttpServletResponse response ) {
        // Same login requirement as for data images.
        if( !LoginManager.forceLogin( request, response ) ) {
            return;
        }
        ServerPluginManager serverPluginManager = ServerPluginManager.getInstance();
        ImagesConnector imagesConnector = serverPluginManager.getSingleInstance( ImagesConnector.class );
        path = path.substring( PATH_DEVICETYPE.length() );
        URL urlToServe = null;

        // A non-numeric ID such as "devicetype/abc" leaves the URL null and produces the empty
        // image.
        try {
            int deviceTypeID = Integer.parseInt( path );
            urlToServe = imagesConnector.getDeviceTypeImage( deviceTypeID );
        } catch( NumberFormatException nfe ) {
            //no such id
        }
        if( urlToServe == null ) {
            serveEmptyImage( request, response );
            return;
        }
        serveStaticContent( urlToServe, urlToServe.getFile(), request, response, true );
    }

    /**
     * Serves the configured splash file if it is a regular file on disk, otherwise the bundled
     * "hd_start.jpg". Caching is off, so the Expires header lies only 30 seconds ahead and a
     * changed splash shows up quickly.
     */
    private void serveSplashImage( HttpServletRequest request, HttpServletResponse response ) {
        // no pre-auth as this is a login image anyway...
        String splash = SPLASHSCREEN.get();
        Path imageDir = AppDataLocation.getClientImageFilePath( splash );
        try {
            final URL urlToServe;
            File file = imageDir.toFile();
            if( file.isFile() ) {
                urlToServe = file.toURI().toURL();
            } else {
                ServerPluginManager serverPluginManager = ServerPluginManager.getInstance();
                ImagesConnector imagesConnector = serverPluginManager.getSingleInstance( ImagesConnector.class );
                urlToServe = imagesConnector.resolveImageURL( "hd_start.jpg" );
            }
            // A MalformedURLException from toURL is swallowed, and nothing beyond the status
            // already set is written.
            serveStaticContent( urlToServe, urlToServe.getFile(), request, response, false );
        } catch( MalformedURLException e ) {
            // nothing to send
        }

    }

    private void serveEmptyImage( HttpServletRequest request, HttpServletResponse response ) {
        // Default placeholder size used by every lookup in this class that finds no image.
        serveEmptyImage( request, response, 16, 16 );
    }

    private void serveEmptyImage( HttpServletRequest request, HttpServletResponse response, int width, int height ) {
        byte[] emptyImg = new byte[0];
        // The get and the put on the cache happen under one lock, so requests handled by this
        // instance can't interleave between the lookup and the insert.
        synchronized( this ) {
            String key = width + "x" + height;
            emptyImg = EMPTY_IMAGES.get( key );
            if( emptyImg == null ) {

                emptyImg = new byte[0];
                // A new ARGB image starts fully transparent, so the PNG is an invisible
                // placeholder. If encoding fails, the empty array is cached and sent as a
                // zero-length body.
                BufferedImage image = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    ImageIO.write( image, "png", baos );
                    baos.flush();
                    emptyImg = baos.toByteArray();
                } catch( IOException ioe ) {
                    HDLogger.error( ioe );
                }
                EMPTY_IMAGES.put( key, emptyImg );
            }
        }

        response.setContentType( "image/png" );
        // Expires one day ahead: 24 * 60 * 60000 ms = 86,400,000 ms.
        response.setHeader( "Expires", getFormatter().format( new Date( System.currentTimeMillis() + 24 * 60 * 60000 ) ) );
        try {
            ServletUtils.sendBinaryData( new ByteArrayInputStream( emptyImg ), response.getOutputStream() );
        } catch( IOException e ) {
            HDLogger.error( e );
            ServletErrorHandler.sendErrorPage( request, response, e );
        }
    }

    private void serveStaticContent( URL imageUrl, String imageName, HttpServletRequest request, HttpServletResponse response, boolean allowCaching ) {
        InputStream inputStream = null;
        try {
            // A null URL from any resolver ends here as a not-found response.
            if( imageUrl == null ) {
                ServletUtils.sendFileNotExist( request, response );
                return;
            }
            URLConnection connection = imageUrl.openConnection();
            long lastModified = connection.getLastModified();
            String modifiedSinceStr = request.getHeader( "If-Modified-Since" );
            if( modifiedSinceStr != null ) {
                // Any problem parsing the header is ignored, and the full image is sent instead.
                try {
                    Date modifiedSince = getFormatter().parse( modifiedSinceStr );
                    // divide by 1000 to compare seconds only
                    if( modifiedSince.getTime() / 1000 == lastModified / 1000 ) {
                        try {
                            response.setStatus( HttpServletResponse.SC_NOT_MODIFIED );
                        } catch( IllegalStateException ignore ) {
                        }
                        response.setContentLength( 0 );
                        return;
                    }
                } catch( Throwable ignore ) {
                }
            }
            inputStream = connection.getInputStream();
            String mimeType = MimeTypes.getMimeType( imageUrl.getFile() );
            if( mimeType != null && mimeType.toLowerCase().startsWith( "image/" ) ) {
                response.setContentType( mimeType );
                // 12 * 60 * 60000 ms is 12 hours when caching is allowed; otherwise the image
                // expires after 30 seconds.
                response.setHeader( "Expires", getFormatter().format( new Date( System.currentTimeMillis() + ( allowCaching ? 12 * 60 * 60000 : 30000 ) ) ) );
                ServletUtils.sendStaticContent( connection, request, response );
            } else {
                ServletUtils.sendFileNotExist( request, response );
            }
        } catch( Throwable th ) {
            // Any failure, including opening the connection, is logged and turned into an error
            // page.
            HDLogger.error( th );
            ServletErrorHandler.sendErrorPage( request, response, th );
        } finally {
            // The stream opened above is closed here whichever way the method leaves the try
            // block.
            if( inputStream != null ) {
                try {
                    inputStream.close();
                } catch( IOException e ) {
                    // ignore
                }
            }
        }
    }

    /**
     * A new formatter is built per call because SimpleDateFormat is not thread-safe and requests
     * run concurrently. The pattern is the HTTP header date format, fixed to US day and month
     * names and GMT.
     */
    private static SimpleDateFormat getFormatter() {
        SimpleDateFormat df = new SimpleDateFormat( "EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US );
        df.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
        return df;
    }

}
