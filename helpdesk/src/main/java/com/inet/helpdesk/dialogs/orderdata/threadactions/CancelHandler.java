package com.inet.helpdesk.dialogs.orderdata.threadactions;

import com.inet.guilib.WorkerPool;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Internal use only.<br>
 * Used to lock this cancel execution, when the calling thread has called cancel. 
 * 
 */
public class CancelHandler implements PropertyChangeListener
{

    private WorkerPool workerPool;
    private CancelListener listener;
    private int key;

    /**
     * Initiate an instance of this class.
     * @param workerPool a pool from which cancel executing is to registered
     * @param listener the listener that gets a notification when an unlock cause during cancel 
     *     execution. Not null.
     * @param key the key of the comman to notify if cancel called
     */
    public CancelHandler( WorkerPool workerPool, CancelListener listener, int key )
    {
        this.workerPool = workerPool;
        this.listener = listener;
        this.key = key;
        if( workerPool != null ) {
            // Without a pool no listener is registered, so propertyChange is never reached with a
            // null pool.
            workerPool.addPropertyChangeListener( this );
        }
    }

    @Override
    public void propertyChange( PropertyChangeEvent evt )
    {
        // The key is passed on only for an "unlock" event that arrives while the pool is
        // cancelled. All other events are ignored.
        if( "unlock".equals( evt.getPropertyName() ) ) {
            if( workerPool.isCancelled() ) {
                listener.cancelCalled( key );
            }
        }

    }

}
