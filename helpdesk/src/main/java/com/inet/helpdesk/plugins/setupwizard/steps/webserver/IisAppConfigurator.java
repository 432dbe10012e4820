package com.inet.helpdesk.plugins.setupwizard.steps.webserver;

import com.inet.helpdesk.plugins.setupwizard.steps.updateproxy.ClientPortsUpdater;
import com.inet.helpdesk.plugins.setupwizard.steps.webserver.files.WebServerFilesExtractor;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.basicsteps.updatewebserver.AdditionalActionRequiredException;
import com.inet.setupwizard.basicsteps.webserver.ListenerPortSetter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Configures the IIS application that serves the client scripts
 */
public class IisAppConfigurator {

    private final WebServerFilesExtractor fileCopier = new WebServerFilesExtractor();

    private final ListenerPortSetter listenerPortSetter;

    private Path installDir;

    private ClientPortsUpdater clientPortsUpdater;

    public IisAppConfigurator(Path installDir, ListenerPortSetter listenerPortSetter, ClientPortsUpdater clientPortsUpdater) {

        // clientPortsUpdater is not checked here. A null value only fails once an update method
        // reaches updateClientPorts.
        if (installDir == null) {
            throw new IllegalArgumentException("installation directory path must not be null");
        }

        if (listenerPortSetter == null) {
            throw new IllegalArgumentException("listener port setter must not be null");
        }

        this.clientPortsUpdater = clientPortsUpdater;
        this.installDir = installDir;
        this.listenerPortSetter = listenerPortSetter;
    }

    /**
     * Execute the new IIS Application creation.
     *
     * @param context new context of the application inside IIS
     * @param protocol the protocol type (Http or/and Https)
     * @throws StepExecutionException if the client scripts could not be copied or IIS could not be configured
     */
    public void executeNewInstallation(String context, String protocol) throws StepExecutionException {

        // The scripts are copied first, so the IIS application is created pointing at a filled
        // folder.
        prepareClientFolder();
        configureIisApplication(context, protocol);
        // New installations store the listener port. The update methods rewrite the client script
        // ports instead.
        listenerPortSetter.setPortThatServerIsListeningOnIntoCurrentConfig();
    }

    /**
     * Executes the update of the iis web server.
     *
     * @param context new context of the application inside IIS
     * @param protocol the protocol type (Http or/and Https)
     * @throws AdditionalActionRequiredException if an user interaction is needed
     * @throws StepExecutionException if the client scripts could not be copied
     */
    public void executeUpdate(String context, String protocol) throws AdditionalActionRequiredException, StepExecutionException {

        prepareClientFolder();

        try {
            configureIisApplication(context, protocol);
        } catch (StepExecutionException e) {
            // Only IIS configuration failures become AdditionalActionRequiredException. Copy
            // failures from prepareClientFolder still surface as StepExecutionException.
            throw new AdditionalActionRequiredException(e);
        }

        clientPortsUpdater.updateClientPorts();
    }

    /**
     * Executes the update of the iis web server.
     *
     * @param context new context of the application inside IIS
     * @param protocol the protocol type (Http or/and Https)
     * @throws StepExecutionException if the client scripts could not be copied
     * @throws AdditionalActionRequiredException if an user interaction is needed
     */
    public void executeRepeatUpdate(String context, String protocol) throws StepExecutionException, AdditionalActionRequiredException {

        prepareClientFolder();

        try {
            configureIisApplication(context, protocol);
        } catch (StepExecutionException e) {
            throw new AdditionalActionRequiredException(e);
        }

        clientPortsUpdater.updateClientPorts();
    }

    /**
     * Copy all the client scripts into the client folder
     *
     * @throws StepExecutionException if the client scripts could not be copied
     */
    private void prepareClientFolder() throws StepExecutionException {

        // For example, an installDir of C:\HD gives C:\HD\Client\scripts as the physical path used
        // by IIS.
        Path clientFolder = installDir.resolve("Client");
        copyClientScripts(clientFolder);
    }

    /**
     * Create a web configuration in IIS
     *
     * @param context new context of the application inside IIS
     * @param protocol the protocol type (Http or/and Https)
     * @throws StepExecutionException if AppCmd.exe could not be found or executed
     */
    private void configureIisApplication(String context, String protocol) throws StepExecutionException {

        // WINDIR must be set, or Paths.get throws NullPointerException before the executable
        // check.
        Path appCmdPath = Paths.get(System.getenv("WINDIR"), "system32", "inetsrv", "appcmd.exe");
        if (!Files.isExecutable(appCmdPath)) {
            throw new StepExecutionException("The AppCmd.exe command line could not be found");
        }

        String path = installDir.toAbsolutePath().toString();
        // "add" is followed by "set" so an application that already exists is also re-pointed to
        // this folder. Each command runs on its own, so a failing add does not stop the rest.
        runAppCmd(appCmdPath, "add", "app", "/site.name:Default Web Site", "/path:/" + context, "/physicalPath:" + path + "\\Client\\scripts",
            "/applicationPool:DefaultAppPool");
        runAppCmd(appCmdPath, "set", "app", "/app.name:Default Web Site/" + context, "/[path='/'].physicalPath:" + path + "\\Client\\scripts");
        // Both authentication sections are unlocked before the per-application authentication
        // settings below.
        runAppCmd(appCmdPath, "unlock", "config", "/section:basicAuthentication");
        runAppCmd(appCmdPath, "unlock", "config", "/section:windowsAuthentication");
        // The .jnlp MIME type is added at server level, not per application.
        runAppCmd(appCmdPath, "set", "config", "/section:staticContent", "/+[fileExtension='.jnlp',mimeType='application/x-java-jnlp-file']");
        runAppCmd(appCmdPath, "set", "config", "Default Web Site/" + context, "-section:system.webServer/security/authentication/windowsAuthentication", "/enabled:False");
        runAppCmd(appCmdPath, "set", "config", "Default Web Site/" + context, "-section:system.webServer/security/authentication/basicAuthentication", "/enabled:False");
        // The protocol is passed through unchanged, for example "http,https".
        runAppCmd(appCmdPath, "set", "app", "/app.name:Default Web Site/" + context, "/enabledProtocols:" + protocol);
    }

    private void runAppCmd(Path appcmd, String... args) throws StepExecutionException {

        try {

            StringBuilder cmd = new StringBuilder();
            cmd.append("\"").append(appcmd.toAbsolutePath().toString()).append("\"");

            for (String arg : args) {
                cmd.append(" ").append("\"").append(arg).append("\"");
            }

            // Each command finishes before the next starts. Its exit code is not read, so only a
            // failure to start the process or an interrupt raises StepExecutionException.
            Process process = Runtime.getRuntime().exec(cmd.toString());
            process.getOutputStream().close();
            Thread errorDrainer = new Thread(() -> drain(process.getErrorStream()));
            errorDrainer.start();
            drain(process.getInputStream());
            process.waitFor();
            errorDrainer.join();

        } catch (Exception e) {
            throw new StepExecutionException(e);
        }
    }

    private static void drain(InputStream in) {
        try (InputStream stream = in) {
            stream.transferTo(OutputStream.nullOutputStream());
        } catch (IOException e) {
            // output is not used
        }
    }

    /**
     * Copy client scripts to the new installation directory
     *
     * @param clientFolder where the client scripts should be installed
     * @throws StepExecutionException if the client scripts could not be copied
     */
    private void copyClientScripts(Path clientFolder) throws StepExecutionException {

        Path resultDir = clientFolder.resolve("scripts");
        try {
            // createDirectories also creates the Client folder if it is missing.
            if (!Files.exists(resultDir)) {
                Files.createDirectories(resultDir);
            }

            fileCopier.copyResourceToDir("default.htm", resultDir);
            fileCopier.copyResourceToDir("index.htm", resultDir);
            fileCopier.copyResourceToDir("global.asa", resultDir);
            fileCopier.copyResourceToDir("web.config", resultDir);
            fileCopier.copyResourceToDir("ClientProxy.vb", resultDir);
            fileCopier.copyResourceToDir("login.aspx", resultDir);
            fileCopier.copyResourceToDir("default.aspx", resultDir);

            Path rpcFile = resultDir.resolve("rpc");
            if (!Files.exists(rpcFile)) {
                // A single createDirectory is enough here because resultDir was created above.
                Files.createDirectory(rpcFile);
            }

            // Copied to an exact target path so the file lands inside rpc rather than directly in
            // scripts.
            fileCopier.copyResource("rpc/default.aspx", rpcFile.resolve("default.aspx"));
        } catch (IOException e) {

            throw new StepExecutionException(e);
        }
    }

}
