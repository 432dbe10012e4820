// Stand-in for the platform's task planner task event listener, written from the program's calls; not the maker's code.
package com.inet.taskplanner.server.api.event;

/**
 * Listens to the changes of tasks.
 */
public interface TaskEventListener {

    /**
     * @param event the change
     */
    void notify( TaskEvent event );
}
