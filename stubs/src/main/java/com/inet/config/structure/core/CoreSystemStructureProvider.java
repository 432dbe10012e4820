// Stand-in for the platform's core system configuration, written from the program's calls; not the maker's code.
package com.inet.config.structure.core;

import java.io.File;
import java.util.Set;

import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;

/**
 * The core system part of the configuration: the platform's groups "system" and "components", into which the
 * program's providers put categories (the database, the triggers, the office editor, ...). There is no licence server
 * here: no trial licence is ever requested or made.
 */
public class CoreSystemStructureProvider extends AbstractStructureProvider {

    @Override
    public void addGroupsTo( Set<ConfigGroup> groups, boolean advanced, ConfigStructureSettings settings ) {
        groups.add( new ConfigGroup( 100, "categorygroup.system", translate( settings, "categorygroup.system" ) ) );
        groups.add( new ConfigGroup( 200, "categorygroup.components", translate( settings, "categorygroup.components" ) ) );
    }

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
