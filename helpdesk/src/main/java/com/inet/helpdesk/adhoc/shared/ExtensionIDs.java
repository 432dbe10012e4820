package com.inet.helpdesk.adhoc.shared;

/**
 * IDs used for the extension points of Ad Hoc
 */
public interface ExtensionIDs
{
    /**
     * Each of these extension point IDs must stay distinct from the others.
     */
    static final String ID_TREE_LAYOUTS   = "adhoc.tree.layouts";

    static final String ID_TREE_STORED    = "adhoc.tree.stored";

    static final String ID_NEW_REPORT_BTN = "adhoc.button.newreport";
}
