package com.inet.helpdesk.core.control;

import java.util.ArrayList;

/**
 * Helper class for maintaining listeners, e.g. in plugins.
 *
 */
public class DataChangeListenerContext implements PluginDataChangeListener {
    
    private ArrayList<PluginDataChangeListener> internalListener = new ArrayList<>();
    private ArrayList<PluginDataChangeProvider> internalProviders = new ArrayList<>();

    @Override
    public void notifyDataChange() {
        // Sub listeners are called in the order they were added. A listener added twice is
        // notified twice, because addSubListener does not check for duplicates.
        for (PluginDataChangeListener listener : internalListener){
            listener.notifyDataChange();
        }
    }

    @Override
    public PluginDataChangeProvider[] getTargetProvider() {
        // Returns null rather than an empty array while no provider is registered.
        if (internalProviders.size() > 0) {
            return internalProviders.toArray(new PluginDataChangeProvider[internalProviders.size()]);
        }
        return null;
    }

    /**
     * Add a sub listener that is notified on every data change of this context.
     * @param listener the listener to add
     */
    public void addSubListener(PluginDataChangeListener listener) {
        internalListener.add(listener);
    }

    /**
     * Registers this context as listener at the provider, at most once per provider.
     * It will be removed when using {@link #removeListeners()}.
     * @param provider the Provider to be added
     */
    public void initListeners(PluginDataChangeProvider provider) {
        // The equals check keeps this context from registering at the same provider twice, which
        // would cause double notifications.
        if (!internalProviders.contains(provider)) {
            internalProviders.add(provider);
            provider.addPluginDataChangeListener(this);
        }
    }
    
    /**
     * Every registered Listener to subprovider as well as the subListeners 
     * will be removed. Just use this to remove all at once.
     */
    public void removeListeners() {
        // Every provider drops this context before both lists are cleared. The context can then be
        // registered again with initListeners.
        for (PluginDataChangeProvider provider : internalProviders) {
            provider.removePluginDataChangeListener(this);
        }
        internalListener.clear();
        internalProviders.clear();
    }
}
