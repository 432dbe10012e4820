package com.inet.helpdesk;

/**
 * Constant values for the helpdesk
 */
public class Constants
{

    /**
     * The current application version
     */
    public final static String VERSION = "26.10.243";

    /**
     * The release date of the current version of the helpdesk.
     */
    public final static String CURRENT_RELEASE = "2026-11-11";

    /**
     * The current data version necessary for install or update.
     */
    public final static int CURRENT_DB_RELEASE = 279;
}
