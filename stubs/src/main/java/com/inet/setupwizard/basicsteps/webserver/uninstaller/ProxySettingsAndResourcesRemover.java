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
         * Removes the files; failures are the task's to log.
         */
        void removeProxyResourcesOfMicrosoftIIS();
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
                iisTask.removeProxyResourcesOfMicrosoftIIS();
            } catch( RuntimeException e ) {
                SetupLogger.LOGGER.error( e );
            }
        }
        metaData.delete();
    }

    /**
     * Forgets the recorded IIS proxy setup of a virtual directory, when the directory could not be removed from IIS
     * itself.
     * @param directoryName the name of the virtual directory in IIS
     */
    public void removeProxySettingsOfMicrosoftIIS( String directoryName ) {
        ProxySetupMetaData data = metaData.read();
        if( data != null && "iis".equals( data.getProxyType() ) && ( data.getContext() == null || data.getContext().replace( "/", "" ).equals( directoryName ) ) ) {
            metaData.delete();
            SetupLogger.LOGGER.info( "Removed the IIS proxy settings of " + directoryName );
        }
    }
}
