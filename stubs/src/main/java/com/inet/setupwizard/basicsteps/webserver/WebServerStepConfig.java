// Stand-in for the platform's web server step settings, written from the program's calls; not the maker's code.
package com.inet.setupwizard.basicsteps.webserver;

import com.inet.setupwizard.api.StepConfiguration;

/**
 * The settings of the web server step: whether a Microsoft IIS proxy is set up, its context path and protocol.
 */
public class WebServerStepConfig extends StepConfiguration {

    private final boolean iis;

    private final String context;

    private final String protocol;

    /**
     * @param iis true to set up a Microsoft IIS proxy
     * @param context the context path
     * @param protocol the protocol
     */
    public WebServerStepConfig( boolean iis, String context, String protocol ) {
        this.iis = iis;
        this.context = context;
        this.protocol = protocol;
    }

    /**
     * @return true to set up a Microsoft IIS proxy
     */
    public boolean iis() {
        return iis;
    }

    /**
     * @return the context path
     */
    public String context() {
        return context;
    }

    /**
     * @return the protocol
     */
    public String protocol() {
        return protocol;
    }
}
