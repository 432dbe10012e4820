package com.inet.helpdesk.plugin.extensionpoint;

import java.util.Properties;

import com.inet.plugin.extensionpoint.abstracts.ToolbarExtension;

/**
 * A button that a plugin adds to the toolbar of the ticket processing dialog.
 */
public class TicketProcessingToolbarExtension extends ToolbarExtension {

    private static final long serialVersionUID = 1L;

    /**
     * @param extensionID the id of the extension
     * @param actionClass the name of the class of the action, or null
     * @param customId the name of the button
     * @param text the text of the action
     * @param iconPath the path of the icon
     */
    public TicketProcessingToolbarExtension( String extensionID, String actionClass, String customId, String text, String iconPath ) {
        super( extensionID, actionClass, customId, text, iconPath );
    }

    /**
     * Lets the button drop down the actions of the given provider.
     * @param actionListProviderClass the name of a class that implements {@link com.inet.helpdesk.plugin.ActionListProvider}
     */
    public void setActionListProviderClass( String actionListProviderClass ) {
        Properties properties = getActionProperties();
        if( properties == null ) {
            properties = new Properties();
            setActionProperties( properties );
        }
        properties.setProperty( "actionListProviderClass", actionListProviderClass );
    }
}
