// Stand-in for the platform's setup step progress, written from the program's calls; not the maker's code.
package com.inet.setupwizard.api;

/**
 * The progress of a running step.
 */
public class StepExecutionProgressInfo {

    /** Supplies the progress message when it is shown. */
    @FunctionalInterface
    public interface ProgressMessageProvider {

        /**
         * @return the message
         */
        String progressMessage();
    }

    private final int percent;

    private final ProgressMessageProvider message;

    /**
     * Creates the progress.
     * @param percent the progress in percent
     * @param message supplies the message
     */
    public StepExecutionProgressInfo( int percent, ProgressMessageProvider message ) {
        this.percent = percent;
        this.message = message;
    }

    /**
     * @return the progress in percent
     */
    public int getPercent() {
        return percent;
    }

    /**
     * @return the message, or null
     */
    public String getMessage() {
        return message == null ? null : message.progressMessage();
    }
}
