// Stand-in for the platform's proxy setup meta data reader, written from the program's calls; not the maker's code.
package com.inet.setupwizard.basicsteps.webserver;

/**
 * Reads the recorded proxy setup.
 */
public interface ProxySetupMetaDataReader {

    /**
     * @return the recorded setup, or null if none was recorded
     */
    ProxySetupMetaData read();
}
