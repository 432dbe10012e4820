package com.inet.helpdesk.core.data;

/**
 * Called once the connection to the database is created; registered at the server plugin manager.
 */
@FunctionalInterface
public interface ConnectionCreationListener
{
    /**
     * Called once the connection to the database is created.
     */
    void connectionCreated();
}
