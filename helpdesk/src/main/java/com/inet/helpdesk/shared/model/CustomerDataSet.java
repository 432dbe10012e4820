package com.inet.helpdesk.shared.model;

import java.io.Serializable;

/**
 * A customer (location) as the desktop client reads and writes it (table tblGebaeude).
 */
public class CustomerDataSet implements Serializable {

    private static final long serialVersionUID = 1L;

    private int gebId;

    private String name;

    private String comment;

    private String address;

    private String values;

    private boolean deleted;

    private int slaPriority;

    /**
     * @return the id of the customer
     */
    public int getGebId() {
        return gebId;
    }

    /**
     * @param gebId the id of the customer
     */
    public void setGebId( int gebId ) {
        this.gebId = gebId;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name
     */
    public void setName( String name ) {
        this.name = name;
    }

    /**
     * @return the comment
     */
    public String getComment() {
        return comment;
    }

    /**
     * @param comment the comment
     */
    public void setComment( String comment ) {
        this.comment = comment;
    }

    /**
     * @return the address
     */
    public String getAddress() {
        return address;
    }

    /**
     * @param address the address
     */
    public void setAddress( String address ) {
        this.address = address;
    }

    /**
     * @return the values of the custom fields
     */
    public String getValues() {
        return values;
    }

    /**
     * @param values the values of the custom fields
     */
    public void setValues( String values ) {
        this.values = values;
    }

    /**
     * @return whether the customer is deleted
     */
    public boolean isDeleted() {
        return deleted;
    }

    /**
     * @param deleted whether the customer is deleted
     */
    public void setDeleted( boolean deleted ) {
        this.deleted = deleted;
    }

    /**
     * @return the id of the SLA priority
     */
    public int getSlaPriority() {
        return slaPriority;
    }

    /**
     * @param slaPriority the id of the SLA priority
     */
    public void setSlaPriority( int slaPriority ) {
        this.slaPriority = slaPriority;
    }
}
