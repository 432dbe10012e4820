// Stand-in for the platform's core system configuration, written from the program's calls; not the maker's code.
package com.inet.config.structure.core;

import java.io.File;

import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;

/**
 * The core system part of the configuration. There is no licence server here: no trial licence is ever
 * requested or made.
 */
public class CoreSystemStructureProvider extends AbstractStructureProvider {

    /**
     * Would request a trial licence; this build has no licence server, so the request is refused and
     * nothing is stored.
     * @param settings the values of the dialog
     * @throws IllegalStateException always
     */
    public static void requestTrialLicense( ConfigStructureSettings settings ) {
        throw new IllegalStateException( "No licence server: a trial licence can't be requested." );
    }

    /** @return true if the server runs in a docker container */
    public static boolean isDocker() {
        return new File( "/.dockerenv" ).exists();
    }
}
