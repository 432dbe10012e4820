package com.inet.helpdesk.plugin.extensionpoint;

import com.inet.plugin.extensionpoint.abstracts.MenuExtension;

/**
 * An action that a plugin adds to a group of the main menu of the client.
 */
public class MainMenuExtension extends MenuExtension {

    private static final long serialVersionUID = 1L;

    private String            group;

    /**
     * @param extensionID the id of the extension
     * @param actionClass the name of the class of the action
     * @param text the text of the menu item
     * @param iconPath the path of the icon, or null
     */
    public MainMenuExtension( String extensionID, String actionClass, String text, String iconPath ) {
        super( extensionID, actionClass, text, iconPath );
    }

    /** @return the group of the main menu, or null */
    public String getGroup() {
        return group;
    }

    /** @param group the group of the main menu, e.g. "GROUP_TEMPLATE" */
    public void setGroup( String group ) {
        this.group = group;
    }
}
