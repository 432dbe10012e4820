// Stand-in for the platform's web server setup step, written from the program's calls; not the maker's code.
package com.inet.setupwizard.basicsteps.defaultwebserver.newinstallation;

import java.net.URL;
import java.nio.file.Path;
import java.util.Map;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.lib.util.NetworkFunctions;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepConfigurationStorage;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.api.StepsRepository;
import com.inet.setupwizard.basicsteps.webserver.ProxySetupMetaData;
import com.inet.setupwizard.basicsteps.webserver.ProxySetupMetaDataInConfigurationIO;
import com.inet.setupwizard.basicsteps.webserver.ProxySetupMetaDataReader;
import com.inet.setupwizard.basicsteps.webserver.WebServerStepConfig;
import com.inet.setupwizard.basicsteps.webserver.WebServerStepConfigurationUpdater;
import com.inet.shared.servlet.PortChecker;

/**
 * The step that decides how the server is reached: by itself, or behind a Microsoft IIS proxy that a subclass
 * sets up in {@link #executeIIS(WebServerStepConfig)}. The decision is recorded as proxy setup; a server reached by itself
 * gets its server URL.
 */
public abstract class DefaultWebServerStep extends SetupStep<WebServerStepConfig> {

    /** The key of the step. */
    public static final StepKey KEY = new StepKey( "webserver" );

    private final Path baseDir;

    private final WebServerStepConfigurationUpdater updater;

    /**
     * @param baseDir the folder of the installation
     * @param portChecker checks ports
     * @param updater gives the settings
     * @param metaDataReader reads the recorded proxy setup
     */
    public DefaultWebServerStep( Path baseDir, PortChecker portChecker, WebServerStepConfigurationUpdater updater, ProxySetupMetaDataReader metaDataReader ) {
        this.baseDir = baseDir;
        this.updater = updater;
    }

    /**
     * @return the folder of the installation
     */
    protected Path getBaseDir() {
        return baseDir;
    }

    /**
     * Returns a resource of the step's pages.
     * @param resource the path of the resource
     * @return the URL, or null
     */
    public abstract URL resourceURL( String resource );

    /**
     * Sets up the Microsoft IIS proxy.
     * @param configuration the settings
     * @throws StepExecutionException if it fails
     */
    protected abstract void executeIIS( WebServerStepConfig configuration ) throws StepExecutionException;

    @Override
    public StepKey stepKey() {
        return KEY;
    }

    @Override
    public String getStepDisplayName() {
        return "Web server";
    }

    @Override
    public SetupStepPriority getPriority() {
        return new SetupStepPriority( 20 );
    }

    @Override
    public WebServerStepConfig updateConfiguration( StepConfigurationStorage storage, StepsRepository repository, WebServerStepConfig currentConfig,
                                                    StepKey key ) {
        return updater.update( currentConfig );
    }

    @Override
    public void execute( WebServerStepConfig config, Map<String, String> metaData ) throws StepExecutionException {
        if( config.iis() ) {
            executeIIS( config );
        } else {
            // reached by itself: the server URL of a standalone installation, http://<host>:<listener port>/, as the
            // program's own migration and proxy removal write it
            String port = ConfigurationManager.getInstance().getCurrent().get( ConfigKey.LISTENER_PORT ).trim();
            new ServerURLConfigValueSetter().setServerURLInCurrentConfiguration( false, NetworkFunctions.getCanonicalLocalHostName(), Integer.parseInt( port ), "" );
        }
        new ProxySetupMetaDataInConfigurationIO().save( new ProxySetupMetaData( config.iis() ? "iis" : "standalone", config.iis() ? config.context() : "",
                                                                                config.protocol(), "" ) );
    }

    @Override
    public InfoMessageGetter getExecutionInfoMessage( WebServerStepConfig config ) {
        return this::getStepDisplayName;
    }
}
