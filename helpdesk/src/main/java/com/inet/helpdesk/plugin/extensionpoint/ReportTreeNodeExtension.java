package com.inet.helpdesk.plugin.extensionpoint;

import com.inet.plugin.extensionpoint.abstracts.IconExtension;
import com.inet.plugin.extensionpoint.abstracts.TreeNodeExtension;

/**
 * A node of the report tree whose children a plugin delivers through an RPC command.
 */
public class ReportTreeNodeExtension extends TreeNodeExtension implements IconExtension {

    private static final long serialVersionUID = 1L;

    private final String      iconPath;

    /**
     * @param extensionID the id of the extension
     * @param rpcCommand the command that reads the children
     * @param text the text of the node
     * @param description the description of the node
     * @param iconPath the path of the icon of the node
     */
    public ReportTreeNodeExtension( String extensionID, String rpcCommand, String text, String description, String iconPath ) {
        super( extensionID, rpcCommand, text, description, null );
        this.iconPath = iconPath;
    }

    @Override
    public String getIconPath() {
        return iconPath;
    }
}
