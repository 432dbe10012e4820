package com.inet.helpdesk.core.model;

/**
 * This interface is the definition of the data about the itil
 * 
 *  
 */
public interface ItilData {

    /**
     * get the itil type
     * @return the itil type
     */
    public ItilType getItilType();

    /**
     * get the count of children tickets
     * @return the count of children tickets
     */
    public Integer getLinkCount();

    /**
     * get the accessible count of children tickets
     * @return the accessible count of children tickets
     */
    public int getAccessibleLinkCount();
}
