package com.inet.helpdesk.core.model;

import java.util.Date;

/**
 * The simple data of a ticket
 * 
 *  
 */
public interface TicketData {
    /**
     * Return the workflow id of this ticket
     * @return the workflow id
     */
    Integer getWorkFlowId();

    /**
     * Whether which the user or the company has responsibility.
     * @return engaged party
     */
    Boolean getSubOrders();

    /**
     * get the tickets subjects
     * @return subjects the subject
     */
    String getSubject();

    /**
     * get the tickets identifier
     * @return identifier the identifier
     */
    String getIdentifier();

    /**
     * get the tickets deadline
     * @return the deadline
     */
    Date getDeadline();

    /**
     * @return the inquiryText
     */
    String getInquiryText();

    /**
     * is this a inquiry html text
     * @return is html true or false
     */
    boolean isInquiryHtmlText();

    /**
     * get the customer field 1
     * @return the customer field 1
     */
    String getCustomizationField1();

    /**
     * get the customer field 2
     * @return the customer field 2
     */
    String getCustomizationField2();

    /**
     * get the customer field 3
     * @return the customer field 3
     */
    String getCustomizationField3();

    /**
     * get the customer field 4
     * @return the customer field 4
     */
    String getCustomizationField4();

    /**
     * get the target time
     * @return the target time
     */
    Number getTargetTime();

    /**
     * get the termin time
     * @return the termin time
     */
    Date getTerminTime();

    /**
     * get the reminder time
     * @return the reminder time
     */
    Date getReminderTime();


    /**
     * Get the category
     * @return the Category
     */
    public String getCategory();

}
