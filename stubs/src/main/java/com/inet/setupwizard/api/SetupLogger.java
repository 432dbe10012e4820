// Stand-in for the platform's setup logger, written from the program's calls; not the maker's code.
package com.inet.setupwizard.api;

import com.inet.logging.LogManager;
import com.inet.logging.Logger;

/**
 * The logger of the setup.
 */
public class SetupLogger {

    /** The logger of the setup. */
    public static final Logger LOGGER = LogManager.getLogger( "Setup" );
}
