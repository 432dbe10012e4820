// Stand-in for the platform's desktop client data panel extension, written from the program's calls; not the maker's code.
package com.inet.plugin.extensionpoint.abstracts;

/**
 * A panel that a plugin adds to the data view of the desktop client.
 */
public class AdditionalDataPanelExtension extends CreateInstanceExtension {

    private static final long serialVersionUID = 1L;

    /**
     * @param extensionID the id of the extension
     * @param panelClass the name of the class of the panel
     */
    public AdditionalDataPanelExtension( String extensionID, String panelClass ) {
        super( extensionID, panelClass );
    }
}
