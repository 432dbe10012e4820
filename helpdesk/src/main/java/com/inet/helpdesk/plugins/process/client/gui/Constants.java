package com.inet.helpdesk.plugins.process.client.gui;

/**
 * Interface with some constants, used in process gui.
 */
public interface Constants {
    /**
     * Property when process change
     */
    public static final String CHANGE_PROCESS_STATE = "CHANGE_PROCESS_STATE";
    /**
     * Property when selection change
     */
    public static final String CHANGE_SELECTION = "CHANGE_SELECTION";
    /**
     * Property to open a task
     */
    public static final String PROP_OPEN_TASK = "PROP_OPEN_TASK";
    /**
     * Property when task selection changed.
     */
    public static final String CHANGE_TASK_SELECTION = "CHANGE_TASK_SELECTION";

    /**
     * The maximal length of a task name in the UI.
     */
    public static final int MAX_TASK_NAME_LENGTH = 128;
}
