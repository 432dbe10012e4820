package com.inet.dbupdater;

/**
 * Is told about the progress of a database update.
 */
@FunctionalInterface
public interface UpdaterListener {

    /**
     * @param updateEvent the step that starts now
     */
    void notifyDbUpdate( UpdaterEvent updateEvent );
}
