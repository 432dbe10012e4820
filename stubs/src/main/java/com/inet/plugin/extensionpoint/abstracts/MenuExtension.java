// Stand-in for the platform's desktop client menu extension, written from the program's calls; not the maker's code.
package com.inet.plugin.extensionpoint.abstracts;

/**
 * An action in a menu of the desktop client.
 */
public class MenuExtension extends ActionExtension {

    private static final long serialVersionUID = 1L;

    /**
     * @param extensionID the id of the extension
     * @param actionClass the name of the class of the action
     * @param text the text of the action
     * @param iconPath the path of the icon
     */
    public MenuExtension( String extensionID, String actionClass, String text, String iconPath ) {
        super( extensionID, actionClass, text, iconPath );
    }
}
