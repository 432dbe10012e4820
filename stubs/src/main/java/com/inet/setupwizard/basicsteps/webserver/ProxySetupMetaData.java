// Stand-in for the platform's proxy setup meta data, written from the program's calls; not the maker's code.
package com.inet.setupwizard.basicsteps.webserver;

/**
 * What the setup recorded about the web server in front of the server: its type ("standalone", "iis",
 * "apache"), the context path, the protocol and the version that set it up.
 */
public class ProxySetupMetaData {

    private final String proxyType;

    private final String context;

    private final String protocol;

    private String version;

    /**
     * @param proxyType the type
     * @param context the context path
     * @param protocol the protocol
     * @param version the version that set it up
     */
    public ProxySetupMetaData( String proxyType, String context, String protocol, String version ) {
        this.proxyType = proxyType;
        this.context = context;
        this.protocol = protocol;
        this.version = version;
    }

    /**
     * @return the type
     */
    public String getProxyType() {
        return proxyType;
    }

    /**
     * @return the context path
     */
    public String getContext() {
        return context;
    }

    /**
     * @return the protocol
     */
    public String getProtocol() {
        return protocol;
    }

    /**
     * @return the version that set it up
     */
    public String getVersion() {
        return version;
    }

    /**
     * @param version the version that set it up
     */
    public void setVersion( String version ) {
        this.version = version;
    }
}
