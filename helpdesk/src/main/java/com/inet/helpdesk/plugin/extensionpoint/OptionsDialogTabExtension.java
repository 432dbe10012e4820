package com.inet.helpdesk.plugin.extensionpoint;

import com.inet.plugin.extensionpoint.abstracts.AbstractExtension;

/**
 * A tab that a plugin adds to an options dialog of the client; its id is the key of the tab.
 */
public class OptionsDialogTabExtension extends AbstractExtension {

    private static final long serialVersionUID = 1L;

    private final String      dialogType;

    private final String      dialogTabClass;

    /**
     * @param extensionID the id of the extension, the key of the tab
     * @param dialogType the type of the options dialog that shows the tab
     * @param dialogTabClass the name of the class of the tab, a DialogBase
     */
    public OptionsDialogTabExtension( String extensionID, String dialogType, String dialogTabClass ) {
        super( extensionID );
        this.dialogType = dialogType;
        this.dialogTabClass = dialogTabClass;
    }

    /** @return the type of the options dialog that shows the tab */
    public String getDialogType() {
        return dialogType;
    }

    /** @return the name of the class of the tab */
    public String getDialogTabClass() {
        return dialogTabClass;
    }
}
