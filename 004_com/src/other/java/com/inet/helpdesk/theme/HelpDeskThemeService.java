/*
 * Supplies the HelpDesk theme: a lazily created shared service keyed "helpdesk", registration of
 * LESS theme resources with the plugin manager, and serving of the bundled helpdesk.css as the
 * default stylesheet. registerResources reaches the theme resource class by reflection through the
 * theme class loader. It registers one resource under the "helpdesk" key and two under
 * "remotegui". Both serving methods stream the same css file, located relative to this class's
 * package, into the response.
 */
package com.inet.helpdesk.theme;

import com.inet.lib.util.IOFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.theme.ReflectionThemeService;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URL;

import javax.servlet.http.HttpServletResponse;

/**
 * Provider for HelpDesk themes. A single shared service instance is used.
 */
public class HelpDeskThemeService extends ReflectionThemeService {
    private static final String THEME_APP_KEY = "helpdesk";

    private static HelpDeskThemeService instance;

    private HelpDeskThemeService(String appKey) throws Throwable {
        super(appKey, true);
    }

    /**
     * Synchronized so that concurrent first calls create only one instance. If the superclass
     * constructor throws, instance stays null and the next call tries again.
     */
    public synchronized static HelpDeskThemeService getInstance() throws Throwable {
        if (instance == null) {
            instance = new HelpDeskThemeService(THEME_APP_KEY);
        }
        return instance;
    }

    public static void registerResources(ServerPluginManager pluginManager) throws Throwable {
        ClassLoader themeClassloader = ReflectionThemeService.getThemeClassloader();
        // The class is loaded by name from the theme class loader, so it must exist there with a
        // (String, URL) constructor. A missing class or constructor throws out of this method
        // before anything is registered.
        Class themeResourceClass = themeClassloader.loadClass("com.inet.shared.plugins.theme.server.ThemeResource");
        Constructor themeResourceConstructor = themeResourceClass.getConstructor(String.class, URL.class);
        // helpdesk works with less files.
        URL resource = HelpDeskThemeService.class.getResource("css/helpdesk.less");
        // Resource paths are relative to this class's package.
        pluginManager.register(themeResourceClass, themeResourceConstructor.newInstance(THEME_APP_KEY, resource));
        URL remoteResource = HelpDeskThemeService.class.getResource("css/helpdeskremote.less");
        // The "remotegui" key gets two separate registrations, this file and the sprites file
        // below.
        pluginManager.register(themeResourceClass, themeResourceConstructor.newInstance("remotegui", remoteResource));
        URL spritesResource = HelpDeskThemeService.class.getResource("css/membershiptype_sprites.less");
        pluginManager.register(themeResourceClass, themeResourceConstructor.newInstance("remotegui", spritesResource));
    }

    @Override
    public boolean serveDefaultTheme(HttpServletResponse response) throws Throwable
    {
        URL resource = getClass().getResource("css/helpdesk.css");
        // try-with-resources closes only the bundled css stream; the response output stream is
        // left open.
        try (InputStream resourceStream = resource.openStream()) {
            IOFunctions.copyData(resourceStream, response.getOutputStream());
        }
        // Always reports the request as handled; a read failure surfaces as an exception, never as
        // false.
        return true;
    }

    /**
     * Serve the default css.
     *
     * @param response not null instance
     * @return true, if the request was handled
     * @throws Throwable unexpected error
     */
    public static boolean serveDefaultCss(HttpServletResponse response) throws Throwable {
        URL resource = HelpDeskThemeService.class.getResource("css/helpdesk.css");
        try (InputStream resourceStream = resource.openStream()) {
            IOFunctions.copyData(resourceStream, response.getOutputStream());
        }
        return true;
    }
}
