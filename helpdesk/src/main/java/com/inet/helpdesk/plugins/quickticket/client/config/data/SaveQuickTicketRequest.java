package com.inet.helpdesk.plugins.quickticket.client.config.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.quickticket.client.shared.data.QuickTicketDescription;
import com.inet.helpdesk.plugins.ticketlist.api.data.SavedAttachmentData;
import com.inet.http.upload.AttachmentDescription;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The request daat for every information that is needed to save the edited quick ticket
 */
@JsonData
public class SaveQuickTicketRequest {

    /**
     * The complete data of the quick ticket to save
     */
    private QuickTicketDescription desc;

    /**
     * All necessary information of the action values of the quick ticket
     */
    private ArrayList<QuickTicketActionDescription> actionValues;

    /**
     * The values fore the fields in the quick ticket
     */
    private HashMap<String, String> fieldValues;
    
    /**
     * The information about the new uploaded attachments of the quick ticket
     */
    private ArrayList<AttachmentDescription> attachments = new ArrayList<AttachmentDescription>();

    /**
     * The information about the existing attachments of the quick ticket
     */
    private ArrayList<SavedAttachmentData> existingAttachments = new ArrayList<SavedAttachmentData>();

    /**
     * The information about the new uploaded attachments of the quick ticket description
     */
    private ArrayList<AttachmentDescription> fieldAttachments = new ArrayList<AttachmentDescription>();

    /**
     * Is set true, when duplicate button is pressed
     * @noinspection unused
     */
    private boolean duplicate;

    /**
     * Gets the QuickTicketDescription of the quick ticket to save
     * @return QuickTicketDescription
     */
    public QuickTicketDescription getQuickTicketDescription() {
        // desc, actionValues and fieldValues stay null unless set or sent; only the three
        // attachment lists start empty.
        return desc;
    }

    /**
     * Sets the QuickTicketDescription of the quick ticket to save
     * @param desc - QuickTicketDescription
     */
    public void setQuickTicketDescription(QuickTicketDescription desc) {
        this.desc = desc;
    }

    /**
     * Sets all necessary information of the action values of the quick ticket.
     * @param actionValues - ArrayList of QuickTicketActionDescription
     */
    public void setActionValues(ArrayList<QuickTicketActionDescription> actionValues) {
        this.actionValues = actionValues;
    }

    /**
     * @param fieldValues the fieldValues to set
     */
    public void setFieldValues(HashMap<String, String> fieldValues) {
        this.fieldValues = fieldValues;
    }

    /**
     * @param attachments the attachments to set
     */
    public void setAttachments(ArrayList<AttachmentDescription> attachments) {
        // New uploads for the quick ticket itself, kept apart from fieldAttachments, which belong
        // to the description. Passing null replaces the empty default.
        this.attachments = attachments;
    }
    
    /**
     * @param fieldAttachments the fieldAttachments to set
     */
    public void setFieldAttachments(ArrayList<AttachmentDescription> fieldAttachments) {
        // New uploads for the description only; ticket uploads go through setAttachments.
        this.fieldAttachments = fieldAttachments;
    }

    /**
     * @return the actionValues
     */
    public ArrayList<QuickTicketActionDescription> getActionValues() {
        return actionValues;
    }

    /**
     * @return the fieldValues
     */
    public HashMap<String, String> getFieldValues() {
        return fieldValues;
    }

    public ArrayList<AttachmentDescription> getFieldAttachments() {
        return fieldAttachments;
    }

    /**
     * @return the existing attachments
     */
    public ArrayList<SavedAttachmentData> getExistingAttachments() {
        // Has no setter, so it is either the empty default or what deserialization filled in.
        return existingAttachments;
    }

    /**
     * @return the attachments
     */
    public ArrayList<AttachmentDescription> getAttachments() {
        return attachments;
    }

    /**
     * Set only by deserialization; true when the duplicate button was pressed, so the data is
     * saved as a copy.
     */
    public boolean isDuplicate() {
        return duplicate;
    }

}
