// Stand-in for the platform's proxy remover, written from the program's calls; not the maker's code.
package com.inet.setupwizard.basicsteps.webserver.uninstaller;

import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.basicsteps.webserver.ProxySetupMetaData;
import com.inet.setupwizard.basicsteps.webserver.ProxySetupMetaDataInConfigurationIO;

/**
 * Removes a recorded proxy setup at uninstall.
 */
public class ProxySettingsAndResourcesRemover {

    /** Removes the files of a Microsoft IIS proxy. */
    @FunctionalInterface
    public interface MicrosoftIISProxyResourcesRemovalTask {

        /**
         * Removes the files.
         * @throws Exception if it fails
         */
        void remove() throws Exception;
    }

    private final ProxySetupMetaDataInConfigurationIO metaData;

    /**
     * @param metaData the recorded proxy setup
     */
    public ProxySettingsAndResourcesRemover( ProxySetupMetaDataInConfigurationIO metaData ) {
        this.metaData = metaData;
    }

    /**
     * If an IIS proxy was set up: runs the removal task and forgets the setup.
     * @param iisTask removes the files of the IIS proxy
     */
    public void removeProxySettingsAndResourcesIfNeeded( MicrosoftIISProxyResourcesRemovalTask iisTask ) {
        ProxySetupMetaData data = metaData.read();
        if( data == null ) {
            return;
        }
        if( "iis".equals( data.getProxyType() ) ) {
            try {
                iisTask.remove();
            } catch( Exception e ) {
                SetupLogger.LOGGER.error( e );
            }
        }
        metaData.delete();
    }
}
