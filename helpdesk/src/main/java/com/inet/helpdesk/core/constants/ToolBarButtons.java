package com.inet.helpdesk.core.constants;

/**
 * Interface for the short cut buttons in main panel.
 * 
 */
public interface ToolBarButtons {

    /**
     * The short cut for "New".
     */
    int NEW = 1;

    /**
     * The short cut for "Save".
     */
    int SAVE = 2;

    /**
     * The short cut for "Delete".
     */
    int DELETE = 4;

    /**
     * The short cut for "Finish".
     */
    int FINISH = 512;

    /**
     * The short cut for "Print".
     */
    int PRINT = 8;

    /**
     * The short cut for "Expand".
     */
    int EXPAND = 16;

    /**
     * The short cut for "Collapse".
     */
    int COLLAPSE = 32;

    /**
     * The short cut for "Telefon".
     */
    int TELEFON = 256;

    /**
     * The short cut for "Help".
     */
    int HELP = 64;

    /**
     * The short cut for "Search".
     */
    int SEARCH = 128;

    /**
     * The short cut for "Cofiguration".
     */
    int CONFIG = 1024;

    /**
     * The short cut for "Cancel".
     */
    int CANCEL = 2048;
    
    /**
     * The short cut for "Close".
     */
    int CLOSE = 8192;
}
