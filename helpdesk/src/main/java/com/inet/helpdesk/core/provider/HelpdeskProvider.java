package com.inet.helpdesk.core.provider;

/**
 * The base class which gives access to the other providers.
 * 
 *  
 */
public abstract class HelpdeskProvider {

    /**
     * One instance for the whole process. It is null until setInstance is called.
     */
    private static HelpdeskProvider instance;

    /**
     * Sets the provider instance.
     * @param inst the provider instance
     */
    public static void setInstance( HelpdeskProvider inst ) {
        // Replaces any earlier instance. Passing null clears it, and getInstance then returns
        // null.
        instance = inst;
    }

    /**
     * Returns the provider instance.
     * @return the instance or <code>NULL</code>
     */
    public static HelpdeskProvider getInstance() {
        return instance;
    }

    /**
     * @return a Provider, which supplies for the GUI components.
     */
    public abstract HelpdeskComponentProvider getComponentProvider();

    /**
     * @return a Provider, which supplies the local configuration.
     */
    public abstract HelpdeskConfigurationProvider getConfigurationProvider();

    /**
     * @return a Provider, which supplies the data.
     */
    public abstract HelpdeskDataProvider getDataProvider();
}
