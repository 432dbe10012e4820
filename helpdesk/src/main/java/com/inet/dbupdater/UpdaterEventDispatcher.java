package com.inet.dbupdater;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.inet.logging.LogManager;

/**
 * Counts the steps of a database update and passes each step's event to the listeners.
 */
public class UpdaterEventDispatcher {

    private final List<UpdaterListener> listeners = new CopyOnWriteArrayList<>();

    private int jobCount;

    private int currentJob;

    /**
     * @param listener the listener to add
     */
    public void addUpdaterListener( UpdaterListener listener ) {
        if( listener != null ) {
            listeners.add( listener );
        }
    }

    /**
     * @param listener the listener to remove
     */
    public void removeUpdaterListener( UpdaterListener listener ) {
        listeners.remove( listener );
    }

    /**
     * Sets the event's counts and passes it to every listener. An event with a step number makes that step the
     * current one. A failing listener is logged and does not stop the update.
     * @param event the event
     */
    public void notifyListeners( UpdaterEvent event ) {
        if( event.getCurrentJob() > 0 ) {
            currentJob = event.getCurrentJob();
        } else {
            event.setCurrentJob( currentJob );
        }
        if( currentJob > jobCount ) {
            jobCount = currentJob;
        }
        event.setJobCount( jobCount );
        for( UpdaterListener listener : listeners ) {
            try {
                listener.notifyDbUpdate( event );
            } catch( RuntimeException e ) {
                LogManager.getLogger( "DB Updater" ).error( e );
            }
        }
    }

    /**
     * @return the count of all steps known so far
     */
    public int getJobCount() {
        return jobCount;
    }

    /**
     * @param jobCount the count of all steps
     */
    public void setJobCount( int jobCount ) {
        this.jobCount = jobCount;
    }

    /**
     * @return the number of the current step
     */
    public int getCurrentJob() {
        return currentJob;
    }

    /**
     * @param currentJob the number of the current step
     */
    public void setCurrentJob( int currentJob ) {
        this.currentJob = currentJob;
    }
}
