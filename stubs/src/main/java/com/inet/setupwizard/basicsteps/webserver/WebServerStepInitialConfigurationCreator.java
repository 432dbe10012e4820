// Stand-in for the platform's initial web server step settings, written from the program's calls; not the maker's code.
package com.inet.setupwizard.basicsteps.webserver;

import com.inet.webserver.webconfig.WebConfigFileManager;

/**
 * Creates the first settings of the web server step: the server serves itself (no IIS proxy), under the product's
 * context path over http.
 */
public class WebServerStepInitialConfigurationCreator {

    private final ProxyConnectionRecognizer recognizer;

    private final String product;

    /**
     * @param recognizer tells whether a proxy is in front
     * @param product the product name, the default context path
     * @param webConfig the web configuration files
     */
    public WebServerStepInitialConfigurationCreator( ProxyConnectionRecognizer recognizer, String product, WebConfigFileManager webConfig ) {
        this.recognizer = recognizer;
        this.product = product;
    }

    /**
     * @return the first settings
     */
    public WebServerStepConfig create() {
        return new WebServerStepConfig( recognizer.isProxyConnection(), product, "http" );
    }
}
