// Stand-in for the platform's changer of the shown permissions, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.ui.fields;

import java.util.ArrayList;

/**
 * Changes the permissions that the permission field shows and saves; plugins register it.
 */
public interface PermissionPatcher {

    /**
     * @return the key of the panel whose permission field it changes
     */
    String getGroupKey();

    /**
     * @param avaliablePermissions the permissions offered, changed in place
     * @param activePermissionKeys the keys of the given permissions, changed in place
     */
    void patchGetFields( ArrayList<PermissionDescription> avaliablePermissions, ArrayList<String> activePermissionKeys );

    /**
     * @param activePermissionKeys the keys of the permissions to save, changed in place
     */
    void patchSaveFields( ArrayList<String> activePermissionKeys );
}
