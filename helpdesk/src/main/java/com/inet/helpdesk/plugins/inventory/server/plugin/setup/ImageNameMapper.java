package com.inet.helpdesk.plugins.inventory.server.plugin.setup;

/**
 * Maps the name of an asset type icon of older versions to the prefix of the icon that replaces it.
 */
public class ImageNameMapper {

    private String oldName;
    private String newName;

    /**
     * Creates the mapping.
     * @param oldName the file name of the old icon
     * @param newName the name prefix of the new icon
     */
    public ImageNameMapper( String oldName, String newName ) {
        this.oldName = oldName;
        this.newName = newName;
    }

    /**
     * @return the file name of the old icon
     */
    public String getOldName() {
        return oldName;
    }

    /**
     * @return the name prefix of the new icon
     */
    public String getNewName() {
        return newName;
    }
}
