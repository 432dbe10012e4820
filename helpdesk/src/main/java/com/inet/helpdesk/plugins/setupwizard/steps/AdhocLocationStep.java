/*
 * Records the adhoc template location in the current configuration as a path relative to the
 * reports directory, after checking that the templates directory lies inside the reports
 * directory.
 */
package com.inet.helpdesk.plugins.setupwizard.steps;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.AppDataLocation;

import java.nio.file.Path;

import static com.inet.setupwizard.api.SetupLogger.LOGGER;

/**
 * Stores the location of the adhoc templates relative to the reports directory.
 */
public class AdhocLocationStep {

    public void storeAdhocDataLocation()
    {
        LOGGER.info( "[Adhoc] Set default adhoc template path in APP_DATA" );
        Path templatesPath = AppDataLocation.getDefaultAdHocTemplatesDirectoryPath().toAbsolutePath();
        Path reportsPath = AppDataLocation.getDefaultReportsDirectoryPath().toAbsolutePath();

        Configuration configuration = ConfigurationManager.getInstance().getCurrent();

        // Both paths were made absolute first, and Path.startsWith compares whole name elements,
        // so a sibling folder such as reports2 is not inside reports. The check throws before any
        // configuration key is written.
        if(!templatesPath.startsWith( reportsPath ))
        {
            throw new IllegalStateException( "The path for the adhoc templates must be inside the reports path!" );
        }

        configuration.put( ConfigKey.ADHOC_DATALOCATION_TYPE.getKey(), "2" );
        // Example: reports /x/reports and templates /x/reports/adhoc/tpl give the stored root
        // adhoc/tpl.
        configuration.put( ConfigKey.ADHOC_DATALOCATION_ROOT.getKey(), reportsPath.relativize( templatesPath ).toString() );
    }
}
