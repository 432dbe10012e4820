// Stand-in for the platform's running veto, written from the program's calls; not the maker's code.
package com.inet.plugin.veto;

import com.inet.classloader.I18nMessages;

/**
 * A running veto that blocks the start until {@link #complete(Throwable)} is called.
 */
public class VetoSemaphore {

    private final I18nMessages msg;

    private volatile String    statusMessage = "";

    private volatile int       percentage;

    private boolean            completed;

    private Throwable          error;

    /**
     * Creates a veto.
     * @param msg the messages that translate the status keys
     */
    public VetoSemaphore( I18nMessages msg ) {
        this.msg = msg;
    }

    /**
     * Sets the status message.
     * @param key the key of the message
     * @param params the parameters of the message
     */
    public void setStatusMessage( String key, Object... params ) {
        statusMessage = msg == null ? key : msg.getMsg( key, params );
    }

    /**
     * Sets the progress.
     * @param percentage the progress in percent
     */
    public void setStatusPercentage( int percentage ) {
        this.percentage = percentage;
    }

    /**
     * @return the current status
     */
    public VetoStatus getStatus() {
        return new VetoStatus( statusMessage, percentage );
    }

    /**
     * Ends the veto.
     * @param error the error that ended it, or null
     */
    public synchronized void complete( Throwable error ) {
        this.error = error;
        completed = true;
        notifyAll();
    }

    /**
     * @return the error that ended the veto, or null
     */
    public synchronized Throwable getError() {
        return error;
    }

    /**
     * Waits until the veto has ended.
     * @throws InterruptedException if the waiting thread is interrupted
     */
    public synchronized void waitForCompletion() throws InterruptedException {
        while( !completed ) {
            wait();
        }
    }
}
