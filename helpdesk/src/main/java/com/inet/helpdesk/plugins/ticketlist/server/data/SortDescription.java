package com.inet.helpdesk.plugins.ticketlist.server.data;

/**
 * The position of a ticket view in the sorted view list: the id of the view and whether it is visible.
 */
public class SortDescription {

    private String  id;
    private boolean visible;

    /** For the JSON reader. */
    private SortDescription() {
    }

    /**
     * Creates the description.
     * @param id the id of the view
     * @param visible whether the view is visible
     */
    public SortDescription( String id, boolean visible ) {
        this.id = id;
        this.visible = visible;
    }

    /**
     * @return the id of the view
     */
    public String getId() {
        return id;
    }

    /**
     * @param id the new id of the view
     */
    public void setId( String id ) {
        this.id = id;
    }

    /**
     * @return whether the view is visible
     */
    public boolean isVisible() {
        return visible;
    }
}
