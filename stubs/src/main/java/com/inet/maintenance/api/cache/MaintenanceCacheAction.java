// Stand-in for the platform's maintenance cache action, written from the program's calls; not the maker's code.
package com.inet.maintenance.api.cache;

import com.inet.http.ClientMessageException;

/**
 * The button of a cache in the maintenance application: {@link #updateAction()} sets whether it may run and its
 * title, {@link #executeAction()} rebuilds the cache.
 */
public abstract class MaintenanceCacheAction {

    private final String key;

    private boolean enabled = true;

    private String title;

    /**
     * Creates the action.
     * @param key the key of the action
     */
    public MaintenanceCacheAction( String key ) {
        this.key = key;
        this.title = key;
    }

    /**
     * Reads the state of the cache and sets whether the action may run and its title.
     */
    public abstract void updateAction();

    /**
     * Rebuilds the cache.
     * @return a message for the user
     * @throws ClientMessageException with a message for the user
     */
    public abstract String executeAction() throws ClientMessageException;

    /**
     * @return the key of the action
     */
    public String getKey() {
        return key;
    }

    /**
     * @return true if the action may run
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * @param enabled true if the action may run
     */
    public void setEnabled( boolean enabled ) {
        this.enabled = enabled;
    }

    /**
     * @return the title of the button
     */
    public String getTitle() {
        return title;
    }

    /**
     * @param title the title of the button
     */
    public void setTitle( String title ) {
        this.title = title;
    }

    /**
     * Sets the usual state: the action may run unless the rebuild runs already.
     * @param running true while the cache is rebuilt
     */
    protected void setDefaultState( boolean running ) {
        setEnabled( !running );
        setTitle( running ? "Rebuilding..." : "Rebuild" );
    }

    /**
     * @return the usual message after the rebuild was started
     */
    protected String getDefaultExecuteActionMessage() {
        return "The rebuild of the cache was started.";
    }
}
