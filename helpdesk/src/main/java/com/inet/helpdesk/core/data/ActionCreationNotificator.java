package com.inet.helpdesk.core.data;

import java.util.function.IntConsumer;

/**
 * Tells its listeners about each newly created action; registered at the server plugin manager.
 */
public interface ActionCreationNotificator
{
    /**
     * @param listener gets the ID of each newly created action
     */
    void registerListener( IntConsumer listener );

    /**
     * Tells the listeners about a newly created action.
     * @param actionID the ID of the action
     */
    void notifyAboutNewlyCreatedAction( int actionID );
}
