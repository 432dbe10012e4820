// Stand-in for the platform's description of the application, written from the program's calls; not the maker's code.
package com.inet.plugin;

import java.net.URL;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.config.LicenseInfo;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.shared.utils.Version;

/**
 * Describes the application that the core plugin registers: its name, version, licence check and web interface.
 */
public interface ApplicationDescription {

    /**
     * @return the description that the core plugin registered
     * @throws IllegalStateException if none is registered
     */
    @Nonnull
    static ApplicationDescription get() {
        return ServerPluginManager.getInstance().getSingleInstance( ApplicationDescription.class );
    }

    /**
     * @return the version of the application
     */
    @Nonnull
    Version getVersion();

    /**
     * @return the name of the application
     */
    @Nonnull
    String getApplicationName();

    /**
     * Checks the properties of a licence.
     * @param properties the licence properties
     * @return the licence information
     */
    @Nonnull
    LicenseInfo validate( Map<String, String> properties );

    /**
     * Appends the parameters of a trial licence request.
     * @param licenseURL the URL to append to
     * @param settings the settings of the configuration
     */
    void appendTrialLicenseParameters( @Nonnull StringBuilder licenseURL, @Nonnull ConfigStructureSettings settings );

    /**
     * @return the default support address
     */
    String getDefaultSupportAddress();

    /**
     * @return the default port of the server
     */
    int getDefaultPort();

    /**
     * @return the information for the web interface
     */
    RemoteGuiInformation getRemoteGuiInformation();

    /**
     * @param size the size in pixels
     * @return the logo in the size
     */
    default URL getLogoURL( int size ) {
        return null;
    }

    /**
     * @return the report that prints the help, or null
     */
    @Nullable
    default URL getHelpPrintReport() {
        return null;
    }
}
