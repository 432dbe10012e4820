// Stand-in for the platform's GUI background worker, written from the program's calls; not the maker's code.
package com.inet.guilib;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.BoundedRangeModel;
import javax.swing.SwingWorker;

/**
 * A SwingWorker whose work is {@link #call()} and whose end goes to {@link #onSuccess(Object)} or
 * {@link #onFailure(Throwable)} on the event dispatch thread. {@link LockPane} runs it while a component is
 * locked; {@link #execute()} runs it without a lock.
 * @param <T> the result of call()
 * @param <V> the type of intermediate values
 */
public abstract class AsyncWorker<T, V> extends SwingWorker<T, V> {

    /** How the progress of the lock shows. */
    public enum Type {
        /** a progress bar with the worker's progress model */
        DETERMINATE,
        /** a running progress bar */
        INDETERMINATE,
        /** the component is locked without any visible overlay */
        OFF
    }

    private String message;

    private boolean atomic;

    private Type type = Type.INDETERMINATE;

    private BoundedRangeModel progressModel;

    private Runnable whenDone;

    /**
     * Does the work; runs in a background thread.
     * @return the result
     * @throws Exception if the work fails
     */
    public abstract T call() throws Exception;

    /**
     * Called on the event dispatch thread with the result of call().
     * @param result the result
     */
    public void onSuccess( T result ) {
    }

    /**
     * Called on the event dispatch thread if call() failed.
     * @param caught the cause
     */
    public void onFailure( Throwable caught ) {
        caught.printStackTrace();
    }

    /**
     * Called on the event dispatch thread if the worker was cancelled.
     */
    public void onCancel() {
    }

    @Override
    protected T doInBackground() throws Exception {
        return call();
    }

    @Override
    protected void done() {
        if( whenDone != null ) {
            whenDone.run();
        }
        if( isCancelled() ) {
            onCancel();
            return;
        }
        T result;
        try {
            result = get();
        } catch( ExecutionException e ) {
            onFailure( e.getCause() != null ? e.getCause() : e );
            return;
        } catch( InterruptedException | CancellationException e ) {
            onFailure( e );
            return;
        }
        onSuccess( result );
    }

    /**
     * @param whenDone runs on the event dispatch thread before onSuccess / onFailure
     */
    void setWhenDone( Runnable whenDone ) {
        this.whenDone = whenDone;
    }

    /**
     * @return the message that the lock shows
     */
    public String getMessage() {
        return message;
    }

    /**
     * @param message the message that the lock shows
     */
    public void setMessage( String message ) {
        this.message = message;
    }

    /**
     * @return true if the worker can't be cancelled
     */
    public boolean isAtomic() {
        return atomic;
    }

    /**
     * @param atomic true if the worker can't be cancelled
     */
    public void setAtomic( boolean atomic ) {
        this.atomic = atomic;
    }

    /**
     * @return how the progress shows
     */
    public Type getType() {
        return type;
    }

    /**
     * @param type how the progress shows
     */
    public void setType( Type type ) {
        this.type = type;
    }

    /**
     * @return the model of a determinate progress, or null
     */
    public BoundedRangeModel getProgressModel() {
        return progressModel;
    }

    /**
     * @param progressModel the model of a determinate progress
     */
    public void setProgressModel( BoundedRangeModel progressModel ) {
        this.progressModel = progressModel;
    }

    /**
     * @return milliseconds before the lock shows
     */
    public int getSleepTime() {
        return 300;
    }

    /**
     * @return minimum milliseconds that a shown lock stays
     */
    public int getMinimumTime() {
        return 0;
    }
}
