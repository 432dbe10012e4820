package com.inet.helpdesk.dialogs.orderdata.threadactions;

/**
 * Internal use only.<br>
 * Listener that gets a cancel notification from the thread that has called this thread use a cancel.
 * 
 */
public interface CancelListener
{

    /**
     * When a calling thread sends a cancel, the thread with this logic has to cancel also the 
     * sql-executing.  
     * @param key identifing value of this thread if more than one thread that supports this interface 
     *        are in use 
     */
    public void cancelCalled( int key );

}
