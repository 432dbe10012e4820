/*
 * Bundles what the client needs to edit one quick ticket. That is its description, the folder list
 * for the folder selector, the actions with their descriptions and stored values, field
 * descriptions, values and defaults, existing attachments, and task planner data. Every field is
 * written only through a setter. The description, the folders, both action lists and the three
 * field maps have getters. The attachments and the task planner fields have none.
 */
package com.inet.helpdesk.plugins.quickticket.client.config.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.quickticket.client.shared.data.QuickTicketDescription;
import com.inet.helpdesk.plugins.quickticket.taskplanner.TaskOverview;
import com.inet.helpdesk.plugins.ticketlist.api.data.SavedAttachmentData;
import com.inet.helpdesk.plugins.ticketlist.api.editing.FieldEditDescription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Response data for all information that is needed to edit a quick ticket
 */
@JsonData
public class CreateOrEditQuickTicketResponse {

    /**
     * The description of the quick ticket
     */
    private QuickTicketDescription desc;

    /**
     * List of quick ticket folders in the server side folder structure
     */
    private ArrayList<FolderEntry> folders;

    /**
     * Both action lists hold the same element type. One is filled with descriptions, the other
     * with the stored values.
     */
    private List<QuickTicketActionDescription> actionDescriptions;
    private List<QuickTicketActionDescription> actionValues;
    /**
     * The three field maps all use String keys. They hold edit descriptions, current values and
     * default values respectively.
     */
    private HashMap<String, FieldEditDescription> fieldDescriptions;
    private HashMap<String, String> fieldValues;
    private HashMap<String, String> fieldDefaultValues;
    private List<SavedAttachmentData> existingAttachments;

    /**
     * taskPlannerAvailable and createNewTaskPossible are separate flags, and each has its own
     * setter.
     */
    private boolean taskPlannerAvailable;
    private boolean createNewTaskPossible;
    private List<TaskOverview> referencingTasks;

    /**
     * @param folders the folders to set
     */
    public void setFolders(ArrayList<FolderEntry> folders) {
        this.folders = folders;
    }

    /**
     * @param desc the desc to set
     */
    public void setDesc(QuickTicketDescription desc) {
        this.desc = desc;
    }

    public void setActionDescriptions(List<QuickTicketActionDescription> actionDescriptions) {
        this.actionDescriptions = actionDescriptions;
    }

    public void setActionValues(List<QuickTicketActionDescription> actionValues) {
        this.actionValues = actionValues;
    }

    public void setFieldDescriptions(HashMap<String, FieldEditDescription> fieldDescriptions) {
        this.fieldDescriptions = fieldDescriptions;
    }

    public void setFieldValues(HashMap<String, String> fieldValues) {
        this.fieldValues = fieldValues;
    }

    public void setFieldDefaultValues(HashMap<String, String> fieldDefaultValues) {
        this.fieldDefaultValues = fieldDefaultValues;
    }

    /**
     * This setter writes existingAttachments, since the class has no field called
     * fieldAttachments.
     */
    public void setFieldAttachments(List<SavedAttachmentData> existingAttachments) {
        this.existingAttachments = existingAttachments;
    }

    public QuickTicketDescription getDesc() {
        return desc;
    }

    /**
     * @return the folders
     */
    public ArrayList<FolderEntry> getFolders() {
        return folders;
    }

    /**
     * @return the actionDescriptions
     */
    public List<QuickTicketActionDescription> getActionDescriptions() {
        return actionDescriptions;
    }

    /**
     * @return the actionValues
     */
    public List<QuickTicketActionDescription> getActionValues() {
        return actionValues;
    }

    /**
     * @return the fieldDescriptions
     */
    public HashMap<String, FieldEditDescription> getFieldDescriptions() {
        return fieldDescriptions;
    }

    /**
     * @return the fieldValues
     */
    public HashMap<String, String> getFieldValues() {
        return fieldValues;
    }

    /**
     * @return the fieldDefaultValues
     */
    public HashMap<String, String> getFieldDefaultValues() {
        return fieldDefaultValues;
    }

    public void setTaskPlannerAvailable(boolean taskPlannerAvailable) {
        this.taskPlannerAvailable = taskPlannerAvailable;
    }

    public void setReferencingTasks(List<TaskOverview> referencingTasks) {
        this.referencingTasks = referencingTasks;
    }

    /**
     * The setter name uses the plural "Tasks" but writes the singular field createNewTaskPossible.
     */
    public void setCreateNewTasksPossible(boolean createNewTaskPossible) {
        this.createNewTaskPossible = createNewTaskPossible;
    }
}
