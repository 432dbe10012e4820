package com.inet.helpdesk.dialogs.userselection;

/**
 * Provides information about the desired tree structure and sorting.
 */
public interface StructureInfo {

    /**
     * @return the typ of desired tree structure, either 4 (customer/user)
     * or 8 (usergroup/user)
     */
    public int getTreeStructure();

}
