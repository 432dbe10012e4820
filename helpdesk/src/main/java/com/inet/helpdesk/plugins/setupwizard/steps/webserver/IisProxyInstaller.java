/*
 * Registers the helpdesk client scripts as an application in the IIS "Default Web Site" on
 * Windows. Both public methods first copy the IIS script resources into
 * `<installDir>/Client/scripts`. They then run a fixed series of `appcmd.exe` calls that create
 * the application, point it at that folder, unlock the authentication sections and set the
 * protocols. `installIis` afterwards stores the listening port in the configuration.
 * `installIisAndUpdatePorts` instead writes the configured port into the client scripts and
 * reports an IIS failure as `AdditionalActionRequiredException`.
 */
package com.inet.helpdesk.plugins.setupwizard.steps.webserver;

import com.inet.helpdesk.plugins.setupwizard.steps.updateproxy.ClientPortUpdater;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.basicsteps.defaultwebserver.resources.DefaultResourceExtractor;
import com.inet.setupwizard.basicsteps.updatewebserver.AdditionalActionRequiredException;
import com.inet.setupwizard.basicsteps.webserver.ListenerPortSetter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Installer for the IIS proxy
 * 
 */
public class IisProxyInstaller {
    private final ListenerPortSetter portSetter;

    private Path installDir;

    /**
     * May be null; only `installIisAndUpdatePorts` uses it, so a null value only matters there.
     */
    private ClientPortUpdater clientPortUpdater;

    /**
     * @param installDir the Helpdesk installation directory
     * @param listenerPortSetter a ListenerPortSetter
     */
    public IisProxyInstaller(Path installDir, ListenerPortSetter listenerPortSetter,
            ClientPortUpdater clientPortUpdater) {
        if (installDir == null) {
            throw new IllegalArgumentException("installation directory path must not be null");
        }
        if (listenerPortSetter == null) {
            throw new IllegalArgumentException("listener port setter must not be null");
        }
        this.clientPortUpdater = clientPortUpdater;
        this.installDir = installDir;
        this.portSetter = listenerPortSetter;
    }

    /**
     * Install the Helpdesk plugin in the IIS.
     * 
     * @param context the helpdesk context
     * @throws StepExecutionException when the install was not successful
     */
    public void installIis(String context, String protocol) throws StepExecutionException {
        prepareClientDirectory();
        runAppCmdSetup(context, protocol);
        // Runs only when the script extraction and all `appcmd` calls succeeded, because any of
        // them throws before this line.
        portSetter.setPortThatServerIsListeningOnIntoCurrentConfig();
    }

    /**
     * Reinstall the IIS proxy and set the new ports into the Client scripts.
     * 
     * @param context the helpdesk context
     * @param protocol the protocols enabled for the IIS application
     * @throws StepExecutionException when the client scripts could not be prepared
     * @throws AdditionalActionRequiredException when the IIS configuration failed
     */
    public void installIisAndUpdatePorts(String context, String protocol)
            throws AdditionalActionRequiredException, StepExecutionException {
        prepareClientDirectory();
        try {
            runAppCmdSetup(context, protocol);
        } catch (StepExecutionException e) {
            // Script extraction errors are not wrapped here; only `appcmd` problems become
            // `AdditionalActionRequiredException`.
            throw new AdditionalActionRequiredException(e);
        }
        clientPortUpdater.updateClientPorts();
    }

    private void prepareClientDirectory() throws StepExecutionException {
        extractScripts(installDir.resolve("Client"));
    }

    private void runAppCmdSetup(String context, String protocol) throws StepExecutionException {
        // The tool is expected under `%WINDIR%\system32\inetsrv`.
        Path appcmdPath = Paths.get(System.getenv("WINDIR"), "system32", "inetsrv", "appcmd.exe");
        if (!Files.isExecutable(appcmdPath)) {
            throw new StepExecutionException("The AppCmd.exe command line could not be found");
        }
        // Example: context "helpdesk" and install dir `C:\HD` give application path `/helpdesk`
        // and physical path `C:\HD\Client\scripts`.
        String abspath = installDir.toAbsolutePath().toString();

        runAppCmd(appcmdPath, "add", "app", "/site.name:Default Web Site", "/path:/" + context,
            "/physicalPath:" + abspath + "\\Client\\scripts", "/applicationPool:DefaultAppPool");
        // Setting the physical path again after `add` makes the application point at the scripts
        // folder even if it already existed.
        runAppCmd(appcmdPath, "set", "app", "/app.name:Default Web Site/" + context,
            "/[path='/'].physicalPath:" + abspath + "\\Client\\scripts");
        // The authentication sections are unlocked so that the per-application overrides below,
        // which turn Windows and basic authentication off, can be written.
        runAppCmd(appcmdPath, "unlock", "config", "/section:basicAuthentication");
        runAppCmd(appcmdPath, "unlock", "config", "/section:windowsAuthentication");
        // Registers the JNLP MIME type so that IIS serves `.jnlp` files from the site.
        runAppCmd(appcmdPath, "set", "config", "/section:staticContent",
            "/+[fileExtension='.jnlp',mimeType='application/x-java-jnlp-file']");
        runAppCmd(appcmdPath, "set", "config", "Default Web Site/" + context,
            "-section:system.webServer/security/authentication/windowsAuthentication", "/enabled:False");
        runAppCmd(appcmdPath, "set", "config", "Default Web Site/" + context,
            "-section:system.webServer/security/authentication/basicAuthentication", "/enabled:False");
        runAppCmd(appcmdPath, "set", "app", "/app.name:Default Web Site/" + context, "/enabledProtocols:" + protocol);
    }

    @SuppressFBWarnings(value = "COMMAND_INJECTION",
                        justification = "Private API, injection possible, but requires setup-execution (server-access)")
    private void runAppCmd(Path appcmdPath, String... args) throws StepExecutionException {
        try {
            StringBuilder command = new StringBuilder();
            // Each part is wrapped in double quotes so that values with spaces, such as "Default
            // Web Site", stay one argument.
            command.append("\"").append(appcmdPath.toAbsolutePath().toString()).append("\"");
            for (String arg : args) {
                command.append(" ").append("\"").append(arg).append("\"");
            }
            Process process = Runtime.getRuntime().exec(command.toString());
            // Standard input is closed and stderr is drained on its own thread while stdout is
            // drained here. This keeps a full output pipe from blocking the process before
            // `waitFor` returns.
            process.getOutputStream().close();
            Thread errorDrainer = new Thread(() -> drain(process.getErrorStream()));
            errorDrainer.start();
            drain(process.getInputStream());
            // The exit code is not read. This method only fails when an exception is thrown while
            // launching, draining or waiting, and every such exception becomes a
            // `StepExecutionException`.
            process.waitFor();
            errorDrainer.join();
        } catch (Exception e) {
            throw new StepExecutionException(e);
        }
    }

    /**
     * Reads the stream to its end, discards the bytes and closes it.
     */
    private static void drain(InputStream in) {
        try (InputStream stream = in) {
            stream.transferTo(OutputStream.nullOutputStream());
        } catch (IOException e) {
            // output is not used
        }
    }

    /**
     * Creates the scripts folder if needed and copies four bundled resources into it. Any I/O
     * failure stops the install as a `StepExecutionException`.
     */
    private void extractScripts(Path clientDir) throws StepExecutionException {
        Path scriptDir = clientDir.resolve("scripts");
        try {
            if (!Files.exists(scriptDir))
                Files.createDirectories(scriptDir);
            new DefaultResourceExtractor().copyResourceToDir("web.config", scriptDir);
            new DefaultResourceExtractor().copyResourceToDir("ClientProxy.vb", scriptDir);
            new DefaultResourceExtractor().copyResourceToDir("default.aspx", scriptDir);
            new DefaultResourceExtractor().copyResourceToDir("index.htm", scriptDir);
        } catch (IOException e) {
            throw new StepExecutionException(e);
        }
    }
}
