// Stand-in for the platform's web server update step, written from the program's calls; not the maker's code.
package com.inet.setupwizard.basicsteps.updatewebserver;

import java.util.Map;

import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepConfigurationStorage;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepExecutionWarnings;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.api.StepsRepository;
import com.inet.setupwizard.basicsteps.webserver.ProxySetupMetaData;
import com.inet.setupwizard.basicsteps.webserver.ProxySetupMetaDataInConfigurationIO;

/**
 * The step that updates a proxy in front of the server after an update; the subclass does the work in
 * {@link #execute0(EmptyStepConfig)}.
 */
public abstract class UpdateWebServerStep extends SetupStep<EmptyStepConfig> {

    /** The key of the step. */
    public static final StepKey KEY = new StepKey( "updatewebserver" );

    /**
     * Updates the proxy.
     * @param config the settings
     * @throws StepExecutionException if it fails
     */
    public abstract void execute0( EmptyStepConfig config ) throws StepExecutionException;

    /**
     * @param io the recorded proxy setup
     * @return true if a proxy (not the server by itself) was set up
     */
    protected static boolean isProxyInstalled( ProxySetupMetaDataInConfigurationIO io ) {
        ProxySetupMetaData data = io.read();
        return data != null && !"standalone".equals( data.getProxyType() );
    }

    /**
     * Reports that the proxy update needs an action of the administrator.
     * @param e the cause
     */
    public static void addStepExecutionWarningForProxyUpdateError( AdditionalActionRequiredException e ) {
        StepExecutionWarnings.get().warn( () -> "The web server proxy could not be updated and must be set up again: "
                                                + (e.getCause() != null ? e.getCause().getMessage() : e.getMessage()) );
    }

    @Override
    public StepKey stepKey() {
        return KEY;
    }

    @Override
    public String getStepDisplayName() {
        return "Update web server";
    }

    @Override
    public SetupStepPriority getPriority() {
        return new SetupStepPriority( 21 );
    }

    @Override
    public EmptyStepConfig updateConfiguration( StepConfigurationStorage storage, StepsRepository repository, EmptyStepConfig currentConfig, StepKey key ) {
        return currentConfig != null ? currentConfig : new EmptyStepConfig();
    }

    @Override
    public void execute( EmptyStepConfig config, Map<String, String> metaData ) throws StepExecutionException {
        execute0( config );
    }

    @Override
    public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig config ) {
        return this::getStepDisplayName;
    }
}
