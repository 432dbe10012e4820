package com.inet.helpdesk.core.model.ticket;

import java.util.List;

/**
 * Changes the fields of the form for a new inquiry in the HTML client; registered at the server plugin manager.
 */
public interface HtmlClientFormFieldsProvider
{
    /**
     * @param data the fields of the form, each as its values; to change
     */
    void customizeFormFieldsForNewInquiry( List<String[]> data );
}
