package com.inet.helpdesk.core.ai;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents an executor that can be canceled.
 */
public interface CancelableExecutor
{
    /**
     * Shared by all threads and keyed by client id. A second put for the same id replaces the
     * earlier executor, so only the most recent one can then be canceled.
     */
    Map<String, CancelableExecutor> EXECUTERS = Collections.synchronizedMap( new HashMap<>() );

    /**
     * Cancel the current execution.
     */
    void cancelExecution();

    /**
     * Add an executer for a client id.
     * 
     * @param clientId the client id
     * @param executer the executer
     */
    static void addExecuter( String clientId, CancelableExecutor executer )
    {
        EXECUTERS.put( clientId, executer );
    }

    /**
     * Remove an executer for a client id.
     * 
     * @param clientId the client id
     */
    static void removeExecuter( String clientId )
    {
        // Removes by id alone, whichever executor is currently registered under it.
        EXECUTERS.remove( clientId );
    }

    /**
     * Get the executer for a client id.
     * 
     * @param clientId the client id
     * @return the executer
     */
    static CancelableExecutor getExecuter( String clientId )
    {
        return EXECUTERS.get( clientId );
    }

}
