package com.inet.helpdesk.core.control;

import com.inet.editor.BaseEditor;
import com.inet.guilib.AsyncWorker;
import com.inet.helpdesk.core.PluginOperationFailedException;

/**
 * Interface used to help the time tracking. Allows to start an interface on step update.
 * 
 *
 */
public interface PluginStepEditing {
    
    /**
     * Called when a step is created; create tells whether creation is taking place.
     */
    public void stepCreation(BaseEditor editor, boolean create);
    
    /**
     * Throws PluginOperationFailedException when the update cannot be carried out.
     */
    public void stepUpdate(BaseEditor editor, int time, int status, boolean save, AsyncWorker<?,?> worker)
            throws PluginOperationFailedException;
    
    public void stepFinished(int time, int status, AsyncWorker<?,?> worker) throws PluginOperationFailedException;

}
