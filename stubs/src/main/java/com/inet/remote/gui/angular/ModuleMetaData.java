// Stand-in for the platform's page description of a browser application, written from the program's calls; not the maker's code.
package com.inet.remote.gui.angular;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Describes the page of a browser application: its path, HTML template, title and scripts.
 */
public class ModuleMetaData {

    private final String path;
    private final URL template;
    private String name;
    private String description;
    private boolean pwaEnabled;
    private boolean showPwaPrompt;
    private final List<String> jsPaths = new ArrayList<>();

    /**
     * @param path the path of the application
     * @param template the HTML template of the page
     */
    public ModuleMetaData( String path, URL template ) {
        this.path = path;
        this.template = template;
    }

    /**
     * @return the path of the application
     */
    public String getPath() {
        return path;
    }

    /**
     * @return the HTML template
     */
    public URL getTemplate() {
        return template;
    }

    /**
     * @param name the page's title
     */
    public void setName( String name ) {
        this.name = name;
    }

    /**
     * @return the page's title
     */
    public String getName() {
        return name;
    }

    /**
     * @param description the page's description
     */
    public void setDescription( String description ) {
        this.description = description;
    }

    /**
     * @return the page's description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param pwaEnabled true if the page may be installed as a web app
     */
    public void setPWAEnabled( boolean pwaEnabled ) {
        this.pwaEnabled = pwaEnabled;
    }

    /**
     * @param showPwaPrompt true if the page offers the installation
     */
    public void setShowPwaPrompt( boolean showPwaPrompt ) {
        this.showPwaPrompt = showPwaPrompt;
    }

    /**
     * @param jsPath a script that the page loads, relative to the application's path
     */
    public void addJsPath( String jsPath ) {
        jsPaths.add( jsPath );
    }

    /**
     * @return the scripts that the page loads
     */
    public List<String> getJsPaths() {
        return jsPaths;
    }
}
