/*
 * Refreshes an already installed proxy when updating from version 8 or above. It reads the stored
 * proxy metadata and branches on its type. For "iis" it reinstalls the IIS application and
 * rewrites the client ports; for "apache" it removes the Apache proxy, which leaves standalone
 * metadata behind. Afterwards it stamps the running version into the metadata and saves it. The
 * step runs at most once per setup.
 */
package com.inet.helpdesk.plugins.setupwizard.steps.updateproxy;

import static com.inet.setupwizard.api.SetupLogger.LOGGER;

import com.inet.helpdesk.plugins.setupwizard.api.HelpDeskSetupMode;
import com.inet.helpdesk.plugins.setupwizard.api.HelpDeskSetupModeChecker;
import com.inet.helpdesk.plugins.setupwizard.migrators.configmigration.MigrationDirectories;
import com.inet.helpdesk.plugins.setupwizard.steps.webserver.IisProxyInstaller;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.basicsteps.updatewebserver.UpdateWebServerStep;
import com.inet.setupwizard.basicsteps.webserver.ListenerPortSetter;
import com.inet.setupwizard.basicsteps.webserver.ProxySetupMetaData;
import com.inet.setupwizard.basicsteps.webserver.ProxySetupMetaDataInConfigurationIO;

import java.nio.file.Path;
import java.util.Optional;

/**
 * Class installing the current server version to a pre-existing proxy. It overrides the Execute Method from
 * UpdateWebServer.
 */
public class ProxyUpdateStep extends UpdateWebServerStep {

    /**
     * Used for every read, save and delete of the proxy metadata in this step.
     */
    private ProxySetupMetaDataInConfigurationIO metaDataIO = new ProxySetupMetaDataInConfigurationIO();

    @Override
    public boolean hasPendingTasks() {
        // Pending only when the last mode check found an update from version 8 or above and the
        // inherited `isProxyInstalled` test accepts the stored metadata.
        return HelpDeskSetupModeChecker.isModeOfTheLastCheck(HelpDeskSetupMode.UPDATE_FROM_VERSION_8_OR_ABOVE)
            && isProxyInstalled(metaDataIO);
    }

    @Override
    public SetupStep.ExecutionRestriction getExecutionRestriction() {
        return SetupStep.ExecutionRestriction.ONCE_PER_SETUP;
    }

    @Override
    public void execute0(EmptyStepConfig configuration) throws StepExecutionException {
        ProxySetupMetaData metaData = metaDataIO.read();
        // The parent of the install directory is passed on; `IisProxyInstaller` looks for a
        // `Client` folder under it.
        Path installDir = MigrationDirectories.getInstallDir().toAbsolutePath().getParent();
        switch (metaData.getProxyType()) {
            case "iis":
                LOGGER.info("[Proxy] Update the MS IIS Proxy");
                // If `appcmd` fails, `installIisAndUpdatePorts` reports
                // `AdditionalActionRequiredException`, which leaves the client ports and the
                // version stamp below unwritten.
                new IisProxyInstaller(installDir,
                    new ListenerPortSetter(), new ClientPortUpdater()).installIisAndUpdatePorts(metaData.getContext(),
                        metaData.getProtocol());
                break;
            case "apache":
                new ApacheProxyCleaner().clearApacheProxy(Optional.of(metaData.getContext()));
                // Re-reading picks up the standalone metadata that `clearApacheProxy` just saved,
                // so the version is stamped on it rather than on the old Apache record.
                metaData = metaDataIO.read();
                break;
            default:
                // Any other type, including "standalone", stops the step before the metadata is
                // rewritten.
                throw new IllegalStateException("This step cannot be executed for standalone");
        }
        String version = ServerPluginManager.getInstance()
            .getSingleInstance(ApplicationDescription.class)
            .getVersion()
            .toString();
        metaData.setVersion(version);
        metaDataIO.save(metaData);
    }

    /**
     * Removes the stored proxy metadata completely instead of rewriting it.
     */
    protected void deleteProxyMetaData() {
        metaDataIO.delete();
    }
}
