// Stand-in for the platform's task planner task state, written from the program's calls; not the maker's code.
package com.inet.taskplanner.server.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.inet.id.GUID;
import com.inet.taskplanner.server.api.history.ExecutionHistory;
import com.inet.taskplanner.server.api.trigger.Trigger;

/**
 * The state of a task in the planner: its owner, its definition, the properties that its parts keep between
 * runs, and its last runs.
 */
public class TaskExecution implements Serializable {

    private final GUID taskID;
    private GUID ownerId;
    private TaskDefinition definition;
    private final HashMap<String, String> stateProperties = new HashMap<>();
    private final ExecutionHistory history = new ExecutionHistory();
    private long lastModified = System.currentTimeMillis();
    private transient List<Trigger> activeTriggers;
    private transient volatile boolean running;

    /**
     * @param taskID the id
     * @param ownerId the owner
     * @param definition the definition
     */
    TaskExecution( GUID taskID, GUID ownerId, TaskDefinition definition ) {
        this.taskID = taskID;
        this.ownerId = ownerId;
        this.definition = definition;
    }

    /**
     * @return the id of the task
     */
    public GUID getTaskID() {
        return taskID;
    }

    /**
     * @return the owner, whose rights the task runs with; null for a task of the system
     */
    public GUID getOwnerId() {
        return ownerId;
    }

    /**
     * @param ownerId the owner
     */
    void setOwnerId( GUID ownerId ) {
        this.ownerId = ownerId;
    }

    /**
     * @return the definition
     */
    public TaskDefinition getTaskDefinition() {
        return definition;
    }

    /**
     * @param definition the new definition
     */
    void setTaskDefinition( TaskDefinition definition ) {
        this.definition = definition;
        this.lastModified = System.currentTimeMillis();
    }

    /**
     * @return the properties that the parts of the task keep between runs; modifiable and stored with the task
     */
    public Map<String, String> getStateProperties() {
        return stateProperties;
    }

    /**
     * @return the time of the last change of the definition in milliseconds
     */
    public long getLastModified() {
        return lastModified;
    }

    /**
     * @return the last runs
     */
    public ExecutionHistory getExecutionHistory() {
        return history;
    }

    void setRunning( boolean running ) {
        this.running = running;
    }

    List<Trigger> getActiveTriggers() {
        if( activeTriggers == null ) {
            activeTriggers = new ArrayList<>();
        }
        return activeTriggers;
    }

    boolean isActive() {
        return activeTriggers != null;
    }

    void setInactive() {
        activeTriggers = null;
    }
}
