// Stand-in for the platform's drive context menu extension, written from the program's calls; not the maker's code.
package com.inet.drive.webgui.pluginapi;

/**
 * A context menu entry with a name, a label key and a position.
 */
public abstract class AbstractContextMenuExtension implements ContextMenuExtension {

    private final String extensionName;
    private final String labelKey;
    private final int priority;

    /**
     * @param extensionName the name
     * @param labelKey the message key of the label
     * @param priority the position in the menu
     */
    protected AbstractContextMenuExtension( String extensionName, String labelKey, int priority ) {
        this.extensionName = extensionName;
        this.labelKey = labelKey;
        this.priority = priority;
    }

    @Override
    public String getExtensionName() {
        return extensionName;
    }

    /**
     * @return the position in the menu
     */
    public int getPriority() {
        return priority;
    }
}
