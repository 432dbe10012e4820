/*
 * Providers here hold a keyed map of model objects and make readers wait while a load is flagged
 * as running. A loader sets the loading state around filling the map, and subclasses call
 * blockGetWhileLoading before each lookup.
 */
package com.inet.helpdesk.db.dataprovider;

import com.inet.helpdesk.shared.util.TypespecificIntMap;

public abstract class AbstractDataProvider<T> {

    /**
     * Volatile, so a flag written by the loading thread is seen by threads polling in
     * blockGetWhileLoading.
     */
    private volatile boolean loading = false;

    public void setLoadingState(boolean loading) {
        this.loading = loading;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Polls every 200 ms with no time limit while the flag is set; every fifth poll, about once a
     * second, prints a notice with the description.
     */
    protected void blockGetWhileLoading() {
        // block until data is loaded
        int sleepCounter = 0;
        while (isLoading()) {
            sleepCounter++;
            try {
                Thread.sleep(200);
            } catch (Exception e) {
                // do nothing
            }
            if (sleepCounter % 5 == 0) {
                System.out.println("can not provide " + getDescription() + " data yet " + sleepCounter);
            }
        }
    }

    protected abstract String getDescription();

    public abstract TypespecificIntMap<T> getMap();
}
