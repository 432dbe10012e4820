// Stand-in for the platform's task planner trigger, written from the program's calls; not the maker's code.
package com.inet.taskplanner.server.api.trigger;

import java.util.HashMap;
import java.util.Map;

import com.inet.id.GUID;

/**
 * A trigger starts its task: it is activated with an action and calls it when it fires.
 */
public interface Trigger {

    /**
     * What a trigger calls when it fires: runs the task.
     */
    interface TriggerAction {

        /**
         * Runs the task with the values that the trigger gives for the placeholders.
         * @param properties the placeholder values
         */
        void execute( Map<String, String> properties );

        /**
         * Runs the task without placeholder values.
         */
        default void run() {
            execute( new HashMap<>() );
        }
    }

    /**
     * Activates the trigger.
     * @param action the action to call when it fires
     */
    default void activate( TriggerAction action ) {
        // a trigger that needs the task overrides the other form
    }

    /**
     * Activates the trigger.
     * @param taskID the id of the task
     * @param action the action to call when it fires
     */
    default void activate( GUID taskID, TriggerAction action ) {
        activate( action );
    }

    /**
     * Deactivates the trigger; it must no longer call its action.
     */
    void deactivate();
}
