// Stand-in for the platform's task of the shared timer, written from the program's calls; not the maker's code.
package com.inet.thread.timer;

import java.util.TimerTask;

import com.inet.logging.LogManager;

/**
 * Timer task whose errors are logged instead of ending the timer.
 */
public abstract class DefaultTimerTask extends TimerTask {

    @Override
    public final void run() {
        try {
            runImpl();
        } catch( Throwable th ) {
            LogManager.getApplicationLogger().error( th );
        }
    }

    /**
     * The work of the task.
     * @throws Throwable any error; it is logged
     */
    protected abstract void runImpl() throws Throwable;
}
