// Stand-in for the platform's report viewer, written from the program's calls; not the maker's code.
package com.inet.viewer;

/**
 * A report that a reporting server renders at a URL.
 */
public class URLRenderData implements RenderData {

    private final String url;

    private boolean forceUseGET;

    /**
     * @param url the URL of the report
     */
    public URLRenderData( String url ) {
        this.url = url;
    }

    /**
     * @param forceUseGET true if the server is asked with GET only
     */
    public void setForceUseGET( boolean forceUseGET ) {
        this.forceUseGET = forceUseGET;
    }

    @Override
    public String getReportLocation() {
        return url;
    }

    @Override
    public void stop() {
        // nothing runs
    }
}
