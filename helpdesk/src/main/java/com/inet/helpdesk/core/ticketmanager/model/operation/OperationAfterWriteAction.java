package com.inet.helpdesk.core.ticketmanager.model.operation;

/**
 * An action that runs after the changes of an operation are written.
 */
@FunctionalInterface
public interface OperationAfterWriteAction
{
    /**
     * Runs the action
     */
    void run();
}
