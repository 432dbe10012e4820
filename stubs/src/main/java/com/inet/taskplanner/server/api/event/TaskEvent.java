// Stand-in for the platform's task planner task event, written from the program's calls; not the maker's code.
package com.inet.taskplanner.server.api.event;

import com.inet.id.GUID;

/**
 * A change of a task.
 */
public class TaskEvent {

    /** The kinds of changes. */
    public enum TaskEventType {
        ADDED, MODIFIED, REMOVED, ACTIVATED, DEACTIVATED, EXECUTED
    }

    private final TaskEventType type;
    private final GUID taskID;

    /**
     * @param type the kind of change
     * @param taskID the task
     */
    public TaskEvent( TaskEventType type, GUID taskID ) {
        this.type = type;
        this.taskID = taskID;
    }

    /**
     * @return the kind of change
     */
    public TaskEventType getType() {
        return type;
    }

    /**
     * @return the task
     */
    public GUID getTaskID() {
        return taskID;
    }
}
