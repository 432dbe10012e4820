/*
 * Adapts the default web server step so that choosing IIS also deploys the Helpdesk client
 * scripts. It applies to new installations and to updates from version 8 or later, and only while
 * no proxy metadata is stored. It reuses the base step's resources. The IIS branch hands off to
 * IisAppConfigurator: the client scripts are copied, the IIS application is created through
 * appcmd, and the listener port is written into the current configuration.
 */
package com.inet.helpdesk.plugins.setupwizard.steps.webserver;

import com.inet.helpdesk.plugins.setupwizard.InstallationMode;
import com.inet.helpdesk.plugins.setupwizard.SetupModeDetector;
import com.inet.helpdesk.plugins.setupwizard.steps.configmigration.MigrationPaths;
import com.inet.helpdesk.plugins.setupwizard.steps.updateproxy.ClientPortsUpdater;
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
 * Webserver IIS version specific for Helpdesk
 * <p>
 * This webserver step differs from the default one because it will also copy client script to the clients folder in the new installation directory.
 */
public class IisWebServerStep extends DefaultWebServerStep {

    private ProxySetupMetaDataReader proxyMetaDataReader;

    public IisWebServerStep(PortChecker portChecker, WebServerStepConfigurationUpdater webServerStepConfigUpdater, ProxySetupMetaDataReader proxyMetaDataReader) {
        // The base step receives the parent of the new installation directory, the same base that
        // executeIIS passes to IisAppConfigurator.
        super(MigrationPaths.getNewInstallDir().toAbsolutePath().getParent(), portChecker, webServerStepConfigUpdater, proxyMetaDataReader);
        this.proxyMetaDataReader = proxyMetaDataReader;
    }

    @Override
    public boolean hasPendingTasks() {

        // Excludes only updates from below 8, which are handled by the migration steps.
        boolean isModeValid = !SetupModeDetector.isMode(InstallationMode.UPDATE_FROM_VERSION_BELOW_8);
        return isModeValid && isProxyMetaDataMissing();
    }

    private boolean isProxyMetaDataMissing() {

        // A null result means no proxy was set up yet, which is when this step still has work.
        return proxyMetaDataReader.read() == null;
    }

    @Override
    public URL resourceURL(String resource) {

        // Resources are resolved relative to DefaultWebServerStep, so this subclass serves the
        // base step's files, not files from its own package.
        return DefaultWebServerStep.class.getResource(resource);
    }

    @Override
    protected void executeIIS(WebServerStepConfig executionConfiguration) throws StepExecutionException {

        Path installDir = MigrationPaths.getNewInstallDir().toAbsolutePath().getParent();

        IisAppConfigurator configurator = new IisAppConfigurator(installDir, new ListenerPortSetter(), new ClientPortsUpdater());
        // The context and protocol from the wizard configuration become the IIS application path
        // and its enabled protocols.
        configurator.executeNewInstallation(executionConfiguration.context(), executionConfiguration.protocol());
    }

}
