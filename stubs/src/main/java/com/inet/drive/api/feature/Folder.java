// Stand-in for the platform's drive folder feature, written from the program's calls; not the maker's code.
package com.inet.drive.api.feature;

import java.util.List;

import com.inet.drive.api.DriveEntry;

/**
 * A folder of the drive.
 */
public interface Folder {

    /**
     * @return the entries in the folder
     */
    List<? extends DriveEntry> getChildren();

    /**
     * @return whether the folder holds entries
     */
    boolean hasChildren();
}
