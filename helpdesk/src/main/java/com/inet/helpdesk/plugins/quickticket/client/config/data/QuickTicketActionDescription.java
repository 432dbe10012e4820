package com.inet.helpdesk.plugins.quickticket.client.config.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.ticketlist.api.data.ActionDescription;
import com.inet.helpdesk.plugins.ticketlist.api.data.EditDuration;
import com.inet.helpdesk.plugins.ticketlist.api.data.SavedAttachmentData;
import com.inet.http.upload.AttachmentDescription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Represents an action in the quick ticket with the user definied values
 */
@JsonData
public class QuickTicketActionDescription {

    /**
     * the action description
     */
    private ActionDescription action;

    /**
     * Write-only in this class; there is no getter.
     */
    private boolean actionDeleted;

    /**
     * the value fore the quick ticket action
     */
    private HashMap<String, String> values;

    /**
     * List of renderer to use for editor of the values
     */
    private List<String> renderers;

    /**
     * List of defined fileuploads
     */
    private List<AttachmentDescription> fileUploads = new ArrayList<>();

    /**
     * List of saved attachments
     */
    private List<SavedAttachmentData> existingAttachments = new ArrayList<SavedAttachmentData>();

    /**
     * Duration only applies when supportsEditDuration is true; the two are set independently.
     */
    private boolean supportsEditDuration;
    private EditDuration duration;

    /**
     * Gets the action description
     * @return ActionDescription
     */
    public ActionDescription getActionDescription() {
        return action;
    }

    /**
     * set the action description
     * @param action - ActionDescription
     */
    public void setActionDescription(ActionDescription action) {
        this.action = action;
    }

    public void setActionDeleted(boolean actionDeleted) {
        this.actionDeleted = actionDeleted;
    }

    /**
     * Gets the values for the action
     * @return HashMap
     */
    public HashMap<String, String> getActionValues() {
        // Null until setActionValues is called; unlike the attachment lists it has no empty
        // default.
        return values;
    }

    /**
     * Sets the values for the action
     * @param values - HashMap
     */
    public void setActionValues(HashMap<String, String> values) {
        this.values = values;
    }

    /**
     * Sets the list of renderer to use for the editor
     * @param renderers - List of renderer ids
     */
    public void setActionRenderers(List<String> renderers) {
        this.renderers = renderers;
    }

    /**
     * Gets the list of defined fileuploads
     * @return List of AttachmentDescription
     */
    public List<AttachmentDescription> getAttachments() {
        return fileUploads;
    }

    /**
     * Sets the list of defined fileuploads
     * @param attachments - List of AttachmentDescription
     */
    public void setAttachments(List<AttachmentDescription> attachments) {
        // Replaces the whole list. Passing null makes getAttachments return null instead of the
        // default empty list.
        this.fileUploads = attachments;
    }

    /**
     * Sets if the action supports the edit duration.
     * @param supportsEditDuration - true if the duration can be edited, otherwise false
     */
    public void setSupportsEditDuration(boolean supportsEditDuration) {
        this.supportsEditDuration = supportsEditDuration;
    }

    /**
     * Set the edit duration of the action.
     * @param duration - the duration
     */
    public void setEditDuration(EditDuration duration) {
        this.duration = duration;
    }

    /**
     * Gets the edit duration.
     * @return the duration
     */
    public EditDuration getEditDuration() {
        return duration;
    }

    /**
     * Also replaces the default empty list; null passes through unchanged.
     */
    public void setExistingAttachments(List<SavedAttachmentData> existingAttachments) {
        this.existingAttachments = existingAttachments;
    }

    public List<SavedAttachmentData> getExistingAttachments() {
        return existingAttachments;
    }
}
