package com.inet.helpdesk.core.model;

import java.util.Date;

/**
 * Read-only view of a ticket's data. The boxed types Integer, Boolean and Number can hold null
 * where a primitive could not, so check them before unboxing. getTargetTime counts minutes.
 */
public interface TicketData
{
    /**
     * Get the Work-Flow ID
     * @return the id
     */
    public Integer getWorkFlowId();

    /**
     * Check if sub-life cycle is supported
     * @return true if is supported
     */
    public Boolean getSubOrders();

    /**
     * Gets the subject
     * @return the subject
     */
    public String getSubject();

    /**
     * Gets the identifier
     * @return the identifier
     */
    public String getIdentifier();

    /**
     * Get the category
     * @return the Category
     */
    public String getCategory();

    /**
     * Gets the deadline
     * @return the deadline
     */
    public Date getDeadline();

    /**
     * Gets the life cycle text
     * @return the Life Cycle text
     */
    public String getInquiryText();

    /**
     * Check if the life cycle is in HTML mode or in text mode
     * @return the Mode, true for HTML and false for text
     */
    public boolean isInquiryHtmlText();

    /**
     * Get the customization field 1
     * @return the first field
     */
    public String getCustomizationField1();

    /**
     * Get the customization field 2
     * @return the second field
     */
    public String getCustomizationField2();

    /**
     * Get the customization field 3
     * @return the thrid field
     */
    public String getCustomizationField3();

    /**
     * Get the customization field 4
     * @return the fourth field
     */
    public String getCustomizationField4();

    /**
     * Gets the desired processing time
     * @return the desired processing time in minutes
     */
    public Number getTargetTime();


}
