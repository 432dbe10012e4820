// Stand-in for the platform's server URL setter, written from the program's calls; not the maker's code.
package com.inet.setupwizard.basicsteps.defaultwebserver.newinstallation;

import com.inet.config.ConfigurationManager;

/**
 * Writes the URL under which the server is reached into the current configuration (key "serverurl").
 */
public class ServerURLConfigValueSetter {

    private static final String KEY = "serverurl";

    /**
     * @param url the URL
     */
    public void setServerURLInCurrentConfiguration( String url ) {
        ConfigurationManager.getInstance().getCurrent().put( KEY, url );
    }

    /**
     * Builds the URL from its parts and writes it.
     * @param https true for https
     * @param host the host name
     * @param port the port; the default port of the protocol is left out
     * @param context the context path, or empty
     */
    public void setServerURLInCurrentConfiguration( boolean https, String host, int port, String context ) {
        StringBuilder url = new StringBuilder( https ? "https://" : "http://" ).append( host );
        if( port > 0 && port != (https ? 443 : 80) ) {
            url.append( ':' ).append( port );
        }
        String path = context == null ? "" : context.replaceAll( "^/+|/+$", "" );
        url.append( '/' );
        if( !path.isEmpty() ) {
            url.append( path ).append( '/' );
        }
        setServerURLInCurrentConfiguration( url.toString() );
    }
}
