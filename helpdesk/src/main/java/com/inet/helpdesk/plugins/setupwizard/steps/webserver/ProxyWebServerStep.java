/*
 * Web server step for new installations. It is pending only while no proxy metadata has been
 * stored. Its IIS branch hands the chosen context and protocol to `IisProxyInstaller`, which
 * receives the parent of the installation directory. Resources are looked up relative to
 * `DefaultWebServerStep`, so the inherited page resources are found from this subclass.
 */
package com.inet.helpdesk.plugins.setupwizard.steps.webserver;

import com.inet.helpdesk.plugins.setupwizard.migrators.configmigration.MigrationDirectories;
import com.inet.helpdesk.plugins.setupwizard.steps.updateproxy.ClientPortUpdater;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.basicsteps.defaultwebserver.newinstallation.DefaultWebServerStep;
import com.inet.setupwizard.basicsteps.webserver.ListenerPortSetter;
import com.inet.setupwizard.basicsteps.webserver.ProxySetupMetaDataReader;
import com.inet.setupwizard.basicsteps.webserver.WebServerStepConfig;
import com.inet.setupwizard.basicsteps.webserver.WebServerStepConfigurationUpdater;
import com.inet.shared.servlet.PortChecker;

import java.net.URL;
import java.nio.file.Path;

/**
 * It is used for new installations
 */
public class ProxyWebServerStep extends DefaultWebServerStep {

    /**
     * Kept here as well as in the parent so that `hasPendingTasks` can check for stored metadata.
     */
    private ProxySetupMetaDataReader metaDataReader;

    public ProxyWebServerStep(PortChecker portChecker, WebServerStepConfigurationUpdater configurationWriter,
            ProxySetupMetaDataReader metaDataReader) {
        // The parent of the install directory is used as the base, matching what `executeIIS`
        // passes to the installer.
        super(MigrationDirectories.getInstallDir().toAbsolutePath().getParent(), portChecker, configurationWriter,
            metaDataReader);
        this.metaDataReader = metaDataReader;
    }

    @Override
    public boolean hasPendingTasks() {
        // Once any proxy metadata has been saved, the step no longer offers itself.
        return isProxyMetaDataMissing();
    }

    private boolean isProxyMetaDataMissing() {
        return metaDataReader.read() == null;
    }

    @Override
    public URL resourceURL(String subPath) {
        // Resolving against the parent class keeps resource paths relative to
        // `DefaultWebServerStep`'s package.
        return DefaultWebServerStep.class.getResource(subPath);
    }

    @Override
    protected void executeIIS(WebServerStepConfig configuration) throws StepExecutionException {
        Path installDir = MigrationDirectories.getInstallDir().toAbsolutePath().getParent();
        // `installIis` is used here, so the listening port is written into the configuration
        // rather than into the client scripts.
        new IisProxyInstaller(installDir,
            new ListenerPortSetter(), new ClientPortUpdater()).installIis(configuration.context(),
                configuration.protocol());
    }
}
