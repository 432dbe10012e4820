// Stand-in for the platform's report viewer, written from the program's calls; not the maker's code.
package com.inet.viewer;

import java.util.concurrent.CountDownLatch;

/**
 * The progress of a job of a report view, such as printing.
 */
public class Progress {

    private final CountDownLatch finished = new CountDownLatch( 1 );

    /**
     * Marks the job as ended.
     */
    public void finish() {
        finished.countDown();
    }

    /**
     * Blocks until the job has ended.
     */
    public void waitUntilFinished() {
        try {
            finished.await();
        } catch( InterruptedException e ) {
            Thread.currentThread().interrupt();
        }
    }
}
