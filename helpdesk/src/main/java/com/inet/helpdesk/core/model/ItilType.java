package com.inet.helpdesk.core.model;

/**
 * This interface is the definition of the data about the itil
 * 
 *  
 */
public interface ItilType extends ModelObject {

    /**
     * get the id of the itil
     * @return the id
     */
    public int getItilId();

    /**
     * test if the type is a masterticket type
     * @return <code>true</code> if the type is a masterticket type
     */
    public boolean isMasterType();

    /**
     * test if the type is a protected type
     * @return <code>true</code> if the type is a protected type
     */
    public boolean isProtectedType();

    /**
     * indicator if the childs tickets will be closed by each other if all childs are in a final state
     * @return <code>true</code> if the childs tickets will be closed by each other if all childs are in a final state
     */
    public boolean closeOfSubTickets();
}
