package com.inet.dbupdater;

/**
 * A job that reports its own progress; the job runner hands it the dispatcher before it runs.
 */
public interface IEventDispatchable {

    /**
     * @param dispatcher the dispatcher of the running update, may be null
     */
    void setDispatcher( UpdaterEventDispatcher dispatcher );
}
