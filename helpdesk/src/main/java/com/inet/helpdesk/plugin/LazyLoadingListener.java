package com.inet.helpdesk.plugin;

/**
 * Listener interface for callback events after lazy loading
 */
public interface LazyLoadingListener
{

    /**
     * Callback which is executed after the loading has finished
     */
    void loadingFinished();

}
