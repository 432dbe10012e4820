// Stand-in for the platform's desktop client toolbar extension, written from the program's calls; not the maker's code.
package com.inet.plugin.extensionpoint.abstracts;

/**
 * An action in a toolbar of the desktop client.
 */
public class ToolbarExtension extends ActionExtension {

    private static final long serialVersionUID = 1L;

    private final String      customId;

    private char              key;

    /**
     * @param extensionID the id of the extension
     * @param actionClass the name of the class of the action
     * @param customId the name of the button
     * @param text the text of the action
     * @param iconPath the path of the icon
     */
    public ToolbarExtension( String extensionID, String actionClass, String customId, String text, String iconPath ) {
        super( extensionID, actionClass, text, iconPath );
        this.customId = customId;
    }

    /** @return the name of the button */
    public String getCustomId() {
        return customId;
    }

    /** @param key the shortcut key of the button */
    public void setKey( char key ) {
        this.key = key;
    }

    /** @return the shortcut key that was set, else the first letter of the text, or 0 */
    public char getKey() {
        if( key != 0 ) {
            return key;
        }
        String text = getText();
        return text == null || text.isEmpty() ? 0 : Character.toUpperCase( text.charAt( 0 ) );
    }
}
