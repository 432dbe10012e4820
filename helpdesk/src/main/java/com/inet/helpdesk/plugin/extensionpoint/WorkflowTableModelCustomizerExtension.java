package com.inet.helpdesk.plugin.extensionpoint;

import com.inet.plugin.extensionpoint.abstracts.CreateInstanceExtension;

/**
 * Customizers of the table model of the workflow dialog of the client.
 */
public class WorkflowTableModelCustomizerExtension extends CreateInstanceExtension {

    private static final long serialVersionUID = 1L;

    /**
     * @param extensionID the id of the extension
     * @param className the name of the class that the client creates
     */
    public WorkflowTableModelCustomizerExtension( String extensionID, String className ) {
        super( extensionID, className );
    }
}
