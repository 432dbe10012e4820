package com.inet.helpdesk.plugin.extensionpoint;

import com.inet.plugin.extensionpoint.abstracts.ToolbarExtension;

/**
 * A button that a plugin adds to the toolbar of the reports dialog.
 */
public class ReportsToolbarExtension extends ToolbarExtension {

    private static final long serialVersionUID = 1L;

    /**
     * @param extensionID the id of the extension
     * @param actionClass the name of the class of the action, or null
     * @param customId the name of the button
     * @param text the text of the action
     * @param iconPath the path of the icon
     */
    public ReportsToolbarExtension( String extensionID, String actionClass, String customId, String text, String iconPath ) {
        super( extensionID, actionClass, customId, text, iconPath );
    }
}
