package com.inet.helpdesk.plugin.extensionpoint;

import com.inet.plugin.extensionpoint.abstracts.ActionExtension;

/**
 * An action that a plugin adds to the tool pop-up of the ticket list.
 */
public class TicketListToolPopUpExtension extends ActionExtension {

    private static final long serialVersionUID = 1L;

    /**
     * @param extensionID the id of the extension
     * @param actionClass the name of the class of the action
     * @param text the text of the action
     * @param iconPath the path of the icon, or null
     */
    public TicketListToolPopUpExtension( String extensionID, String actionClass, String text, String iconPath ) {
        super( extensionID, actionClass, text, iconPath );
    }
}
