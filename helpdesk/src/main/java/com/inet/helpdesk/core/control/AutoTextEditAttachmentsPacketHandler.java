package com.inet.helpdesk.core.control;

import com.inet.editor.BaseEditor;
import com.inet.guilib.AsyncWorker;
import com.inet.helpdesk.core.PluginOperationFailedException;

/**
 * Implementation for a class that sets some default attachments on automatic text editing
 * 
 * 
 */
public interface AutoTextEditAttachmentsPacketHandler {

    /**
     * Called before the automatic text update is done. The editor contains the editiing environment.
     * The environment can be modified.
     * @param editor The base editor containing the edit environment
     * @param updater The running worker that is checking the data in the background
     * @throws PluginOperationFailedException if the dat cannot be transformed
     */
    public void beforeAutoTextUpdate(BaseEditor editor, AsyncWorker<?,?> updater) throws PluginOperationFailedException;

    /**
     * Called after the automatic text attachment is removed
     * @param editor The base editor containing the edit environment
     * @throws PluginOperationFailedException if the dat cannot be transformed
     */
    public void afterAutoTextDelete(BaseEditor editor) throws PluginOperationFailedException;

}
