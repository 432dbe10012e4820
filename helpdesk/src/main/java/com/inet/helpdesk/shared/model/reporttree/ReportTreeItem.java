package com.inet.helpdesk.shared.model.reporttree;

import com.inet.annotations.JsonData;

/**
 * An entry of the report tree: a folder or a report, with its title and its description.
 */
@JsonData
public abstract class ReportTreeItem {

    private String title;

    private String description;

    /**
     * For the JSON reader.
     */
    protected ReportTreeItem() {
    }

    /**
     * @param title the title that the tree shows
     * @param description the description, or null
     */
    protected ReportTreeItem( String title, String description ) {
        this.title = title;
        this.description = description;
    }

    /**
     * @return the title that the tree shows
     */
    public String getTitle() {
        return title;
    }

    /**
     * @param title the title that the tree shows
     */
    public void setTitle( String title ) {
        this.title = title;
    }

    /**
     * @return the description, or null
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description the description
     */
    public void setDescription( String description ) {
        this.description = description;
    }

    /**
     * @return the title, as the tree shows it
     */
    @Override
    public String toString() {
        return title;
    }
}
