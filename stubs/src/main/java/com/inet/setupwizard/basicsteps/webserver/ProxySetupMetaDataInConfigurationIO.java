// Stand-in for the platform's proxy setup meta data storage, written from the program's calls; not the maker's code.
package com.inet.setupwizard.basicsteps.webserver;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;

/**
 * Keeps the proxy setup in the current configuration, under the key "proxySetup" as "type|context|protocol|version".
 */
public class ProxySetupMetaDataInConfigurationIO implements ProxySetupMetaDataReader {

    private static final String KEY = "proxySetup";

    @Override
    public ProxySetupMetaData read() {
        String value = ConfigurationManager.getInstance().getCurrent().get( KEY );
        if( value == null || value.isEmpty() ) {
            return null;
        }
        String[] parts = value.split( "\\|", -1 );
        return new ProxySetupMetaData( parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : "", parts.length > 3 ? parts[3] : "" );
    }

    /**
     * Records a proxy setup.
     * @param data the setup
     */
    public void save( ProxySetupMetaData data ) {
        Configuration config = ConfigurationManager.getInstance().getCurrent();
        config.put( KEY, data.getProxyType() + '|' + data.getContext() + '|' + data.getProtocol() + '|' + data.getVersion() );
    }

    /**
     * Forgets the recorded proxy setup.
     */
    public void delete() {
        ConfigurationManager.getInstance().getCurrent().put( KEY, null );
    }
}
