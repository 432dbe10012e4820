package com.inet.helpdesk.theme;

import com.inet.lib.util.IOFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.theme.server.ThemeResource;
import com.inet.theme.server.ThemeService;

import jakarta.servlet.http.HttpServletResponse;

import java.io.InputStream;
import java.net.URL;

/**
 * Service/Api entry point from the outside.
 * 
 */
public class HelpDeskThemeService extends ThemeService {
    
    private static final String THEME_APP_KEY = "helpdesk";
    /**
     * Created lazily. It is read and written only inside the synchronized getInstance.
     */
    private static HelpDeskThemeService instance;
    
    private HelpDeskThemeService( String appKey ) throws Throwable {
        super(appKey, true);
    }
    
    /** Create singleton. 
     * @return the singleton of this service
     * @throws Throwable {@link ThemeService#ThemeService(String, boolean)}
     */
    public static synchronized HelpDeskThemeService getInstance() throws Throwable {
        // If the constructor throws, instance stays null and the next call tries again.
        if(instance == null) {
            instance = new HelpDeskThemeService(THEME_APP_KEY);
        }
        return instance;
    }
    
    /** Add the resources to the service. 
     * @param spm the plugin manager to register the resources with
     * @throws Throwable {@link ServerPluginManager#register(Class, Object)}
     */
    public static void registerResources(ServerPluginManager spm) throws Throwable {
        // Resource paths are resolved relative to this class's package.
        URL url = HelpDeskThemeService.class.getResource("css/helpdesk.less");
        spm.register(ThemeResource.class, new ThemeResource(THEME_APP_KEY, url));
        url = HelpDeskThemeService.class.getResource("css/helpdeskremote.less");
        // Two resources are registered under the same "remotegui" key, the main stylesheet and
        // then the sprites.
        spm.register(ThemeResource.class, new ThemeResource("remotegui", url));
        url = HelpDeskThemeService.class.getResource("css/helpdeskremote_sprites.less");
        spm.register(ThemeResource.class, new ThemeResource("remotegui", url));
    }
    
    /**
     * Serves the default theme css
     *
     * @param response the response to write the css to
     * @return true if a default css is available
     * @throws Throwable on any exception
     */
    public boolean serveDefaultTheme(HttpServletResponse response) throws Throwable {
        // Same output as serveDefaultCss, but resolved through getClass(). Both methods always
        // return true; failures surface as exceptions.
        URL url = getClass().getResource("css/helpdesk.css");
        try (InputStream in = url.openStream()) {
            // Only the input stream is closed. The response output stream stays open for the
            // caller.
            IOFunctions.copyData( in, response.getOutputStream());
        }
        return true;
    }

    /**
     * Serves the default theme css
     *
     * @param response the response to write the css to
     * @return true if a default css is available
     * @throws Throwable on any exception
     */
    public static boolean serveDefaultCss(HttpServletResponse response) throws Throwable {
        URL url = HelpDeskThemeService.class.getResource("css/helpdesk.css");
        try (InputStream in = url.openStream()) {
            IOFunctions.copyData( in, response.getOutputStream());
        }
        return true;
    }
}
