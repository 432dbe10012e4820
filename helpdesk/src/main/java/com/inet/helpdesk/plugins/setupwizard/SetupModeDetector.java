package com.inet.helpdesk.plugins.setupwizard;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.plugins.setupwizard.steps.configmigration.ServerPropertiesMigration;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.shared.utils.Version;

/**
 * Detects, which mode the HelpDesk setup is currently in.
 *
 */
public class SetupModeDetector
{

    /**
     * last version migrated - HD starts if this is older than the current plugin version
     */
    public static final ConfigValue<Version> lastMigratedVersion = //
            new ConfigValue<Version>( HDConfigKeys.SETUP_LAST_MIGRATED_VERSION )
            {
                @Override
                protected void setValue( String value ) throws IllegalArgumentException
                {
                    // A null value is replaced with an empty string before it is passed to the
                    // base setter.
                    if( value == null )
                    {
                        value = "";
                    }
                    super.setValue( value );
                }
            };

    /**
     * Installation mode HelpDesk is currently in.
     */
    private static InstallationMode currentMode;

    private ServerPropertiesMigration migrationMaster;

    /**
     * Get the {@link InstallationMode} HelpDesk is currently in.
     *
     * @return the {@link InstallationMode}, <code>null</code> if no mode was detected yet.
     */
    public static InstallationMode getMode()
    {
        return currentMode;
    }

    /**
     * Check whether HelpDesk is in a given installation mode.
     *
     * @param mode to check
     * @return <code>true</code>, if this is the current mode, <code>false</code> otherwise.
     */
    public static boolean isMode( InstallationMode mode )
    {
        // null is rejected instead of being compared, so a caller cannot use it to test whether no
        // mode has been detected yet.
        if( mode == null )
        {
            throw new IllegalArgumentException( "mode must not be null" );
        }
        // Called this way round so it returns false, rather than throwing, while no mode has been
        // detected.
        return mode.equals( currentMode );
    }

    /**
     * Create a new {@link SetupModeDetector}
     *
     * @param migrationMaster the migration master which has already collected data about the existing installation
     */
    public SetupModeDetector( ServerPropertiesMigration migrationMaster )
    {
        if( migrationMaster == null )
        {
            throw new IllegalArgumentException( "serverPropertiesMigrationMaster must not be null" );
        }
        this.migrationMaster = migrationMaster;
    }

    /**
     * Checks the current mode and sets it accordingly.
     */
    public void detectMode()
    {
        // Re-reads the old configuration on every call, so repeated detection reflects the files
        // as they are now.
        migrationMaster.detectOldConfig();
        // An old configuration that still needs migration takes priority over the stored version.
        if( migrationMaster.isMigrationNeeded() )
        {
            setMode( InstallationMode.UPDATE_FROM_VERSION_BELOW_8 );
        }
        else
        {
            byte migratedVersionState = getMigratedVersionState();
            // getMigratedVersionState only returns 1, 2 or 3, so one of these cases always sets
            // the mode.
            switch( migratedVersionState )
            {
                case 1:
                    setMode( InstallationMode.NOTHING );
                    break;
                case 2:
                    setMode( InstallationMode.UPDATE_FROM_VERSION_8_OR_ABOVE );
                    break;
                case 3:
                    setMode( InstallationMode.NEW_INSTALLATION );
                    break;
            }
        }
    }

    /**
     * Determines the current setup status by checking the currently migrated version.
     * <p>
     * See {@link #detectMode()} for mapping.
     *
     */
    private byte getMigratedVersionState()
    {
        Version migratedVersion = lastMigratedVersion.get();
        // A stored major version below 8 is mapped to a new installation. Real updates from below
        // 8 were already caught by the old-configuration check in detectMode.
        if( migratedVersion.getMajor() < 8 )
        {
            return (byte)3;
        }
        else if( migratedVersion.isHigherOrEquals( new Version( "8.3.498.516" ) ) )
        {
            return (byte)1;
        }
        SetupLogger.LOGGER.info( String.format( "[Mode] Currently migrated version is %s", migratedVersion.toString() ) );
        return (byte)2;
    }

    private void setMode( InstallationMode mode )
    {
        SetupLogger.LOGGER.info( "[Mode] Setting mode to " + mode.name() );
        // Static, so the mode is shared by all instances and read through the static getMode and
        // isMode.
        currentMode = mode;
    }
}
