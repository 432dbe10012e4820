// Stand-in for the platform's web server step settings updater, written from the program's calls; not the maker's code.
package com.inet.setupwizard.basicsteps.webserver;

import com.inet.shared.servlet.PortChecker;

/**
 * Gives the settings of the web server step: the previous ones, else those recorded, else the first ones.
 */
public class WebServerStepConfigurationUpdater {

    private final WebServerStepInitialConfigurationCreator creator;

    private final ProxySetupMetaDataInConfigurationIO metaData;

    /**
     * @param creator creates the first settings
     * @param metaData the recorded proxy setup
     * @param portChecker checks ports
     */
    public WebServerStepConfigurationUpdater( WebServerStepInitialConfigurationCreator creator, ProxySetupMetaDataInConfigurationIO metaData,
                                              PortChecker portChecker ) {
        this.creator = creator;
        this.metaData = metaData;
    }

    /**
     * @param previous the previous settings, or null
     * @return the settings
     */
    public WebServerStepConfig update( WebServerStepConfig previous ) {
        if( previous != null ) {
            return previous;
        }
        ProxySetupMetaData data = metaData.read();
        if( data != null ) {
            return new WebServerStepConfig( "iis".equals( data.getProxyType() ), data.getContext(), data.getProtocol() );
        }
        return creator.create();
    }
}
