// Stand-in for the platform's information for the web interface of an application, written from the program's calls; not the maker's code.
package com.inet.plugin;

import java.awt.Font;
import java.net.URL;

import com.inet.config.ModulePriority;

/**
 * What the web interface shows of an application: module order, title, logo, icons and the default editor font.
 */
public class RemoteGuiInformation {

    private final ModulePriority modulePriority;

    private final String         title;

    private URL                  logoURL;

    private URL                  authenticationIconURL;

    private URL                  faviconURL;

    private Font                 defaultHtmlEditorFont;

    /**
     * @param modulePriority the order of the modules
     */
    public RemoteGuiInformation( ModulePriority modulePriority ) {
        this( modulePriority, null );
    }

    /**
     * @param modulePriority the order of the modules
     * @param title the title of the window
     */
    public RemoteGuiInformation( ModulePriority modulePriority, String title ) {
        this.modulePriority = modulePriority;
        this.title = title;
    }

    /** @return the title, or null */
    public String getTitle() {
        return title;
    }

    /** @param url the logo */
    public void setLogoURL( URL url ) {
        this.logoURL = url;
    }

    /** @param url the icon of the login page */
    public void setAuthenticationIconURL( URL url ) {
        this.authenticationIconURL = url;
    }

    /** @param url the favicon */
    public void setFaviconURL( URL url ) {
        this.faviconURL = url;
    }

    /** @param font the default font of the HTML editor */
    public void setDefaultHtmlEditorFont( Font font ) {
        this.defaultHtmlEditorFont = font;
    }
}
