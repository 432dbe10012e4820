package com.inet.helpdesk.servlets;

import com.inet.authentication.base.LoginManager;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ImagesConnector;
import com.inet.http.PluginServlet;
import com.inet.http.error.ServletErrorHandler;
import com.inet.http.utils.MimeTypes;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.servlet.ServletUtils;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

import javax.annotation.Nonnull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import javax.imageio.ImageIO;

/**
 * The Images servlet can provide various dynamically loaded images. It calls ImageConnector to answer the request.
 */
public class ImagesServlet implements PluginServlet {

    /**
     * Handlers cut their prefix off with substring of the constant's length, so each prefix and
     * its constant must stay in step. The trailing slash keeps "mimetypebyname/..." from matching
     * the "mimetype/" branch.
     */
    private static final String PATH_DATA = "data/";
    private static final String PATH_DEVICETYPE = "devicetype/";
    private static final String PATH_MIMETYPE = "mimetype/";
    private static final String PATH_MIMETYPE_BY_NAME = "mimetypebyname/";
    private static final String PATH_FIELDTYPE = "fieldtype/";

    /**
     * Transparent PNG bytes keyed by width + "x" + height, for example "16x16". They are filled on
     * first use in serveEmptyImage and never removed.
     */
    private static HashMap<String, byte[]> EMPTY_IMAGES = new HashMap<>();

    /**
     * Stays null until getImagesConnector first looks it up.
     */
    private ImagesConnector imagesConnector;

    @Override
    public @Nonnull String getPathSpec() {
        // Requests below /images reach service, and getPathInfo returns the rest, for example
        // "/mimetype/application/pdf".
        return "/images";
    }

    @Override
    public void init(@Nonnull ServletConfig config) throws ServletException {
        // - No need for servlet initialization. Any initialization shall be handeld in the plugins
        //   itself.
    }

    @Override
    public void service(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response)
            throws ServletException, IOException {
        // Create and initiate an pre-answer with plain 200 status:
        response.setStatus(HttpServletResponse.SC_OK);

        // Determine the requested path (Provided path must never be null):
        String path = request.getPathInfo();
        // The Servlet API returns null path info for a request to /images itself with nothing
        // after it. That is answered as not found.
        if (path == null) {
            ServletUtils.sendFileNotExist(request, response);
            return;
        }

        // Strip the path from leading / if present:
        if (path.startsWith("/")) {
            // Only one leading slash is removed, so "//x" becomes "/x" and matches no prefix.
            path = path.substring(1);
        }

        // Find the desired image size requested by client:
        int size = 16;
        // Missing, empty or non-numeric values keep 16. Any parsed int, including zero or
        // negative, goes unchanged to the connector.
        String sizeParameter = request.getParameter("size");
        if (!StringFunctions.isEmpty(sizeParameter)) {
            try {
                size = Integer.parseInt(sizeParameter);
            } catch (NumberFormatException ignore) {
                // -> default to 16.
            }
        }

        // Analyze the path and delegate it to common target path handler:
        if (path.startsWith(PATH_DATA)) {
            // It is an data image request:
            serveDataImage(path, request, response, size);
        } else if (path.startsWith(PATH_DEVICETYPE) && ServerPluginManager.getInstance().isPluginLoaded("inventory")) {
            // It is an devicetype image request:
            serveDeviceTypeImage(path, request, response, size);
        } else if (path.startsWith(PATH_MIMETYPE)) {
            // It is an mime-type image request:
            serveMimetypeImage(path, request, response, false, size);
        } else if (path.startsWith(PATH_MIMETYPE_BY_NAME)) {
            // It is an mime-type image request:
            serveMimetypeImage(path, request, response, true, size);
        } else if (path.startsWith(PATH_FIELDTYPE)) {
            serveFieldTypeImage(path, request, response, size);
        } else {
            // It is it might be a bundle image:
            URL urlToServe = getImagesConnector().resolveImageURL(path, size);
            // Besides unknown prefixes, this also gets devicetype/ paths when the inventory plugin
            // is not loaded. A null URL from resolveImageURL is answered as not found inside
            // serveStaticContent.
            serveStaticContent(urlToServe, path, request, response, true);
        }
    }

    /**
     * Get the images connector instance. First call will invoke the plugin manager look-up.
     * 
     * @return an instance of the Images connector
     */
    private ImagesConnector getImagesConnector() {
        // The lookup runs on first use, not in init, which does nothing.
        if (imagesConnector == null) {
            imagesConnector = ServerPluginManager.getInstance().getSingleInstance(ImagesConnector.class);
        }
        return imagesConnector;
    }

    /*
     * ========================================================================= 
     * Mime-Type image processing   
     * =========================================================================
     */
    
    /**
     * Derivation of the servlets general serving process, responsible to process and serve an image for file requests.
     * 
     * @param path              request path relative to helpdesk/images
     * @param request           servlet request
     * @param response          servlet response for the pre-constructed message body and status code.
     * @param determineByExtension 
     *                          <code>true</code> if the path is a file name whose mimetype is determined by its extension, otherwise the path is the mimetype.
     * @param size              requested image size in pixels
     */
    private void serveMimetypeImage(String path, HttpServletRequest request, HttpServletResponse response,
            boolean determineByExtension, int size) {
        // Determine the mimetype:
        path =   determineByExtension ? path.substring(PATH_MIMETYPE_BY_NAME.length()) 
                                      : path.substring(PATH_MIMETYPE.length());
        
        ImagesConnector imagesConnector = getImagesConnector();
        // For example "mimetypebyname/report.pdf" looks up by the name "report.pdf", while
        // "mimetype/application/pdf" looks up the type "application/pdf". A slash stays inside the
        // remainder.
        URL urlToServe = (determineByExtension ? imagesConnector.getMimetypeImageByFileName(path, size) 
                                               : imagesConnector.getMimetypeImage(path, size));
        // An unknown type gets a transparent 16x16 PNG instead of a not-found answer, whatever
        // size was requested.
        if (urlToServe == null) {
            serveEmptyImage(request, response);  
            return;
        }

        // Serve the found static content (It might be a different one, than requested):
        serveStaticContent(urlToServe, urlToServe.getFile(), request, response, true);
    }

    /*
     * ========================================================================= 
     * Data image processing   
     * =========================================================================
     */

    /**
     * Derivation of the servlets general serving process, responsible to process and serve an image from a DataProvide.
     * 
     * @param path request path relative to helpdesk/images
     * @param request servlet request
     * @param response pre-constructed servlet response for the pre-constructed message body anad status code.
     */
    private void serveDataImage(String path, HttpServletRequest request, HttpServletResponse response, int size) {
        // When forceLogin returns false, nothing more is written to the response here.
        if (!LoginManager.forceLogin(request, response)) {
            return;
        }

        ServerPluginManager serverPluginManager = ServerPluginManager.getInstance();
        ImagesConnector imagesConnector = (ImagesConnector) serverPluginManager.getSingleInstance(ImagesConnector.class);

        // - Determine the DataProvider type
        path = path.substring(PATH_DATA.length()); // strip the path for remaining / separated
        // "12/a/b" gives typeID 12 and key "a/b". "12" gives key "". An empty remainder gives [""]
        // and typeID -1. split drops trailing empty segments, so "12/a/" gives key "a", but inner
        // ones remain, so "12//a" gives "/a".
        String[] parts = path.split("/"); // should be either "provider_id" or "providerid/name..."
        int typeID = -1;
        if (!StringFunctions.isEmpty(parts[0])) {
            try {
                typeID = Integer.parseInt(parts[0]);
            } catch (NumberFormatException ignore) {
                serveEmptyImage(request, response);
                return;
            }
        }
        
        // Build the potentially needed image key (might be a path itself):
        StringBuilder b = new StringBuilder();
        if (parts.length > 1) {
            for (int i = 1; i < parts.length; i++) {
                if (i > 1) {
                    b.append('/');
                }
                b.append(parts[i]);
            }
        }
        String key = b.toString();
        
        // - Resolve the icon/image by means of the connector:
        URL urlToServe = imagesConnector.getDataImage(typeID, key, size);
        if (urlToServe == null) {
            serveEmptyImage(request, response);  
            return;
        }
        
        // Serve the found static content (It might be a different one, than requested):
        serveStaticContent(urlToServe, urlToServe.getFile(), request, response, true);
    }

    /*
     * ========================================================================= 
     * Device type image processing   
     * =========================================================================
     */

    /**
     * Derivation of the servlets general serving process, responsible to process and serve an image from the inventory.
     * 
     * @param path request path relative to helpdesk/images
     * @param request servlet request
     * @param response pre-constructed servlet response for the pre-constructed message body anad status code.
     */
    private void serveDeviceTypeImage(String path, HttpServletRequest request, HttpServletResponse response, int size) {
        if (!LoginManager.forceLogin(request, response)) {
            return;
        }

        ServerPluginManager serverPluginManager = ServerPluginManager.getInstance();
        ImagesConnector imagesConnector = (ImagesConnector) serverPluginManager.getSingleInstance(ImagesConnector.class);

        // -- Determine the device_type ID
        path = path.substring(PATH_DEVICETYPE.length()); // strip the path for remaining device_type ID
        URL urlToServe = null;
        try {
            // Only a plain number is accepted. "7" gives 7, while "7/x" or "" throws and falls
            // through to the empty image.
            int deviceTypeID = Integer.parseInt(path);

            // - Resolve the icon/image by means of the connector:
            urlToServe = imagesConnector.getDeviceTypeImage(deviceTypeID, size);
        } catch (NumberFormatException ignore) {
            // -> URL will be null
        } 
        if (urlToServe == null) {
            serveEmptyImage(request, response);  
            return;
        }

        // Serve the found static content (It might be a different one, than requested):
        serveStaticContent(urlToServe, urlToServe.getFile(), request, response, true);
    }

    /*
     * ========================================================================= 
     * Field type image processing   
     * =========================================================================
     */

    /**
     * Derivation of the servlets general serving process, responsible to process and serve an image for a field type.
     * 
     * @param path request path relative to helpdesk/images
     * @param request servlet request
     * @param response pre-constructed servlet response for the pre-constructed message body anad status code.
     */
    private void serveFieldTypeImage(String path, HttpServletRequest request, HttpServletResponse response, int size) {
        if (!LoginManager.forceLogin(request, response)) {
            return;
        }

        ServerPluginManager serverPluginManager = ServerPluginManager.getInstance();
        ImagesConnector imagesConnector = (ImagesConnector) serverPluginManager.getSingleInstance(ImagesConnector.class);

        // -- Determine the fieldtype
        path = path.substring(PATH_FIELDTYPE.length()); 
        URL urlToServe = null;

            // - Resolve the icon/image by means of the connector:
            urlToServe = imagesConnector.getFieldTypeImage(path, size);
            // The remainder after "fieldtype/" goes to the connector as is and may be empty.
            if (urlToServe == null) {
                serveEmptyImage(request, response);  
                return;
            }

        // Serve the found static content (It might be a different one, than requested):
        serveStaticContent(urlToServe, urlToServe.getFile(), request, response, true);
    }
    
    /*
     * ========================================================================= 
     * Common and shared implementations of the images/ servlet   
     * =========================================================================
     */

    /**
     * An empty image is served, when unable to resolve any image by defaults.
     * 
     * @param request servlet request
     * @param response pre-constructed servlet response for the pre-constructed message body anad status code.
     */
    private void serveEmptyImage(HttpServletRequest request, HttpServletResponse response) {
        // Every "not found" image case in this servlet uses 16x16, no matter which size was
        // requested.
        serveEmptyImage(request, response, 16, 16);
    }

    /**
     * An empty image is served, when unable to resolve any image by defaults.
     * 
     * <p>The transparent image of the requested size is created once and cached.</p> 
     * 
     * @param request servlet request
     * @param response pre-constructed servlet response for the pre-constructed message body anad status code.
     * @param width empty image width in pixel (<code>16</code> is default)
     * @param height empty image height in pixel (<code>16</code> is default)
     */
    private void serveEmptyImage(HttpServletRequest request, HttpServletResponse response, int width, int height) {
        // The cache lookup below overwrites this array.
        byte[] emptyImg = new byte[0];

        // Ensure multi-thread protected access:
        synchronized (this) {
            String key = width + "x" + height;

            emptyImg = EMPTY_IMAGES.get(key);
            if (emptyImg == null) {
                // If PNG encoding fails, this zero-length array is cached. Every later request for
                // the same size then gets an empty body.
                emptyImg = new byte[0];

                // Create the build-in alternative image content:
                BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // A new TYPE_INT_ARGB image starts with all pixels zero, that is fully
                    // transparent, so the PNG shows nothing.
                    ImageIO.write(image, "png", baos);
                    baos.flush();
                    emptyImg = baos.toByteArray();
                } catch (IOException ioe) {
                    HDLogger.error(ioe); // -> no image will be able to show an image
                }

                // Cache the empty image for later use:
                EMPTY_IMAGES.put(key, emptyImg);
            }
        }

        // Set the expire value for 1 day:
        ServletUtils.setExpirationHeader(response, 86400000L);
        // The expiration header above (86400000 ms = 24 h) has to be set before the body is sent.
        // Headers cannot change once the response is committed.
        try {
            ServletUtils.sendStaticContent("image/png", System.currentTimeMillis(), -1L, new ByteArrayInputStream(emptyImg),
                    request, response);
        } catch (IOException e) {
            HDLogger.error(e);
            ServletErrorHandler.sendErrorPage(request, response, e);
        }
    }

    /**
     * imageUrl always comes from the connector. The request path only selects it and is never
     * opened directly.
     */
    @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "It's the porpose of this methode to deliver an image from and URL that is generated internally.")
    private void serveStaticContent(URL imageUrl, String imageName, HttpServletRequest request, HttpServletResponse response, boolean allowCaching) {
        InputStream inputStream = null;
        
        try {
            // A null URL, for example from resolveImageURL, is answered as not found.
            if (imageUrl == null) {
                ServletUtils.sendFileNotExist(request, response); 
                return;  
            }

            URLConnection connection = imageUrl.openConnection();
            // If the connection reports no content type, the type is guessed from the extension of
            // the URL's file part.
            String mimeType = connection.getContentType();
            if (mimeType == null) {
                mimeType = MimeTypes.getMimeType(imageUrl.getFile());
            }
            if (mimeType.toLowerCase().startsWith("image/")) {
                // cache for half a day, otherwise for 30 seconds
                ServletUtils.setExpirationHeader(response, allowCaching ? 43200000L : 30000L);
                ServletUtils.sendStaticContent(connection, request, response);
            } else {
                ServletUtils.sendFileNotExist(request, response);  
                return;
            }
        } catch (Throwable e) {
            // Throwable is caught, so errors from opening or reading the URL also end in a logged
            // error page instead of escaping service.
            HDLogger.error(e);
            ServletErrorHandler.sendErrorPage(request, response, e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (IOException ignore) {
                    // - Simply ignore
                }
            }
        }
    }

    @Override
    public void destroy() {
    }

}
