package com.inet.helpdesk.plugins.forms.client.data.execution;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.ticketlist.api.data.EditDuration;
import com.inet.http.upload.AttachmentDescription;

import java.util.List;
import java.util.Map;

/**
 * The data, submitted when an end user submits a form.
 */
@JsonData
public class FormExecutionData {

    private String formId;

    /**
     * An int, so it is 0 until set; an unset index cannot be told apart from an explicit 0.
     */
    private int submittingSectionIndex;

    /**
     * Stays null unless set. The getter returns this same map instance, not a copy.
     */
    private Map<String, String> formData;

    private List<AttachmentDescription> attachments;

    private EditDuration duration;

    /**
     * There is no setter, so this is false unless the JSON mapping fills it.
     */
    private boolean fromTicketList;

    /**
     * Get the data of the end-user inquiry.
     *
     * @return Map of key and value.
     */
    public Map<String, String> getFormData() {
        return formData;
    }

    /**
     * @return the form id that was used to create the inquiry
     */
    public String getFormId() {
        return formId;
    }

    /**
     * The temporary attachments that have been sent with the form.
     *
     * @return the attachments
     */
    public List<AttachmentDescription> getAttachments() {
        return attachments;
    }

    /**
     * Set the id of the form.
     *
     * @param formId The id of the form.
     */
    public void setFormId(String formId) {
        this.formId = formId;
    }

    /**
     * Set the data of the end-user inquiry.
     *
     * @param formData the map with all values of the inquiry
     */
    public void setFormData(Map<String, String> formData) {
        this.formData = formData;
    }

    /**
     * Get the index of the section that is submitted.
     *
     * @return the index of the section
     */
    public int getSubmittingSectionIndex() {
        return submittingSectionIndex;
    }

    /**
     * Set the index of the section that is submitted.
     *
     * @param submittingSectionIndex the index of the section
     * @see #getSubmittingSectionIndex()
     */
    public void setSubmittingSectionIndex(int submittingSectionIndex) {
        this.submittingSectionIndex = submittingSectionIndex;
    }

    /**
     * The duration of the measured edit time that was done in the ui.
     *
     * @return the measured duration
     */
    public EditDuration getDuration() {
        return duration;
    }

    /**
     * Set the duration.
     *
     * @param duration the duration
     */
    public void setDuration(EditDuration duration) {
        this.duration = duration;
    }

    /**
     * Check if this is executed from the ticketlist.
     *
     * @return true if the execution was started from the ticket list
     */
    public boolean isFromTicketList() {
        return fromTicketList;
    }
}
