// Stand-in for the platform's registry of dynamic extensions, written from the program's calls; not the maker's code.
package com.inet.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Extensions that can be added and removed while the server runs. {@link #get(Class)} returns the extensions
 * registered at the {@link ServerPluginManager} followed by the dynamic ones. Listeners hear of every change.
 */
public class DynamicExtensionManager {

    private static final DynamicExtensionManager INSTANCE = new DynamicExtensionManager();

    private final Map<Class<?>, List<Object>>    extensions = new LinkedHashMap<>();

    private final Map<Class<?>, List<DynamicExtensionListener<?>>> listeners = new LinkedHashMap<>();

    /**
     * @return the instance
     */
    public static DynamicExtensionManager getInstance() {
        return INSTANCE;
    }

    /**
     * Adds an extension.
     * @param <T> the extension type
     * @param type the extension type
     * @param instance the extension
     */
    public <T> void register( @Nonnull Class<T> type, @Nonnull T instance ) {
        synchronized( extensions ) {
            extensions.computeIfAbsent( type, k -> new ArrayList<>() ).add( instance );
        }
        fireChanged( type );
    }

    /**
     * Removes an extension.
     * @param <T> the extension type
     * @param type the extension type
     * @param instance the extension
     */
    public <T> void unregister( @Nonnull Class<T> type, @Nonnull T instance ) {
        boolean removed;
        synchronized( extensions ) {
            List<Object> list = extensions.get( type );
            removed = list != null && list.remove( instance );
        }
        if( removed ) {
            fireChanged( type );
        }
    }

    /**
     * @param <T> the extension type
     * @param type the extension type
     * @return the static and the dynamic extensions of the type
     */
    @SuppressWarnings( "unchecked" )
    @Nonnull
    public <T> List<T> get( @Nonnull Class<T> type ) {
        List<T> result = ServerPluginManager.getInstance().get( type );
        synchronized( extensions ) {
            List<Object> list = extensions.get( type );
            if( list != null ) {
                result.addAll( (List<T>)list );
            }
        }
        return result;
    }

    /**
     * @param <T> the extension type
     * @param type the extension type, a {@link NamedExtension}
     * @param name the name of the extension
     * @param required passed by the callers; a missing extension is an error either way, which the program's callers
     *            catch as such
     * @return the extension with the name
     * @throws IllegalStateException if there is none
     */
    @Nonnull
    public <T> T getSingleInstanceByName( @Nonnull Class<T> type, String name, boolean required ) {
        return ServerPluginManager.byName( get( type ), type, name, true );
    }

    /**
     * Adds a listener that hears of the changes of a type.
     * @param <T> the extension type
     * @param type the extension type
     * @param listener the listener
     */
    public <T> void registerListener( @Nonnull Class<T> type, @Nonnull DynamicExtensionListener<T> listener ) {
        synchronized( listeners ) {
            listeners.computeIfAbsent( type, k -> new ArrayList<>() ).add( listener );
        }
    }

    /**
     * Tells the listeners that an extension of the type was registered at the plugin manager.
     * @param type the extension type
     * @param instance the extension
     */
    void fireAdded( Class<?> type, Object instance ) {
        fireChanged( type );
    }

    @SuppressWarnings( { "unchecked", "rawtypes" } )
    private void fireChanged( Class<?> type ) {
        List<DynamicExtensionListener<?>> list;
        synchronized( listeners ) {
            List<DynamicExtensionListener<?>> current = listeners.get( type );
            if( current == null || current.isEmpty() ) {
                return;
            }
            list = new ArrayList<>( current );
        }
        List values = get( type );
        for( DynamicExtensionListener listener : list ) {
            listener.valuesChanged( values );
        }
    }
}
