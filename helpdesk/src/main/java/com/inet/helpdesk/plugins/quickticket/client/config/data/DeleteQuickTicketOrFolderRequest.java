package com.inet.helpdesk.plugins.quickticket.client.config.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

@JsonData
public class DeleteQuickTicketOrFolderRequest {

    /**
     * Delete any related tasks immediately.
     */
    public static final int DELETE_MODE_REMOVE_COMPLETE_TASKS = 1;

    /**
     * Remove the references from the task to the QT config immediately.
     */
    public static final int DELETE_MODE_REMOVE_QT_REFS = 2;

    /**
     * Leave the task untouched.
     */
    public static final int DELETE_MODE_KEEP_TASKS_UNCHANGED = 3;

    private GUID id;
    /**
     * True when id names a folder instead of a single quick ticket.
     */
    private boolean folder;

    /**
     * Legacy flag, only evaluated by {@link #getDeleteTaskMode()} if no deleteTaskMode was sent
     */
    private boolean deleteTasks;

    /**
     * An Integer, not an int, so a missing mode can be told apart from a sent value.
     */
    private Integer deleteTaskMode;

    public GUID getId() {
        return id;
    }

    public boolean isFolder() {
        return folder;
    }

    /**
     * Use {@link #getDeleteTaskMode()} instead
     * @return true, if the related task should be deleted immediately, false otherwise
     */
    public boolean isDeleteTasks() {
        return deleteTasks;
    }

    /**
     * Returns the mode for handling the related tasks
     * @return {@value DELETE_MODE_REMOVE_COMPLETE_TASKS}, {@value DELETE_MODE_REMOVE_QT_REFS},
     *  or {@value DELETE_MODE_KEEP_TASKS_UNCHANGED} <br>
     *  If no mode is set, the value of deleteTasks is used:
     *  <ul>
     *      <li>if deleteTasks, returns {@value DELETE_MODE_REMOVE_COMPLETE_TASKS}</li>
     *      <li>otherwise returns {@value DELETE_MODE_KEEP_TASKS_UNCHANGED}</li>
     *  </ul>
     */
    public int getDeleteTaskMode() {
        // Example: no mode and deleteTasks true gives 1; no mode and deleteTasks false gives 3. A
        // mode that was sent is returned unchanged and is not checked against the three constants.
        if(deleteTaskMode == null) {
            return deleteTasks ? DELETE_MODE_REMOVE_COMPLETE_TASKS : DELETE_MODE_KEEP_TASKS_UNCHANGED;
        }
        return deleteTaskMode;
    }
}
