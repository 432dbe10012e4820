// Stand-in for the platform's web API extension, written from the program's calls; not the maker's code.
package com.inet.plugin.webapi.api;

import com.inet.classloader.I18nMessages;
import com.inet.permissions.Permission;
import com.inet.plugin.NamedExtension;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URL;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A part of the web API at "/api/&lt;extension name&gt;"; its request handlers answer the paths below it.
 */
public abstract class WebAPIExtension extends RequestHandlerNode implements NamedExtension {

    /** The path of the web API's servlet. */
    static final String CORE_SERVLET_PATH = "/api";

    private static final I18nMessages MESSAGES = new I18nMessages( "com.inet.plugin.webapi.i18n.LanguageResources", WebAPIExtension.class );

    /**
     * @return the path of the web API's servlet
     */
    public static String getCoreServletPathSpac() {
        return CORE_SERVLET_PATH;
    }

    /**
     * @return the messages of the web API
     */
    public static I18nMessages getI18nMessages() {
        return MESSAGES;
    }

    /**
     * @return the extension's name, the first token of its paths
     */
    @Nonnull
    public abstract String getExtensionName();

    /**
     * @return a name configured for the extension in place of its own; none in this stand-in
     */
    @Nullable
    public String getName() {
        return null;
    }

    /**
     * @param request the request, may be null
     * @param pathTokens the path tokens below the extension, may be null
     * @return the permission a user needs for the request, or null
     */
    @Nullable
    public Permission getRequiredPermission( @Nullable HttpServletRequest request, @Nullable List<String> pathTokens ) {
        return null;
    }

    /**
     * @return the name to show
     */
    public String extensionDisplayName() {
        return getExtensionName();
    }

    /**
     * @return the description to show
     */
    public String extensionDescription() {
        return "";
    }

    /**
     * @return the key of the help page
     */
    public String getHelpPageKey() {
        return null;
    }

    /**
     * @return the icon, or null
     */
    public URL getIconURL() {
        return null;
    }
}
