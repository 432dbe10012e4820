// Stand-in for the platform's GUI worker pool, written from the program's calls; not the maker's code.
package com.inet.guilib;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * The handle of a worker that {@link LockPane#callInPool} started. It fires the property "unlock" when the
 * locked component is released.
 */
public class WorkerPool {

    private final PropertyChangeSupport changes = new PropertyChangeSupport( this );

    private final AsyncWorker<?, ?> worker;

    WorkerPool( AsyncWorker<?, ?> worker ) {
        this.worker = worker;
    }

    /**
     * @param listener gets "unlock" when the worker has ended
     */
    public void addPropertyChangeListener( PropertyChangeListener listener ) {
        changes.addPropertyChangeListener( listener );
    }

    /**
     * @param type how the progress of the worker shows
     */
    public void setType( AsyncWorker.Type type ) {
        worker.setType( type );
    }

    /**
     * @param atomic true if the worker may not be cancelled
     */
    public void setAtomic( boolean atomic ) {
        worker.setAtomic( atomic );
    }

    /**
     * Asks the worker to stop, unless it is atomic.
     */
    public void cancel() {
        if( !worker.isAtomic() ) {
            worker.cancel( true );
        }
    }

    /**
     * @return true if the worker was cancelled
     */
    public boolean isCancelled() {
        return worker.isCancelled();
    }

    void unlocked() {
        changes.firePropertyChange( "unlock", false, true );
    }
}
