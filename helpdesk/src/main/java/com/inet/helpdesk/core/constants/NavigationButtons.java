package com.inet.helpdesk.core.constants;

/**
 * Interface for the action buttons in main panel
 *
 */
public interface NavigationButtons
{
    /**
     * The button name for "Jump Navigation (First)".
     */
    public static final String FIRST = "BUTTON_MOVE_FIRST";

    /**
     * The button name for "Jump Navigation (Previous)".
     */
    public static final String PREVIOUS = "BUTTON_MOVE_PREVIOUS";

    /**
     * The button name for "Jump Navigation (Next)".
     */
    public static final String NEXT = "BUTTON_MOVE_NEXT";

    /**
     * The button name for "Jump Navigation (Last)".
     */
    public static final String LAST = "BUTTON_MOVE_LAST";

}
