package com.inet.helpdesk.plugins.setupwizard.steps.initmigration;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin;
import com.inet.helpdesk.plugins.setupwizard.steps.configmigration.MigrationPaths;
import com.inet.helpdesk.plugins.setupwizard.steps.migrateproxy.InstallationTypeResolver;
import com.inet.helpdesk.plugins.setupwizard.steps.migrateproxy.InstallationTypeResolver.InstallationType;
import com.inet.lib.core.OS;
import com.inet.lib.util.FileHelper;
import com.inet.lib.util.IOFunctions;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepExecutionWarnings;
import com.inet.setupwizard.basicsteps.defaultwebserver.newinstallation.ServerURLConfigValueSetter;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Copies the templates from the old HelpDesk to the new HelpDesk.
 */
public class TemplateMigrator {

    /**
     * The path of the old HelpDesk templates
     */
    public static final Path TEMPLATES_DIR                 =
      MigrationPaths.getMigrationSourceDir().resolve( "Templates" );

    /**
     * The path of the new HelpDesk templates
     */
    public static final Path MAIL_TEMPLATES_DIR            =  MigrationPaths.getNewInstallDir().resolve( "MailTemplates" );

    /**
     * Stays null until a scanned template yields a URL. When several templates do, the file
     * visited last wins. isRootServerUrl treats null as a root URL.
     */
    private              String serverUrl                  = null;

    /**
     * Copies the templates from the old to the new HelpDesk and deletes the old templates in the migration.
     *
     * @param resolver to resolve the current installation type.
     * @throws StepExecutionException
     */
    public void migrate( InstallationTypeResolver resolver ) throws StepExecutionException {
        // Without a templates directory, nothing below runs, so the server URL in the
        // configuration is left unchanged too.
        if( !Files.isDirectory( TEMPLATES_DIR ) ) {
            SetupLogger.LOGGER.warn( "[TemplateMigrator] No Templates dir exists" );
            StepExecutionWarnings.get().warn( () -> HelpDeskSetupWizardPlugin.MSG.getMsg(
              "initmigration.warn.noTemplatesDir" ) );
            return;
        }

        try {
            // Each .html/.txt file is rewritten in place during the walk, before the copy. This
            // way the copied templates already carry the patched links.
            Files.walkFileTree( TEMPLATES_DIR, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile( Path file, BasicFileAttributes attrs ) throws IOException {
                    String fileName = file.getFileName().toString();
                    if( fileName.endsWith( ".html" ) || fileName.endsWith( ".txt" ) ) {
                        String candidate = scanFileForServerUrl( file );
                        if( candidate != null ) {
                            // Conflicting candidates are only logged. The later-visited file
                            // overrides the earlier one.
                            if( serverUrl != null && !serverUrl.equals( candidate ) ) {
                                SetupLogger.LOGGER.warn( "[TemplateMigrator] found multiple possible server-Urls:" );
                                SetupLogger.LOGGER.warn( "[TemplateMigrator] " + candidate );
                                SetupLogger.LOGGER.warn( "[TemplateMigrator] " + serverUrl );
                            }
                            serverUrl = candidate;
                        }
                    }
                    return FileVisitResult.CONTINUE;
                }
            } );
            // Copy comes before delete. If the copy throws, the old templates are kept, and the
            // server URL is still set below.
            FileHelper.copyDirectory( TEMPLATES_DIR, MAIL_TEMPLATES_DIR );
            IOFunctions.deleteDir( TEMPLATES_DIR.toFile() );
        } catch( IOException e ) {
            SetupLogger.LOGGER.error( e );
            StepExecutionWarnings.get().error( () -> HelpDeskSetupWizardPlugin.MSG.getMsg( //
              "initmigration.error.cannotPatchTemplates", e.getMessage() ) );
        }
        ServerURLConfigValueSetter serverURLConfigValueSetter = new ServerURLConfigValueSetter();
        InstallationType installationType = resolver.resolveInstallationType();
        boolean isStandAlone = installationType == InstallationType.STANDALONE;
        boolean isLinuxAndUsesApacheFromBitnami = OS.isLinux() && installationType == InstallationType.APACHE;
        // Also true when no template produced a URL. That keeps the else branch from calling
        // replace on null.
        boolean isRootUrl = isRootServerUrl();
        // In these cases the scanned URL is discarded and rebuilt from the local host name and
        // listener port.
        if( isStandAlone || isRootUrl || isLinuxAndUsesApacheFromBitnami ) {
            String port =
              ConfigurationManager.getInstance().getCurrent().get( ConfigKey.LISTENER_PORT.getKey() );
            if( isNonDefaultPort( port ) ) {
                serverUrl = "http://" + getCanonicalLocalHostName() + ":" + port + "/";
            } else {
                serverUrl = "http://" + getCanonicalLocalHostName() + "/";
            }
        } else {
            // serverUrl is non-null here. The template placeholder for the host is replaced by
            // this machine's name.
            serverUrl = serverUrl.replace( "<%HDhost%>", getCanonicalLocalHostName() );
            if( installationType == InstallationType.MICROSOFT_IIS ) {
                if( !serverUrl.endsWith( "/" ) ) serverUrl += "/";
                // link to a default page
                serverUrl += "default.aspx";
            }
        }
        serverURLConfigValueSetter.setServerURLInCurrentConfiguration( serverUrl );
    }

    private boolean isRootServerUrl() {
        if( serverUrl != null ) {
            return serverUrl.endsWith( "/root" ) || serverUrl.endsWith( "/root/" );
        }
        return true;
    }

    private boolean isNonDefaultPort( String port ) {
        try {
            // A null port throws NumberFormatException, which is an IllegalArgumentException, so
            // null counts as the default port.
            return Integer.valueOf( port ) != 80;
        } catch( IllegalArgumentException e ) {
            return false;
        }
    }

    /**
     * Gets the server URL to which the HelpDesk templates link from the file, and patches the links to the new HelpDesk.
     *
     * @param path the path to the HelpDesk template.
     * @return the server URL
     * @throws IOException may occur during reading of the file
     */
    private String scanFileForServerUrl( Path path ) throws IOException {
        // Reading here and writing at the end both use ISO-8859-1, which keeps every byte of any
        // encoding as it is. The file is always written back, even without a match.
        String fileContent = new String( Files.readAllBytes( path ), StandardCharsets.ISO_8859_1 );
        // Matches a quoted http URL containing the host placeholder, up to the last '?' before the
        // closing quote. The whole match includes the opening quote and the '?', so the
        // replacement must restore both.
        Pattern pattern = Pattern.compile( "\"(http[^\"]+<%HDhost%>[^\"]*)\\?" );
        Matcher matcher = pattern.matcher( fileContent );
        String serverUrl = null;
        while( matcher.find() ) {
            String match = matcher.group();
            String newLink = "\"<%ServerURL%>jnlp/helpdesk?";
            // Replaces every occurrence of this exact link in the file. The matcher keeps scanning
            // the unmodified original text, so repeated links still match but change nothing
            // further.
            fileContent = fileContent.replace( match, newLink );
            SetupLogger.LOGGER.info( String.format( "[TemplateMigrator] Replace %s with %s", match, newLink ) );
            String localServerUrl = stripWebAppSuffixes( matcher.group( 1 ) );
            if( serverUrl != null ) {
                if( !serverUrl.equals( localServerUrl ) ) {
                    SetupLogger.LOGGER.warn( "[TemplateMigrator] found multiple possible server-Urls:" );
                    SetupLogger.LOGGER.warn( "[TemplateMigrator] " + serverUrl );
                    SetupLogger.LOGGER.warn( "[TemplateMigrator] " + localServerUrl );
                }
            }
            serverUrl = localServerUrl;
        }
        Files.write( path, fileContent.getBytes( StandardCharsets.ISO_8859_1 ) );
        return serverUrl;
    }

    /**
     * Removes some suffixes to get the server URL
     *
     * @param url = The url contains a substring of the server URL
     * @return url or url without some suffixes like applet or jnlp
     */
    private String stripWebAppSuffixes( String url ) {
        // Each suffix is tried once, in this order. "main.aspx" does not end with "main.asp", so
        // the later check still strips it.
        url = removeSuffix( url, "applet" );
        url = removeSuffix( url, "jnlp" );
        url = removeSuffix( url, "scripts/main.asp" );
        url = removeSuffix( url, "scripts/main.aspx" );
        url = removeSuffix( url, "scripts/main.php" );
        return url;
    }

    /**
     * Removes a suffix from an url
     *
     * @param url = The url from which the suffix will be removed
     * @param suffix to remove the suffix from the url
     * @return url without the suffix
     */
    private String removeSuffix( String url, String suffix ) {
        if( url.endsWith( suffix ) ) {
            return url.substring( 0, url.length() - suffix.length() );
        }
        suffix = suffix + "/";
        if( url.endsWith( suffix ) ) {
            return url.substring( 0, url.length() - suffix.length() );
        }
        return url;
    }

    /**
     * Gets the canonical host name of the server
     *
     * @return the server name
     */
    private String getCanonicalLocalHostName() {
        try {
            // This may be a fully qualified name, or an IP literal when the address cannot be
            // resolved to a name.
            return InetAddress.getLocalHost().getCanonicalHostName();
        } catch( UnknownHostException e ) {
            // fall back to localhost
        }
        return "localhost";
    }
}
