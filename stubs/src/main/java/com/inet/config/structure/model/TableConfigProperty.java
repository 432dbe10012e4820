// Stand-in for the platform's configuration UI model (a table), written from the program's calls; not the maker's code.
package com.inet.config.structure.model;

import java.util.List;

/**
 * A table property: rows of values in columns.
 */
public class TableConfigProperty extends ConfigProperty {

    private final ConfigProperty[] columns;

    private final int[]            columnWidths;

    private final ConfigAction[]   actions;

    private boolean                sortable;

    private String                 emptyLabel;

    /**
     * @param sortId the position
     * @param key the key
     * @param type the type of the input
     * @param displayName the label
     * @param description the description
     * @param rows the rows
     * @param columns the columns
     * @param columnWidths the widths of the columns in percent
     * @param actions the actions
     * @param placeholder the placeholder
     */
    public TableConfigProperty( int sortId, String key, String type, String displayName, String description, List<?> rows, ConfigProperty[] columns,
                                int[] columnWidths, ConfigAction[] actions, String placeholder ) {
        super( sortId, key, type, displayName, rows, description, placeholder );
        this.columns = columns;
        this.columnWidths = columnWidths;
        this.actions = actions;
    }

    /** @return the columns */
    public ConfigProperty[] getColumns() {
        return columns;
    }

    /** @return the actions */
    public ConfigAction[] getActions() {
        return actions;
    }

    /** @param sortable whether the rows can be moved */
    public void setSortable( boolean sortable ) {
        this.sortable = sortable;
    }

    /** @param emptyLabel the text while the table is empty */
    public void setEmptyLabel( String emptyLabel ) {
        this.emptyLabel = emptyLabel;
    }
}
