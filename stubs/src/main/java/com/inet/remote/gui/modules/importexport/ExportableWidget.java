// Stand-in for the platform's exportable item, written from the program's calls; not the maker's code.
package com.inet.remote.gui.modules.importexport;

import com.inet.id.GUID;

/**
 * An item or folder that the generic import and export handlers write to and read from archives.
 */
public interface ExportableWidget {

    /**
     * @return the item's ID
     */
    GUID getId();

    /**
     * @return the item's name
     */
    String getName();
}
