// Stand-in for the platform's status of a running veto, written from the program's calls; not the maker's code.
package com.inet.plugin.veto;

/**
 * Status of a running veto: a message and how far it is.
 */
public class VetoStatus {

    private final String message;

    private final int    percentage;

    /**
     * Creates a status.
     * @param message the message
     * @param percentage the progress in percent
     */
    public VetoStatus( String message, int percentage ) {
        this.message = message;
        this.percentage = percentage;
    }

    /**
     * @return the message
     */
    public String getMessage() {
        return message;
    }
}
