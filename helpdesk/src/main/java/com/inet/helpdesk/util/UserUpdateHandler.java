package com.inet.helpdesk.util;

import com.inet.helpdesk.dialogs.orderdata.model.UserModel;

import inet.HelpDeskClient;

import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.SwingUtilities;

/**
 * Informs registered listeners about changed user data, one instance per client.
 */
public class UserUpdateHandler {

    /**
     * One handler per client, kept in a static map keyed by the client; this class never removes
     * entries.
     */
    private static final HashMap<HelpDeskClient, UserUpdateHandler> MAP = new HashMap<HelpDeskClient, UserUpdateHandler>();

    /**
     * Returns a UserUpdateHandler associated with the client.
     * @param client the client
     * @return the instance, never null
     */
    public static synchronized UserUpdateHandler getInstance(HelpDeskClient client) {
        // Synchronized so two callers cannot create two handlers for the same client.
        UserUpdateHandler instance = MAP.get(client);
        if(instance == null) {
            instance = new UserUpdateHandler();
            MAP.put(client, instance);
        }
        return instance;
    }

    private ArrayList<UserDataChangeListener> listeners = new ArrayList<UserDataChangeListener>();

    private UserUpdateHandler() {
    }

    /**
     * Adds a new listener
     * @param listener the listener
     */
    public void addUserDataChangeListener( UserDataChangeListener listener ) {
        // Duplicates are allowed, so a listener added twice is called twice; remove drops one
        // occurrence.
        listeners.add( listener );
    }

    /**
     * Removes a listener
     * @param listener the listener
     */
    public void removeUserDataChangeListener( UserDataChangeListener listener ) {
        listeners.remove( listener );
    }

    /**
     * Informs the listeners about a user update
     * @param user the user
     */
    public void userDataChanged( final UserModel user ) {
        // Listeners run later on the Swing event dispatch thread, in the order they were added,
        // and get the same user object.
        SwingUtilities.invokeLater( new Runnable() {
            
            @Override
            public void run() {
            
                for( UserDataChangeListener listener : listeners) {
                    listener.userDataChanged( user );
                }
            }
        } );
    }

}
