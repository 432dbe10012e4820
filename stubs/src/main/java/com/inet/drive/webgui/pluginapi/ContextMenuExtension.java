// Stand-in for the platform's drive context menu extension, written from the program's calls; not the maker's code.
package com.inet.drive.webgui.pluginapi;

import com.inet.drive.api.DriveEntry;

/**
 * An entry of the context menu of the drive's web interface; registered as extension.
 */
public interface ContextMenuExtension {

    /** Whether and how the entry is shown. */
    enum AddType {
        none, normal, defaultAction
    }

    /**
     * @return the name of the extension
     */
    String getExtensionName();

    /**
     * @param entry the selected entry
     * @return whether and how the menu entry is shown
     */
    AddType addForEntry( DriveEntry entry );

    /**
     * @param folder the folder of the selection, may be null
     * @return whether the menu entry is shown for several selected entries
     */
    boolean addForMultiSelection( DriveEntry folder );
}
