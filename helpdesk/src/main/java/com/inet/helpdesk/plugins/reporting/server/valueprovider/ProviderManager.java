package com.inet.helpdesk.plugins.reporting.server.valueprovider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import com.inet.helpdesk.core.HDLogger;
import com.inet.report.DynamicValueProvider;

/**
 * Finds the provider of the default values of a prompt field by the field's placeholder name: the name of a class
 * that implements {@link DynamicValueProvider}. Each provider is created once.
 */
public class ProviderManager {

    private static final ProviderManager                 INSTANCE  = new ProviderManager();

    private final Map<String, DynamicValueProvider>       providers = new ConcurrentHashMap<>();

    private ProviderManager() {
    }

    /**
     * @return the single instance
     */
    public static ProviderManager getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the provider for a placeholder name.
     * @param name the placeholder name of a prompt field
     * @return the provider, or null if the name does not name a provider class
     */
    @Nullable
    public DynamicValueProvider getProviderInstanceForName( @Nullable String name ) {
        if( name == null || name.isEmpty() ) {
            return null;
        }
        DynamicValueProvider provider = providers.get( name );
        if( provider != null ) {
            return provider;
        }
        try {
            Class<?> type = Class.forName( name, true, ProviderManager.class.getClassLoader() );
            if( !DynamicValueProvider.class.isAssignableFrom( type ) ) {
                return null;
            }
            provider = (DynamicValueProvider)type.getDeclaredConstructor().newInstance();
            DynamicValueProvider previous = providers.putIfAbsent( name, provider );
            return previous != null ? previous : provider;
        } catch( ClassNotFoundException | LinkageError e ) {
            return null;
        } catch( ReflectiveOperationException e ) {
            HDLogger.error( e );
            return null;
        }
    }
}
