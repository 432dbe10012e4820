/*
 * Moves the trigger files listed in an old settings file into a new triggers directory and records
 * their new locations in the current configuration. The settings file is named by the
 * "triggerfile" configuration value and resolved against the old working directory. migrate checks
 * its arguments, reads the file through loadTriggerSettings, moves each listed file, then stores
 * the results as JSON under TRIGGER_FILES, clears "triggerfile" and deletes the settings file. The
 * current configuration from ConfigurationManager must be set up before migrate is called.
 */
package com.inet.helpdesk.plugins.setupwizard.steps.initmigration;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin;
import com.inet.lib.json.Json;
import com.inet.lib.util.FileHelper;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.StepExecutionWarnings;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

/**
 * Migrates the trigger file settings based on the boot parameter {@code triggerfile}.
 */
public class TriggerFilesMigrator {

    /**
     * Migrates the trigger file settings based on the boot parameter {@code triggerfile}.
     * <br><br>
     * Executing this method is only possible if the following conditions are met:
     * <ul>
     * <li>The configuration must be set up.</li>
     * <li>The settings file named by {@code triggerfile} can be found relative to the working directory.</li>
     * </ul>
     *
     * @param hd76workingDir The working directory of HelpDesk <= 7.6
     * @param triggersDir The directory to store trigger files for HelpDesk >= 8.0
     */
    public void migrate( Path hd76workingDir, Path triggersDir ) {
        // Invalid arguments are thrown as IllegalArgumentException instead of being reported as
        // setup warnings, so the caller has to handle them.
        if( hd76workingDir == null ) {
            throw new IllegalArgumentException( "hd76workingDir must not be null" );
        }
        if( !Files.isDirectory( hd76workingDir ) ) {
            throw new IllegalArgumentException( "hd76workingDir must denote existing directory" );
        }
        if( triggersDir == null ) {
            throw new IllegalArgumentException( "hd8triggersDir must not be null" );
        }
        // A missing triggers directory is created together with any missing parents. If creation
        // fails, the IOException is passed on as the cause of an IllegalArgumentException.
        if( !Files.isDirectory( triggersDir ) ) {
            try {
                Files.createDirectories( triggersDir );
            } catch( IOException e ) {
                throw new IllegalArgumentException( "hd8triggersDir is invalid!", e );
            }
        }

        Configuration config = ConfigurationManager.getInstance().getCurrent();
        String triggerFileName = config.get( "triggerfile" );
        // A null or whitespace-only name leaves nothing to migrate, but the "triggerfile" setting
        // is still cleared, just as on the success path.
        if( triggerFileName == null || triggerFileName.trim().isEmpty() ) {
            SetupLogger.LOGGER.warn( "[TriggerFilesMigrator] Skipping migration of trigger files because "
                                             + "specified name of settings file is invalid: " + triggerFileName );
            clearTriggerFileSetting();
            return;
        }
        Path triggerFilePath = hd76workingDir.resolve( triggerFileName );
        if( !Files.isRegularFile( triggerFilePath ) ) {
            SetupLogger.LOGGER.warn( "[TriggerFilesMigrator] Skipping migration of trigger files because path of "
                                             + "specified settings file does not denote existing file: "
                                             + triggerFilePath.toAbsolutePath().toString() );
            clearTriggerFileSetting();
            return;
        }

        Map<String, String> refs; // mapping trigger type to trigger definition
        try {
            SetupLogger.LOGGER.info( "[TriggerFilesMigrator] Loading settings from file: " + triggerFileName );
            refs = loadTriggerSettings( triggerFilePath );
        } catch( IOException e ) {
            StepExecutionWarnings.get().warn( () -> HelpDeskSetupWizardPlugin.MSG.getMsg(
              "initmigration.warn.cannotLoadTriggerSettings", triggerFilePath.toAbsolutePath().toString(),
              e.getMessage() ) );
            SetupLogger.LOGGER.warn( e );
            return;
        }


        Map<String, String> triggerFilesNew = new HashMap<>();


        // Each trigger is handled on its own. A trigger that is skipped or fails to move is left
        // out of triggerFilesNew, so TRIGGER_FILES only lists files that were actually moved.
        for( Map.Entry<String, String> ref : refs.entrySet() ) {
            String rawPathHd7 = ref.getValue();
            Path oldPath;
            try {
                // An absolute value is returned unchanged by resolve. A malformed value throws
                // InvalidPathException, which skips only this trigger.
                oldPath = hd76workingDir.resolve( rawPathHd7 );
            } catch( InvalidPathException e ) {
                SetupLogger.LOGGER.warn(
                  "[TriggerFilesMigrator] Skipping migration of trigger " + ref.getKey() + " because "
                  + "specified file name can not be resolved against working directory: " + rawPathHd7 );
                SetupLogger.LOGGER.warn( e );
                continue;
            }
            if( !Files.isRegularFile( oldPath ) ) {
                SetupLogger.LOGGER.warn( "[TriggerFilesMigrator] Skipping migration of trigger " + ref.getKey()
                                                 + " because path of specified file does not denote existing file: "
                                                 + oldPath.toAbsolutePath().toString() );
                continue;
            }
            // The same raw value is resolved against triggersDir, so relative subfolders are kept:
            // "scripts/in.bat" moves from <working>/scripts/in.bat to <triggers>/scripts/in.bat.
            // An absolute value gives a newPath equal to oldPath.
            Path newPath = triggersDir.resolve( rawPathHd7 );
            try {
                SetupLogger.LOGGER.info(
                  "[TriggerFilesMigrator] Migrating trigger " + ref.getKey() + " from " + oldPath.toAbsolutePath()
                    .toString() + " to " + newPath.toAbsolutePath().toString() );
                FileHelper.moveFile( oldPath, newPath );
                triggerFilesNew.put( ref.getKey(), newPath.toAbsolutePath().toString() );
            } catch( IOException e ) {
                StepExecutionWarnings.get().warn(
                  () -> HelpDeskSetupWizardPlugin.MSG.getMsg( "initmigration.warn.cannotMoveTriggerFile",
                    ref.getKey(), oldPath.toAbsolutePath().toString(), newPath.toAbsolutePath().toString(),
                    e.getMessage() ) );
                SetupLogger.LOGGER.warn( e );
            }
        }

        // now that the trigger files have been migrated, replace config setting:
        config.put( HDConfigKeys.TRIGGER_FILES.getKey(), new Json().toJson( triggerFilesNew ) );
        // The old setting is cleared only after the new mapping has been stored.
        clearTriggerFileSetting();

        // A failed deletion is only logged, because the configuration has already been updated by
        // this point.
        try {
            SetupLogger.LOGGER.info(
              "[TriggerFilesMigrator] Removing settings file: " + triggerFilePath.toAbsolutePath().toString() );
            FileHelper.deleteFileIfExists( triggerFilePath );
        } catch( IOException e ) {
            SetupLogger.LOGGER.warn(
              "[TriggerFilesMigrator] Could not remove settings file: " + triggerFilePath.toAbsolutePath()
                .toString() );
            SetupLogger.LOGGER.warn( e );
        }
    }

    /**
     * Writes null for "triggerfile" in the current configuration. It runs on both skip paths and
     * on the success path, but not when loading the settings fails.
     */
    private void clearTriggerFileSetting() {
        ConfigurationManager.getInstance().getCurrent().put( "triggerfile", null );
    }

    /**
     * Reads the file as java.util.Properties and keeps only the six known trigger keys that have a
     * value. For example, a file containing MAIL_IN=in.bat and FOO=x gives {MAIL_IN=in.bat}. If
     * none of the keys are present, the map is empty, migrate writes an empty JSON map and the
     * settings file is still deleted.
     */
    private Map<String, String> loadTriggerSettings( Path triggerPath ) throws IOException {
        Properties props = new Properties();
        // The stream is closed by try-with-resources. Properties.load reads the InputStream as
        // ISO-8859-1.
        try( InputStream stream = new FileInputStream( triggerPath.toFile() ) ) {
            props.load( stream );
        }

        return Arrays.asList( "MAIL_NEW_IN", "MAIL_IN", "MAIL_OUT", //
                              "STATUS_CHANGE", "NEW_USER_TICKET", "ITIL_CHANGE" ) //
                     .stream() //
                     // only use the key if it is present in the Properties
                     .filter( key -> props.getProperty( key ) != null )//
                     // map to Map Object
                     .collect( Collectors.toMap( key -> key, key -> props.getProperty( key ) ) );
    }

}
