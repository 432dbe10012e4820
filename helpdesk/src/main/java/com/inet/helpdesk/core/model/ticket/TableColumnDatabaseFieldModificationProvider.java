package com.inet.helpdesk.core.model.ticket;

/**
 * Gives the text to show for the values of a database column that a plugin stores in its own form (e.g. JSON);
 * registered at the server plugin manager.
 */
public interface TableColumnDatabaseFieldModificationProvider
{
    /**
     * @param tableName the table
     * @param columnName the column
     * @return whether this provider gives the texts of the column
     */
    boolean providesFor( String tableName, String columnName );

    /**
     * @param value the stored value
     * @return the text to show
     */
    String getDisplayStringFor( Object value );

    /**
     * @param value the stored value
     * @param format the format of the text
     * @return the text to show
     */
    String getDisplayStringFor( Object value, String format );
}
