// Stand-in for the platform's report viewer, written from the program's calls; not the maker's code.
package com.inet.viewer;

/**
 * A failure of the report viewer.
 */
public class ViewerException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the message
     */
    public ViewerException( String message ) {
        super( message );
    }

    /**
     * @param th a failure
     * @return the message to show for it
     */
    public static String getErrorMessage( Throwable th ) {
        String msg = th.getMessage();
        return msg == null || msg.isEmpty() ? th.getClass().getName() : msg;
    }
}
