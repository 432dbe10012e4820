package com.inet.helpdesk.core.control;

import com.inet.editor.BaseEditor;
import com.inet.guilib.AsyncWorker;
import com.inet.helpdesk.core.PluginOperationFailedException;
import com.inet.helpdesk.core.components.DisplayableItem;

import java.util.ArrayList;

/**
 * Interface for a class that handles the email content
 * 
 *
 */
public interface PluginEmailContentHandler {

    /**
     * Check the data for send in the email, returns false if the mail should
     * be aborted. The information for this check must be retrieved by the handler itself.
     * The packet wil aso neen to inform the user, if a check is fail. This depends
     * on the retrieval time the information.
     * The method is always called before emailSendExecution.
     */
    public boolean checkData();
    
    /**
     * For all information that are called by the plug in, 
     * The email send operation is already checked,
     * the gui is in wait state and the editor cannot be changed
     * - only information and options can be read.
     * The Objects are identity Objects. Each Object will be placed in __OBJECT__[id]__
     * each _id_ is unique for the mail plug in. The plugin this creating this information 
     * needs to ensure the id of this mail.
     * @param baseEditor the current mail to send
     * @param propertyList the property value list
     * @param updater The worker that want to inform via user or not
     * 
     */
    public void emailSendExecution(BaseEditor baseEditor, ArrayList<Object[]> propertyList
            , AsyncWorker<?, ?> updater) throws PluginOperationFailedException;

    /**
     * Collects all items that should be displayed in the current mail by a handler
     */
    public void checkDisplayedItems(ArrayList<DisplayableItem> itemList);

}
