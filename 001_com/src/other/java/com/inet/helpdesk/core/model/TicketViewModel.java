package com.inet.helpdesk.core.model;

import com.inet.helpdesk.shared.model.Status;

import java.awt.Window;
import java.util.Map;

/**
 * General representation of Helpdesk specific Data
 * 
 *  
 */
public interface TicketViewModel {

    /**
     * Gets the ticket number
     * @return the ticketId
     */
    public Integer getTicketId();

    /**
     * Get the ticket data object. The object contains all basic informations of the ticket like, Subject, Identifier, Inquiry Text, Deadline 
     * @return the ticket data object
     */
    public TicketData getData();

    /**
     * get the status of the ticket
     * @return the status of the ticket
     */
    public Status getStatus();

    /**
     * get the resource of the ticket
     * @return the resource of the ticket
     */
    public Resource getResource();

    /**
     * get the priority of the ticket
     * @return the priority of the ticket
     */
    public Priority getPriority();

    /**
     * get the classification of the ticket
     * @return the classification of the ticket
     */
    public Classification getClassification();

    /**
     * get the owner of the ticket
     * @return the owner of the ticket
     */
    public User getTicketOwner();

    /**
     * get the category of the ticket
     * @return the category of the ticket
     */
    public CategoryModel getCategory();

    /**
     * Get the itil object. The object contains all basic data which is required for the types and linked tickets 
     * @return the linked tickets object
     */
    public ItilData getItilData();

    /**
     * set the editable of the field with the given name
     * @param name the name of the field
     * @param editable the editable parameter
     */
    public void setEditable( String name, boolean editable );

    /**
     * get the editable fields of the current ticket for the current user of helpdesk.
     * @return a Map for all fields of the current ticket with the editability
     */
    public Map<String, Boolean> getFieldEditabilityInfo();

    /**
     * set the the button in the toolbar as enabled
     * @param name the name of the button
     * @param enabled the enabled parameter
     */
    public void setToolbarButtonEnabled( String name, boolean enabled );

    /**
     * return if one field of the ticket was changed by the user
     * @param name name of the field
     * @return a boolean if the field was changed
     */
    public boolean isChanged( String name );

    /**
     * restore the old value from the field
     * @param name the name of the field
     */
    public void resetToOriginalValue( String name );

    /**
     * get the original value of the field
     * @param name the name of the field
     * @return the object of the original value
     */
    public Object getOriginalValue( String name );

    /**
     * get the current object of the field
     * @param name the current name of the field
     * @return the current object
     */
    public Object getCurrentValue( String name );

    /**
     * set the value for a specific field in the current ticket
     * @param name the name of the field 
     * @param object the Object of the field
     */
    public void setCurrentValue( String name, Object object );

    /**
     * get the access state for this ticket
     * @return the ticket access state
     */
    public TicketAccessState getTicketAccessState();

    /**
     * get all buttons and the current status of the toolbar for the current user
     * 
     * @return a Map for all Buttons with the current enabled state
     */
    Map<String, Boolean> getToolbarButtonEnabledInfos();

    /**
     * Set the display state of a field component.
     * 
     * @param fieldName the name of the field (not the name of the component!)
     * @param state indicates if the component should be displayed
     */
    public void setFieldComponentState( String fieldName, int state );

    /**
     * reset the action box and set the combobox status in the default state
     */
    public void resetActionBox();

    /**
     * Will return the Window, in which all the ticket code will be displayed.
     * 
     * @return a Window object
     */
    public Window getParentWindow();

    /**
     * If <code>true</code> the ticket is a duplicate, e.g. copied ticket. This results in a hidden ticket id.
     *
     * @return <code>true</code> if the ticket is a copy, otherwise <code>false</code>.
     */
    boolean isDuplicate();
}
