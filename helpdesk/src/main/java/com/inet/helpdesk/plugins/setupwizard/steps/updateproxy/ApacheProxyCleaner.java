/*
 * Retires an Apache proxy setup and turns the installation into a standalone server.
 * `clearApacheProxy` posts an HTML warning to the step's result messages. On Linux it then deletes
 * the PHP proxy scripts, rebuilds the server URL from the local host name and listener port, and
 * drops a login URL that still points at the proxy context. On every OS it finally saves proxy
 * metadata of type "standalone" over "http" with the running version. The private helpers read the
 * `contextName` field, which only `clearApacheProxy` sets, so it must run first.
 */
package com.inet.helpdesk.plugins.setupwizard.steps.updateproxy;

import static com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin.MSG;
import static com.inet.setupwizard.api.SetupLogger.LOGGER;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.lib.core.OS;
import com.inet.lib.util.FileHelper;
import com.inet.lib.util.NetworkFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.api.StepExecutionWarnings;
import com.inet.setupwizard.basicsteps.defaultwebserver.newinstallation.ServerURLConfigValueSetter;
import com.inet.setupwizard.basicsteps.webserver.ProxySetupMetaData;
import com.inet.setupwizard.basicsteps.webserver.ProxySetupMetaDataInConfigurationIO;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

public class ApacheProxyCleaner {
    public static final String loginUrlKey = ConfigKey.PERMISSION_LOGINURL.getKey();

    /**
     * Holds the proxy context for `clearLoginUrl`; it stays null until `clearApacheProxy` stores
     * it.
     */
    private Optional<String> contextName;

    /**
     * @param contextName the context of the HELPDESK applications
     */
    public void clearApacheProxy(Optional<String> contextName) {
        this.contextName = contextName;
        LOGGER.info("[Proxy] Clear Apache Proxy");

        // The supplier builds the message from two localized texts; both are HTML-encoded and only
        // the bold label markup around the hint is left raw.
        StepExecutionWarnings.get()
            .info(() -> {
                String warning =
                    StringFunctions.encodeHTML(MSG.getMsg("webserver.postMessage.apache.noLongerSupported"));
                String hint = StringFunctions.encodeHTML(MSG.getMsg("webserver.postMessage.apache.attention"));
                return String.format("<b class=\"text-danger\">%s:</b> ", hint)
                    + warning;
            });

        // Only on Linux are the proxy scripts, server URL and login URL touched; other systems
        // still get the warning and the standalone metadata.
        if (OS.isLinux()) {
            removeProxyScripts();
            updateServerUrl();
            clearLoginUrl();
        }

        String version = ServerPluginManager.getInstance()
            .getSingleInstance(ApplicationDescription.class)
            .getVersion()
            .toString();
        // This overwrites the stored metadata, which is why `ProxyUpdateStep` reads it again after
        // calling this method.
        new ProxySetupMetaDataInConfigurationIO().save(new ProxySetupMetaData("standalone", "", "http", version));
    }

    private void clearLoginUrl() {
        String loginUrl = ConfigurationManager.getInstance()
            .getCurrent()
            .get(ConfigKey.PERMISSION_LOGINURL.getKey());
        if (loginUrl == null || loginUrl.isEmpty()) {
            // skipping
        } else if (!contextName.isPresent()) {
            LOGGER.warn("[Proxy] No context was defined for apache proxy.");
        } else if (loginUrl.endsWith(contextName.get() + "/login.php")) {
            ConfigurationManager.getInstance()
                .getCurrent()
                .put(ConfigKey.PERMISSION_LOGINURL.getKey(), null);
            LOGGER.info("[Proxy] Cleard the LoginURL config value.");

            StepExecutionWarnings.get()
                .info(() -> StringFunctions.encodeHTML(MSG.getMsg("webserver.postMessage.apache.hintForPam")));
        } else {
            LOGGER.info("[Proxy] Leave custom LoginURL: " + loginUrl);
        }
    }

    /**
     * A missing or non-numeric listener port makes `Integer.valueOf` throw
     * `NumberFormatException`. The server URL is then left as it was and the error is only logged.
     */
    private void updateServerUrl() {
        ServerURLConfigValueSetter setter = new ServerURLConfigValueSetter();
        try {
            int port = Integer.valueOf(ConfigurationManager.getInstance()
                .getCurrent()
                .get(ConfigKey.LISTENER_PORT.getKey()));
            setter.setServerURLInCurrentConfiguration(false, NetworkFunctions.getCanonicalLocalHostName(), port, "");
        } catch (NumberFormatException e) {
            LOGGER.error("[Proxy] Cannot set Server URL to default value");
            LOGGER.error(e);
        }
    }

    private void removeProxyScripts() {
        // The relative path is resolved against the process working directory, one level up into
        // `Client/scripts`.
        Path dir = Paths.get("../Client/scripts");
        deleteScript(dir.resolve("login.php"));
        deleteScript(dir.resolve("client.php"));
        deleteScript(dir.resolve("ClientProxy.php"));
        deleteScript(dir.resolve("proxy.php"));
    }

    /**
     * A missing file or a failed deletion is only logged, so the remaining scripts are still
     * processed and the setup goes on.
     */
    private void deleteScript(Path scriptFile) {
        if (!Files.isRegularFile(scriptFile)) {
            LOGGER.warn(String.format("[Proxy] %s file does not exist", scriptFile.getFileName()));
            return;
        }
        try {
            FileHelper.deleteFileIfExists(scriptFile);
        } catch (IOException e) {
            LOGGER.warn(String.format("[Proxy] %s file cannot be removed - may happen if the Apache Webserver used this file.",
                scriptFile.getFileName()));
            LOGGER.warn(e);
        }
    }
}
