/*
 * Refreshes an already installed IIS or Apache proxy during an update from version 8 or later,
 * based on proxy metadata stored in the configuration. hasPendingTasks enables the step only in
 * that installation mode and only when a proxy is installed. execute0 reads the metadata and
 * branches on the stored proxy type: IIS is reconfigured and Apache is cleaned up. It then stamps
 * the metadata with the running server version and saves it through the same IO object.
 */
package com.inet.helpdesk.plugins.setupwizard.steps.updateproxy;

import com.inet.helpdesk.plugins.setupwizard.InstallationMode;
import com.inet.helpdesk.plugins.setupwizard.SetupModeDetector;
import com.inet.helpdesk.plugins.setupwizard.steps.configmigration.MigrationPaths;
import com.inet.helpdesk.plugins.setupwizard.steps.migrateproxy.ApacheProxyCleaner;
import com.inet.helpdesk.plugins.setupwizard.steps.webserver.IisAppConfigurator;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.basicsteps.updatewebserver.UpdateWebServerStep;
import com.inet.setupwizard.basicsteps.webserver.ListenerPortSetter;
import com.inet.setupwizard.basicsteps.webserver.ProxySetupMetaData;
import com.inet.setupwizard.basicsteps.webserver.ProxySetupMetaDataInConfigurationIO;

import java.nio.file.Path;
import java.util.Optional;

/**
 * Update the installed MS IIS or Apache proxy for Version 8 or above.
 */
public class ProxyUpdateStep extends UpdateWebServerStep {

    /**
     * Every read, save and delete in this class goes through this one configuration IO instance,
     * including the pending check and deleteProxyMetaData.
     */
    private ProxySetupMetaDataInConfigurationIO proxyMetaDataIO = new ProxySetupMetaDataInConfigurationIO();

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasPendingTasks() {
        return SetupModeDetector.isMode(InstallationMode.UPDATE_FROM_VERSION_8_OR_ABOVE) && isProxyInstalled(proxyMetaDataIO);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SetupStep.ExecutionRestriction getExecutionRestriction() {
        return SetupStep.ExecutionRestriction.ONCE_PER_SETUP;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void execute0(EmptyStepConfig executionConfiguration) throws StepExecutionException {

        ProxySetupMetaData metaData = proxyMetaDataIO.read();

        // The parent of the absolute new installation directory is used as the base, so a new
        // install dir of /x/hd/server gives /x/hd.
        Path installDir = MigrationPaths.getNewInstallDir().toAbsolutePath().getParent();

        switch (metaData.getProxyType()) {

            case "iis":
                SetupLogger.LOGGER.info("[Proxy] Update the MS IIS Proxy");
                // IisAppConfigurator copies the client scripts into Client/scripts and re-runs the
                // appcmd setup, wrapping an appcmd failure in AdditionalActionRequiredException.
                // It then rewrites the client ports, unless the server's connector port is still
                // 0.
                IisAppConfigurator configurator = new IisAppConfigurator(installDir, new ListenerPortSetter(), new ClientPortsUpdater());
                configurator.executeUpdate(metaData.getContext(), metaData.getProtocol());
                break;

            case "apache":
                new ApacheProxyCleaner().clearApacheProxy(Optional.of(metaData.getContext()));
                // Re-reading after the cleanup means the version stamp below is saved onto what is
                // stored now, not onto the copy read before the cleanup.
                metaData = proxyMetaDataIO.read();
                break;

            default:
                // Any other stored type, standalone included, has no proxy to update and aborts
                // the step.
                throw new IllegalStateException("This step cannot be executed for standalone");
        }

        // update with current server version
        ApplicationDescription applicationDescription = ServerPluginManager.getInstance().getSingleInstance(ApplicationDescription.class);
        String newVersion = applicationDescription.getVersion().toString();
        // Both proxy branches reach this point, so the saved metadata always records the server
        // version it was last updated for.
        metaData.setVersion(newVersion);
        proxyMetaDataIO.save(metaData);
    }

    /**
     * Deletes the stored proxy meta data.
     */
    protected void deleteProxyMetaData() {
        proxyMetaDataIO.delete();
    }
}
