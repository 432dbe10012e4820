// Stand-in for the platform's task planner execution context, written from the program's calls; not the maker's code.
package com.inet.taskplanner.server.api;

/**
 * Tells the code that runs inside a task about the run.
 */
public class TaskExecutionContext {

    private static final ThreadLocal<Boolean> MANUAL = new ThreadLocal<>();

    private TaskExecutionContext() {
    }

    /**
     * @return true if the task that runs in this thread was started by a user
     */
    public static boolean isCurrentExecutionManual() {
        return Boolean.TRUE.equals( MANUAL.get() );
    }

    /**
     * @param manual whether the run in this thread was started by a user, null when the run ends
     */
    static void setCurrentExecutionManual( Boolean manual ) {
        if( manual == null ) {
            MANUAL.remove();
        } else {
            MANUAL.set( manual );
        }
    }
}
