package com.inet.helpdesk.plugin.extensionpoint;

import com.inet.plugin.extensionpoint.abstracts.AdditionalDataPanelExtension;

/**
 * Panels that a plugin adds to the preview of the inquiry list of the client.
 */
public class InquryListPreviewPanelExtension extends AdditionalDataPanelExtension {

    private static final long serialVersionUID = 1L;

    /**
     * @param extensionID the id of the extension
     * @param className the name of the class that the client creates
     */
    public InquryListPreviewPanelExtension( String extensionID, String className ) {
        super( extensionID, className );
    }
}
