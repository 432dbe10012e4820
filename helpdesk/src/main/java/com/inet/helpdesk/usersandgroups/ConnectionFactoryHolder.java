package com.inet.helpdesk.usersandgroups;

import com.inet.helpdesk.core.data.ConnectionFactory;

/**
 * Holds the connection factory of the help desk database for the persistences of users and groups, which the
 * users and groups manager creates before the database is connected.
 */
public class ConnectionFactoryHolder {

    private ConnectionFactory factory;

    /**
     * Sets the factory once the database is connected, and wakes the threads that wait for it.
     * @param connectionFactory the factory
     */
    public synchronized void setConnectionFactory( ConnectionFactory connectionFactory ) {
        this.factory = connectionFactory;
        notifyAll();
    }

    /**
     * @return the factory, or null before the database is connected
     */
    public synchronized ConnectionFactory getFactory() {
        return factory;
    }

    /**
     * @throws IllegalStateException if the database is not connected yet
     */
    public synchronized void throwIfNoConnection() {
        if( factory == null ) {
            throw new IllegalStateException( "The database connection of the help desk is not established yet." );
        }
    }

    /**
     * Waits until the database is connected.
     * @throws IllegalStateException if the thread is interrupted while waiting
     */
    public synchronized void waitOnConnectionEstablished() {
        while( factory == null ) {
            try {
                wait();
            } catch( InterruptedException e ) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException( e );
            }
        }
    }
}
