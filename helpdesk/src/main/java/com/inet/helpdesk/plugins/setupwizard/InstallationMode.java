package com.inet.helpdesk.plugins.setupwizard;

/**
 * The HelpDesk installation modes
 */
public enum InstallationMode
{
    /**
     *  Current installation is a new one
     */
    NEW_INSTALLATION,

    /**
     *  Current installation is an update from a HelpDesk version older than 8.0.0
     */
    UPDATE_FROM_VERSION_BELOW_8,

    /**
     * Current installation is an update from a HelpDesk version 8 or above which is not yet fully migrated
     */
    UPDATE_FROM_VERSION_8_OR_ABOVE,
    /**
     *  Current HelpDesk instance is already fully migrated and does not need any migration steps to start properly
     */
    NOTHING
}
