package com.inet.helpdesk.plugin.adhoc;

import com.inet.helpdesk.core.data.ConnectionFactory;

/**
 * Holds the {@link ConnectionFactory} for the database store.
 */
public class HDDatabaseStoreFactory {

    private ConnectionFactory connectionFactory;

    /**
     * @param connectionFactory the {@link ConnectionFactory} which is used to store the data in database
     */
    public HDDatabaseStoreFactory(ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    /**
     * @return the connection factory for session open
     */
    public ConnectionFactory getSessionFactory() {
        // Returns the factory given at construction; no session is opened here.
        return connectionFactory;
    }
}
