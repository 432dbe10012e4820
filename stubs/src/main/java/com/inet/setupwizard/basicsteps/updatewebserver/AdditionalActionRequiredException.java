// Stand-in for the platform's exception for a web server update that needs the administrator, written from the program's calls; not the maker's code.
package com.inet.setupwizard.basicsteps.updatewebserver;

/**
 * The update of the web server needs an action of the administrator.
 */
public class AdditionalActionRequiredException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param cause the cause
     */
    public AdditionalActionRequiredException( Throwable cause ) {
        super( cause );
    }
}
