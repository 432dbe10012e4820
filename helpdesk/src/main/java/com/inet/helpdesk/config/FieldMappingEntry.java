package com.inet.helpdesk.config;

import com.inet.annotations.JsonData;

/**
 * Entry in a field mapping of the user import
 */
@JsonData
public class FieldMappingEntry {

    private String defininitionColumn;
    private String selectedColumn;

    /**
     * This constructor leaves both columns null and cannot be called from other classes.
     */
    private FieldMappingEntry() {
    }

    /**
     * Create new instance
     * 
     * @param definedColumn the database column
     * @param selectedColumn the column from the import
     */
    public FieldMappingEntry(String definedColumn, String selectedColumn) {
        // Values are stored as given without trimming or null checks. FieldMapping.createFieldList
        // trims before calling this.
        this.defininitionColumn = definedColumn;
        this.selectedColumn = selectedColumn;
    }

    /**
     * @return the column name from the database
     */
    public String getDefininitionColumn() {
        return defininitionColumn;
    }

    /**
     * @param definedColumn the column name from the database
     */
    public void setDefininitionColumn(String definedColumn) {
        this.defininitionColumn = definedColumn;
    }

    /**
     * @return  the column name from import
     */
    public String getSelectedColumn() {
        return selectedColumn;
    }

    /**
     * @param selectedColumn the column name from import
     */
    public void setSelectedColumn(String selectedColumn) {
        this.selectedColumn = selectedColumn;
    }

}
