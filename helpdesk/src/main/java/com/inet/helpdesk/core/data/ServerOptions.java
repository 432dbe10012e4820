package com.inet.helpdesk.core.data;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.HDConfigKeys;

/**
 * Provides the server options from the config value
 */
public class ServerOptions
{

    /**
     * Town- /taskplanner starts server- and test-dispatcher even in test environments each 2 minutes
     */
    public static final int OPTION_DISPATCHER_START = 0x10;

    /**
     * Resets all deadlines (of REA or deadline module) to selected times If deadline was set to Mo-Fr 9-18, the if
     * reset to 18 o'clock then it becomes 9 o'clock the previous day
     */
    public static final int OPTION_REAKT_DEADLINE_RESET = 0x80;

    /**
     * Resets all prio deadlines
     * Realtion of the deadline to the former creation date or last delay transposes to expected relation to NEW actual creation date
     */
    public static final int OPTION_PRIO_DEADLINE_RESET = 0x100;

    /**
     * Creates no automatic Knowledge Base users while restarting the server
     */
    public static final int OPTION_NOAUTOMATIC_USERS = 0x800;

    /**
     * Sortiert Dokumente bei Neuanlage gleich in Benutzer-KB ein
     */
    public static final int OPTION_FILLED_USERS_KB = 0x1000;

    /**
     * Does not work any more and is completely replaced by the DocGenerator.
     */
    public static final int OPTION_KB_RESOURCE_EXPERTS = 0x2000;

    /**
     * Creates tickets by default for all companies if enduser has no company
     */
    public static final int OPTION_NO_COMPINAME = 0x4000;

    /**
     * Provides customers a field for organisational unit (OU) when creating a ticket online
     */
    public static final int OPTION_NO_RESOURCENAMES = 0x10000;

    /**
     * Hides the enduser column from "Unread" Ticket overview
     */
    public static final int OPTION_OHNE_EMAILADRESSE = 0x80000;

    /**
     * Shows tickets processing times without the 'employment' context e.g. without RGS field
     * 
     * @deprecated - the generic logic is done automatically 
     */
    public static final int OPTION_BEARBEITUNGSZEITEN_IMMER = 0x800000;

    /**
     * Allows reports for all supporters and not only for the session user
     */
    public static final int OPTION_BERICHTE_BERECHTIGUNG = 0x2000000;

    /**
     * Enables waiting view for enduser
     */
    public static final int OPTION_WIEDERVORLAGE_HIDE = 0x20000000;

    /**
     * Bit mask of server options. Each OPTION_ constant is a single bit within it.
     */
    private static final ConfigValue<Integer> CLIENT_START_OPTION =
        new ConfigValue<>( HDConfigKeys.CLIENT_START_OPTION );

    /**
     * Returns true if the option flag is set.
     *
     * @param flag the flag to test
     * @return true if the option is set
     */
    public static boolean isOptionSet( int flag )
    {
        // True only if every bit of flag is set. With a config value of 0x1010, flag 0x10 gives
        // true, but 0x10 | 0x80 gives false; flag 0 is always true. A null config value throws
        // NullPointerException when it is unboxed.
        return (flag & CLIENT_START_OPTION.get()) == flag;
    }

}
