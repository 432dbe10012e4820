// Stand-in for the platform's desktop client action extension, written from the program's calls; not the maker's code.
package com.inet.plugin.extensionpoint.abstracts;

import java.util.Properties;

/**
 * An extension that adds an action to the desktop client.
 */
public class ActionExtension extends AbstractExtension implements IconExtension {

    private static final long serialVersionUID = 1L;

    private final String      actionClass;

    private final String      text;

    private final String      iconPath;

    private String            toolTipMessage;

    private String            actionCommand;

    private boolean           selectable;

    private Properties        actionProperties;

    /**
     * @param extensionID the id of the extension
     * @param actionClass the name of the class of the action
     * @param text the text of the action
     * @param iconPath the path of the icon
     */
    public ActionExtension( String extensionID, String actionClass, String text, String iconPath ) {
        super( extensionID );
        this.actionClass = actionClass;
        this.text = text;
        this.iconPath = iconPath;
    }

    /** @return the name of the class of the action */
    public String getActionClass() {
        return actionClass;
    }

    /** @return the text of the action */
    public String getText() {
        return text;
    }

    @Override
    public String getIconPath() {
        return iconPath;
    }

    /** @return the tooltip, or null */
    public String getToolTipMessage() {
        return toolTipMessage;
    }

    /** @param toolTip the tooltip */
    public void setToolTip( String toolTip ) {
        this.toolTipMessage = toolTip;
    }

    /** @return the action command, or null */
    public String getActionCommand() {
        return actionCommand;
    }

    /** @param actionCommand the action command */
    public void setActionCommand( String actionCommand ) {
        this.actionCommand = actionCommand;
    }

    /** @return whether the action can be toggled */
    public boolean isSelectable() {
        return selectable;
    }

    /** @param selectable whether the action can be toggled */
    public void setSelectable( boolean selectable ) {
        this.selectable = selectable;
    }

    /** @return more values of the action, or null */
    public Properties getActionProperties() {
        return actionProperties;
    }

    /** @param actionProperties more values of the action */
    public void setActionProperties( Properties actionProperties ) {
        this.actionProperties = actionProperties;
    }
}
