// Stand-in for the platform's ad hoc reporting, written from the program's calls; not the maker's code.
package com.inet.adhoc.server.cache.intf;

import java.util.List;

/**
 * A folder of a layout store.
 */
public interface AdHocFolder extends AdHocFile {

    /**
     * @return the parent folder, or null for the root
     */
    AdHocFolder getParent();

    /**
     * @return the time of the last change
     */
    long lastModified();

    /**
     * Releases what reading the folder needed.
     */
    void done();

    /**
     * @param name the name of a file
     * @return the file, or null
     */
    AdHocFile getFile( String name );

    /**
     * @return the files
     */
    List<? extends AdHocFile> getFiles();

    /**
     * @return the sub folders
     */
    List<? extends AdHocFolder> getFolders();

    /**
     * @return the permissions
     */
    IPermissionAccess getPermissionsAccess();
}
