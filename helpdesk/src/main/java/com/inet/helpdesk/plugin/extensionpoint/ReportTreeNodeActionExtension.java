package com.inet.helpdesk.plugin.extensionpoint;

import java.util.Properties;

import com.inet.plugin.extensionpoint.abstracts.ActionExtension;

/**
 * An action on the nodes that a {@link ReportTreeNodeExtension} of the same id adds to the report tree.
 */
public class ReportTreeNodeActionExtension extends ActionExtension {

    private static final long serialVersionUID = 1L;

    /**
     * @param extensionID the id of the tree node extension
     * @param actionClass the name of the class of the action
     * @param text the text of the action
     * @param iconPath the path of the icon, or null
     */
    public ReportTreeNodeActionExtension( String extensionID, String actionClass, String text, String iconPath ) {
        super( extensionID, actionClass, text, iconPath );
    }

    /**
     * Binds the action to the node types it applies to.
     * @param keyNodeBinding the node types, separated by comma or semicolon, e.g. "leaf" or "root"
     */
    public void setKeyNodeBinding( String keyNodeBinding ) {
        Properties properties = getActionProperties();
        if( properties == null ) {
            properties = new Properties();
            setActionProperties( properties );
        }
        properties.setProperty( "keyNodeBinding", keyNodeBinding );
    }
}
