// Stand-in for the platform's setup wizard plugin, written from the program's calls; not the maker's code.
package com.inet.setupwizard;

import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.veto.VetoPower;
import com.inet.plugin.veto.VetoSemaphore;
import com.inet.plugin.veto.VetoType;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepProblems;
import com.inet.setupwizard.api.SetupStepsExecutionListener;
import com.inet.setupwizard.api.StepConfiguration;
import com.inet.setupwizard.api.StepConfigurationStorage;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepExecutionWarnings;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.api.StepsRepository;
import com.inet.setupwizard.basicsteps.permissions.init.MasterPasswordInitStep;
import com.inet.shared.utils.Version;

/**
 * The setup wizard: at the start of the server it runs the registered {@link SetupStep}s that have pending
 * tasks, in the order of their priorities, each with the settings its {@code updateConfiguration} gives. A migration
 * step ({@link SetupStep#getMigrationVersion()}) is left out if its plugin was already set up with that version or a
 * newer one, or with its current version. Steps that may run only once are recorded in the persistence ("setupwizard/executedsteps"), and
 * after a setup without failure the version of each plugin, as a JSON map in the configuration
 * ({@link ConfigKey#SETUP_LAST_MIGRATED_PLUGIN_VERSIONS}).
 */
@PluginInfo( id = "setupwizard", version = "1.0", description = "Runs the setup steps at the first start and after updates." )
public class SetupWizardPlugin implements ServerPlugin {

    /** The messages of the setup wizard. */
    public static final I18nMessages MSG = new I18nMessages( "com.inet.setupwizard.i18n.LanguageResources", SetupWizardPlugin.class );

    /** The logger of the setup wizard. */
    public static final Logger LOGGER = LogManager.getLogger( "Setup" );

    private static final String EXECUTED = "setupwizard/executedsteps";

    /**
     * The veto of the setup run: it comes after the vetoes that the steps need (the database, the server's start, the
     * users, the ticket index) and holds the later ones, the plugins' own indexes over the tables that their steps
     * make, until the run is done without failure.
     */
    public static final VetoType SETUP_VETO_TYPE = new VetoType( "setup", 590 );

    private final VetoSemaphore setupRun = new VetoSemaphore( MSG );

    @Override
    public void registerExtension( ServerPluginManager spm ) {
        // the platform's own step of a new installation: the master password of the master account
        MasterPasswordInitStep masterPassword = new MasterPasswordInitStep();
        spm.register( SetupStep.class, masterPassword );
        spm.register( SetupStepsExecutionListener.class, masterPassword );
        spm.register( VetoPower.class, new VetoPower() {
            @Override
            public VetoSemaphore checkForVeto() {
                return setupRun;
            }

            @Override
            public VetoType getType() {
                return SETUP_VETO_TYPE;
            }
        } );
    }

    /**
     * Starts the setup run in the background; vetoes of the steps (such as the database step's) hold the rest of the
     * start back until their step is done, and the setup's own veto holds the plugins' indexes until the run is done.
     * A run that failed keeps holding them, as the steps after the failed one did not make their tables.
     */
    @Override
    public void init( ServerPluginManager spm ) {
        Thread thread = new Thread( () -> {
            if( runSetup( spm ) ) {
                setupRun.complete( null );
            } else {
                setupRun.setStatusMessage( "The setup failed, see the log" );
            }
        }, "Setup Wizard" );
        thread.setDaemon( true );
        thread.start();
    }

    /**
     * Runs the pending setup steps in their order.
     * @param spm the plugin manager that holds the steps and listeners
     * @return true if all steps that ran succeeded
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    public static synchronized boolean runSetup( ServerPluginManager spm ) {
        List<SetupStep<?>> registered = new ArrayList<>();
        for( SetupStep step : spm.get( SetupStep.class ) ) {
            registered.add( step );
        }
        StepsRepository repository = new StepsRepository( registered );
        Set<String> executed = readExecuted();
        List<SetupStep<?>> pending = new ArrayList<>();
        List<StepKey> keys = new ArrayList<>();
        for( SetupStep<?> step : repository.getSteps() ) {
            if( isAllowed( step, executed ) && !isMigrated( spm, step ) && step.hasPendingTasks() ) {
                pending.add( step );
                keys.add( step.stepKey() );
            }
        }
        if( pending.isEmpty() ) {
            recordMigratedVersions( spm );
            return true;
        }
        List<SetupStepsExecutionListener> listeners = spm.get( SetupStepsExecutionListener.class );
        for( SetupStepsExecutionListener listener : listeners ) {
            listener.executionStarted( keys );
        }
        StepConfigurationStorage storage = new StepConfigurationStorage();
        Map<String, String> metaData = new HashMap<>();
        boolean restart = false;
        boolean success = true;
        List<StepKey> executedKeys = new ArrayList<>();
        for( SetupStep step : pending ) {
            StepKey key = step.stepKey();
            if( !step.hasPendingTasks() ) {
                continue;
            }
            try {
                StepConfiguration config = step.updateConfiguration( storage, repository, null, key );
                if( config == null ) {
                    config = new EmptyStepConfig();
                }
                SetupStepProblems problems = step.findProblemsWithConfig( config );
                if( problems != null && problems.hasErrors() ) {
                    throw new StepExecutionException( String.join( "; ", problems.getErrors() ) );
                }
                storage.put( key, config );
                LOGGER.info( "Setup step " + key + ": " + step.getStepDisplayName() );
                step.execute( config, metaData );
                restart |= step.doesRequireToRestartServerAfterExecution( config );
                executed.add( key.getKey() );
                executedKeys.add( key );
                writeExecuted( executed );
            } catch( Throwable th ) {
                // later steps build on the earlier ones, so the run stops at the first failure
                LOGGER.error( th );
                StepExecutionWarnings.get().error( () -> "Setup step " + key + " failed: " + th );
                success = false;
                for( SetupStepsExecutionListener listener : listeners ) {
                    try {
                        listener.executionFailed( "Setup step " + key + " failed: " + th, th, new ArrayList<>( executedKeys ) );
                    } catch( Throwable th2 ) {
                        LOGGER.error( th2 );
                    }
                }
                break;
            }
        }
        if( success ) {
            recordMigratedVersions( spm );
            for( SetupStepsExecutionListener listener : listeners ) {
                try {
                    listener.executionPhaseFinished( restart, new ArrayList<>( executedKeys ) );
                } catch( Throwable th ) {
                    LOGGER.error( th );
                }
            }
        }
        for( SetupStepsExecutionListener listener : listeners ) {
            try {
                listener.setupCompleted( restart );
            } catch( Throwable th ) {
                LOGGER.error( th );
            }
        }
        return success;
    }

    private static boolean isAllowed( SetupStep<?> step, Set<String> executed ) {
        return step.getExecutionRestriction() != SetupStep.ExecutionRestriction.ONLY_ONCE || !executed.contains( step.stepKey().getKey() );
    }

    /**
     * @return true if the step is a migration and its plugin was already set up with the version it migrates to or
     *         with the plugin's current version (a migration runs on updates, not on every start)
     */
    private static boolean isMigrated( ServerPluginManager spm, SetupStep<?> step ) {
        Version target = step.getMigrationVersion();
        String pluginId = spm.getPluginIDForExtension( step );
        Version last = pluginId == null ? null : getMigratedVersion( pluginId );
        if( target == null || last == null ) {
            return false;
        }
        ServerPluginDescription desc = spm.getPluginDescription( pluginId );
        Object current = desc == null ? null : desc.getVersion();
        return last.isHigherOrEquals( target ) || (current != null && last.isHigherOrEquals( new Version( current.toString() ) ));
    }

    /**
     * Returns the version of a plugin that the last complete setup ran with.
     * @param pluginId the id of the plugin
     * @return the version, or null if no setup ran with the plugin
     */
    public static Version getMigratedVersion( String pluginId ) {
        String version = readMigratedVersions().get( pluginId );
        return version == null ? null : new Version( version );
    }

    private static void recordMigratedVersions( ServerPluginManager spm ) {
        Map<String, String> versions = readMigratedVersions();
        for( String id : spm.getAvailablePlugins() ) {
            ServerPluginDescription desc = spm.getPluginDescription( id );
            Object version = desc == null ? null : desc.getVersion();
            if( version != null && !version.toString().isEmpty() ) {
                versions.put( id, version.toString() );
            }
        }
        ConfigurationManager.getInstance().getCurrent().put( ConfigKey.SETUP_LAST_MIGRATED_PLUGIN_VERSIONS, IOFunctions.toJsonNullable( versions ) );
    }

    /**
     * @return the plugin versions of the last complete setup from the configuration, by plugin id
     */
    @SuppressWarnings( "unchecked" )
    private static Map<String, String> readMigratedVersions() {
        Map<String, String> map = new TreeMap<>();
        String text = ConfigurationManager.getInstance().getCurrent().get( ConfigKey.SETUP_LAST_MIGRATED_PLUGIN_VERSIONS );
        Map<String, Object> stored = IOFunctions.fromJsonNullable( text, HashMap.class );
        if( stored != null ) {
            stored.forEach( ( id, version ) -> {
                if( version != null ) {
                    map.put( id, version.toString() );
                }
            } );
        }
        return map;
    }

    private static Set<String> readExecuted() {
        Set<String> keys = new LinkedHashSet<>();
        try {
            String text = Persistence.getInstance().resolve( EXECUTED ).getString();
            if( text != null ) {
                for( String line : text.split( "\\R" ) ) {
                    if( !line.isBlank() ) {
                        keys.add( line.trim() );
                    }
                }
            }
        } catch( UncheckedIOException e ) {
            LOGGER.error( e );
        }
        return keys;
    }

    private static void writeExecuted( Set<String> keys ) {
        PersistenceEntry entry = Persistence.getInstance().resolve( EXECUTED );
        entry.setString( String.join( "\n", keys ) );
    }

    @Override
    public void reset() {
    }

    @Override
    public void restart() {
    }
}
