package com.inet.helpdesk.plugin.extensionpoint;

import com.inet.plugin.extensionpoint.abstracts.AbstractExtension;

/**
 * Maps a database column that a plugin adds to a ticket to the custom id under which the client keeps its value.
 */
public class DatabaseCustomIdMappingExtension extends AbstractExtension {

    private static final long serialVersionUID = 1L;

    private final String      columnName;

    private final String      customId;

    /**
     * @param extensionID the id of the extension
     * @param columnName the name of the column
     * @param customId the custom id of its value
     */
    public DatabaseCustomIdMappingExtension( String extensionID, String columnName, String customId ) {
        super( extensionID );
        this.columnName = columnName;
        this.customId = customId;
    }

    /**
     * @param column the name of a column of a result, in any case
     * @return the custom id if the column is the one of this mapping, else null
     */
    public String getCustomId( String column ) {
        return columnName.equalsIgnoreCase( column ) ? customId : null;
    }
}
