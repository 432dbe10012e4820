// Stand-in for the platform's server plugin manager, written from the program's calls; not the maker's code.
package com.inet.plugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.fs.ResourceFile;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.plugin.veto.VetoManager;
import com.inet.plugin.veto.VetoPower;
import com.inet.search.veto.UserSearchIndexVetoPower;

/**
 * Loads the server plugins and keeps what they register.
 * <p>
 * {@link #init(ServerPluginDescription)} takes the core plugin and every plugin class named in the lists
 * {@value #PLUGIN_LIST} on the class path (one class name a line, # starts a comment). Classes that cannot be loaded,
 * and plugins whose required dependency is not loaded, are logged and skipped. The plugins are ordered by the dependencies of their {@link PluginInfo}; then the manager
 * calls preInit, registerExtension, init and registerHelp of each, and starts the vetoes. A second init while the
 * plugins run does nothing.
 */
public class ServerPluginManager {

    /** The resource that lists the plugin classes. */
    public static final String                PLUGIN_LIST = "META-INF/services/com.inet.plugin.ServerPlugin";

    private static final ServerPluginManager  INSTANCE    = new ServerPluginManager();

    private static final Logger               LOGGER      = LogManager.getLogger( "Plugins" );

    /**
     * The states of the plugin manager.
     */
    public enum ServerPluginManagerState {
        /** No plugin is loaded yet. */
        NONE,
        /** The plugins are being loaded and initialized. */
        LOADING,
        /** All plugins are initialized and run. */
        INIT,
        /** The plugins were reset and stopped. */
        RESET
    }

    private volatile ServerPluginManagerState state       = ServerPluginManagerState.NONE;

    private final Map<String, ServerPluginDescription> plugins = new LinkedHashMap<>();

    private final Set<String>                 available   = new LinkedHashSet<>();

    private final Map<Class<?>, List<Object>> extensions  = new LinkedHashMap<>();

    private final Map<Object, String>         owners      = new IdentityHashMap<>();

    private final List<HelpProviderImpl>      helpProviders = new ArrayList<>();

    private final Properties                  startProperties = new Properties();

    private String                            coreId;

    private String                            currentPluginId;

    private Throwable                         throwable;

    /**
     * @return the instance
     */
    public static ServerPluginManager getInstance() {
        return INSTANCE;
    }

    /**
     * Loads and initializes the core plugin and all plugins that the class path lists. Does nothing if the plugins
     * are already loaded or being loaded.
     * @param core the description of the core plugin
     */
    public void init( @Nonnull ServerPluginDescription core ) {
        synchronized( this ) {
            if( state == ServerPluginManagerState.LOADING || state == ServerPluginManagerState.INIT ) {
                return;
            }
            state = ServerPluginManagerState.LOADING;
            throwable = null;
            plugins.clear();
            available.clear();
            synchronized( extensions ) {
                extensions.clear();
                owners.clear();
            }
            helpProviders.clear();
        }
        startProperties.putAll( System.getProperties() );
        coreId = core.getId();
        Map<String, ServerPluginDescription> found = new LinkedHashMap<>();
        found.put( core.getId(), core );
        for( String className : readPluginList( getClass().getClassLoader() ) ) {
            ServerPluginDescription desc = load( className );
            if( desc != null && !found.containsKey( desc.getId() ) ) {
                found.put( desc.getId(), desc );
            }
        }
        available.addAll( found.keySet() );
        skipMissingDependencies( found );
        for( ServerPluginDescription desc : order( found ) ) {
            plugins.put( desc.getId(), desc );
        }
        LOGGER.info( "Plugins: " + plugins.keySet() );

        try {
            for( ServerPluginDescription desc : plugins.values() ) {
                runFor( desc, () -> desc.getServerPlugin().preInit( desc ) );
            }
            for( ServerPluginDescription desc : plugins.values() ) {
                runFor( desc, () -> desc.getServerPlugin().registerExtension( this ) );
            }
            for( ServerPluginDescription desc : plugins.values() ) {
                runFor( desc, () -> desc.getServerPlugin().init( this ) );
            }
            HelpProviderContainer container = ( provider, keys ) -> helpProviders.add( provider );
            for( ServerPluginDescription desc : plugins.values() ) {
                runFor( desc, () -> desc.getServerPlugin().registerHelp( container ) );
            }
        } catch( RuntimeException | Error e ) {
            throwable = e;
            reset();
            throw e;
        }
        state = ServerPluginManagerState.INIT;
        register( VetoPower.class, new UserSearchIndexVetoPower() );
        VetoManager.getInstance().start( this );
    }

    /**
     * Removes, until none is left, each plugin other than the core plugin whose required dependency is not among the
     * plugins; each one is logged.
     * @param found the plugins by id; the core plugin comes first
     */
    static void skipMissingDependencies( Map<String, ServerPluginDescription> found ) {
        boolean removed = true;
        while( removed ) {
            removed = false;
            for( ServerPluginDescription desc : new ArrayList<>( found.values() ) ) {
                if( desc == found.values().iterator().next() ) {
                    continue;
                }
                for( String dep : desc.getDependencies() ) {
                    if( !found.containsKey( dep ) ) {
                        LOGGER.warn( "Skipped plugin '" + desc.getId() + "': the required plugin '" + dep + "' is not loaded" );
                        found.remove( desc.getId() );
                        removed = true;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Runs a step of the plugin's lifecycle. An error of the core plugin ends the start, others are logged.
     */
    private void runFor( ServerPluginDescription desc, Runnable step ) {
        String before = currentPluginId;
        currentPluginId = desc.getId();
        try {
            step.run();
        } catch( RuntimeException | LinkageError e ) {
            if( desc.getId().equals( coreId ) ) {
                throw e;
            }
            LOGGER.error( "Plugin '" + desc.getId() + "' failed" );
            LOGGER.error( e );
        } finally {
            currentPluginId = before;
        }
    }

    /**
     * Reads the class names of all plugin lists on the class path.
     * @param loader the class loader to search
     * @return the class names in the order found
     */
    public static Set<String> readPluginList( ClassLoader loader ) {
        Set<String> names = new LinkedHashSet<>();
        try {
            Enumeration<URL> lists = loader.getResources( PLUGIN_LIST );
            while( lists.hasMoreElements() ) {
                URL url = lists.nextElement();
                try( InputStream in = url.openStream() ) {
                    String text = new String( in.readAllBytes(), StandardCharsets.UTF_8 );
                    for( String line : text.split( "\\R" ) ) {
                        int comment = line.indexOf( '#' );
                        String name = ( comment >= 0 ? line.substring( 0, comment ) : line ).trim();
                        if( !name.isEmpty() ) {
                            names.add( name );
                        }
                    }
                }
            }
        } catch( IOException e ) {
            LOGGER.error( e );
        }
        return names;
    }

    /**
     * Loads and creates one plugin.
     * @param className the class name
     * @return the description, or null if it can't be loaded
     */
    @Nullable
    private ServerPluginDescription load( String className ) {
        try {
            Class<?> type = Class.forName( className, true, getClass().getClassLoader() );
            if( !ServerPlugin.class.isAssignableFrom( type ) || type.getAnnotation( PluginInfo.class ) == null ) {
                LOGGER.warn( "Skipped " + className + ": not a ServerPlugin with @PluginInfo" );
                return null;
            }
            ServerPlugin plugin = (ServerPlugin)type.getDeclaredConstructor().newInstance();
            return ServerPluginDescription.create( plugin, null );
        } catch( Throwable th ) {
            LOGGER.warn( "Skipped plugin " + className + ": " + th );
            return null;
        }
    }

    /**
     * Orders the plugins so that each one comes after the plugins it depends on. The core plugin comes first.
     * Dependencies that close a cycle are ignored.
     * @param found the plugins by id
     * @return the plugins in the order to start them
     */
    static List<ServerPluginDescription> order( Map<String, ServerPluginDescription> found ) {
        List<ServerPluginDescription> result = new ArrayList<>();
        Set<String> done = new LinkedHashSet<>();
        Set<String> visiting = new LinkedHashSet<>();
        for( ServerPluginDescription desc : found.values() ) {
            visit( desc, found, done, visiting, result );
        }
        return result;
    }

    private static void visit( ServerPluginDescription desc, Map<String, ServerPluginDescription> found, Set<String> done, Set<String> visiting, List<ServerPluginDescription> result ) {
        String id = desc.getId();
        if( done.contains( id ) || !visiting.add( id ) ) {
            return;
        }
        boolean first = result.isEmpty() && desc == found.values().iterator().next();
        if( !first ) {
            for( String dep : desc.getDependencies() ) {
                ServerPluginDescription other = found.get( dep );
                if( other != null ) {
                    visit( other, found, done, visiting, result );
                }
            }
            for( String dep : desc.getOptionalDependencies() ) {
                ServerPluginDescription other = found.get( dep );
                if( other != null ) {
                    visit( other, found, done, visiting, result );
                }
            }
        }
        visiting.remove( id );
        done.add( id );
        result.add( desc );
    }

    /**
     * Resets all plugins in the reverse order of their start and clears what they registered.
     */
    public void reset() {
        List<ServerPluginDescription> list = new ArrayList<>( plugins.values() );
        Collections.reverse( list );
        for( ServerPluginDescription desc : list ) {
            try {
                desc.getServerPlugin().reset();
            } catch( Throwable th ) {
                LOGGER.error( th );
            }
        }
        synchronized( extensions ) {
            extensions.clear();
            owners.clear();
        }
        state = ServerPluginManagerState.RESET;
    }

    /**
     * @return the state of the manager
     */
    public ServerPluginManagerState getState() {
        return state;
    }

    /**
     * @return the error that reset the plugins, or null
     */
    @Nullable
    public Throwable getThrowable() {
        return throwable;
    }

    /**
     * @return the id of the core plugin
     */
    public String getCorePluginId() {
        return coreId;
    }

    /**
     * @return the ids of all plugins that were found
     */
    public List<String> getAvailablePlugins() {
        return new ArrayList<>( available );
    }

    /**
     * @param id the id of a plugin
     * @return the description of the plugin, or null if it was not found
     */
    @Nullable
    public ServerPluginDescription getPluginDescription( String id ) {
        return plugins.get( id );
    }

    /**
     * @param id the id of a plugin
     * @return true if the plugin is loaded
     */
    public boolean isPluginLoaded( String id ) {
        return plugins.containsKey( id );
    }

    /**
     * Runs the work if the plugin is loaded.
     * @param id the id of the plugin
     * @param executable the work
     */
    public void runIfPluginLoaded( String id, Executable executable ) {
        if( isPluginLoaded( id ) ) {
            executable.execute();
        }
    }

    /**
     * Creates and runs the work if the plugin is loaded. The work's class is not touched otherwise.
     * @param id the id of the plugin
     * @param executable creates the work
     */
    public void runIfPluginLoaded( String id, Supplier<Executable> executable ) {
        if( isPluginLoaded( id ) ) {
            executable.get().execute();
        }
    }

    /**
     * Registers an extension.
     * @param <T> the extension type
     * @param type the extension type
     * @param instance the extension
     */
    public <T> void register( @Nonnull Class<T> type, @Nonnull T instance ) {
        synchronized( extensions ) {
            extensions.computeIfAbsent( type, k -> new ArrayList<>() ).add( instance );
            if( currentPluginId != null && !owners.containsKey( instance ) ) {
                owners.put( instance, currentPluginId );
            }
        }
        DynamicExtensionManager.getInstance().fireAdded( type, instance );
    }

    /**
     * Removes a registered extension.
     * @param <T> the extension type
     * @param type the extension type
     * @param instance the extension
     */
    public <T> void unregister( @Nonnull Class<T> type, @Nonnull T instance ) {
        synchronized( extensions ) {
            List<Object> list = extensions.get( type );
            if( list != null ) {
                list.remove( instance );
            }
        }
    }

    /**
     * @param <T> the extension type
     * @param type the extension type
     * @return all extensions of the type in the order of registration
     */
    @SuppressWarnings( "unchecked" )
    @Nonnull
    public <T> List<T> get( @Nonnull Class<? super T> type ) {
        synchronized( extensions ) {
            List<Object> list = extensions.get( type );
            return list == null ? new ArrayList<>() : new ArrayList<>( (List<T>)list );
        }
    }

    /**
     * @param <T> the extension type
     * @param type the extension type
     * @return the first extension of the type
     * @throws IllegalStateException if there is none
     */
    @Nonnull
    public <T> T getSingleInstance( @Nonnull Class<T> type ) {
        List<T> list = get( type );
        if( list.isEmpty() ) {
            throw new IllegalStateException( "No extension registered for " + type.getName() );
        }
        return list.get( 0 );
    }

    /**
     * @param <T> the extension type
     * @param type the extension type
     * @return the first extension of the type, or null
     */
    @Nullable
    public <T> T getOptionalInstance( @Nonnull Class<T> type ) {
        List<T> list = get( type );
        return list.isEmpty() ? null : list.get( 0 );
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
        return byName( get( type ), type, name, true );
    }

    /**
     * @param <T> the extension type
     * @param type the extension type, a {@link NamedExtension}
     * @param name the name of the extension
     * @return the extension with the name, or null if there is none
     */
    @Nullable
    public <T> T findByName( @Nonnull Class<T> type, String name ) {
        return byName( get( type ), type, name, false );
    }

    /**
     * @return the first of the extensions of the type that is a {@link NamedExtension} with the name, or null
     * @throws IllegalStateException if there is none and one is required
     */
    static <T> T byName( @Nonnull List<T> extensions, @Nonnull Class<T> type, String name, boolean required ) {
        for( T ext : extensions ) {
            if( ext instanceof NamedExtension && java.util.Objects.equals( ( (NamedExtension)ext ).getExtensionName(), name ) ) {
                return ext;
            }
        }
        if( required ) {
            throw new IllegalStateException( "No extension " + type.getName() + " with the name " + name );
        }
        return null;
    }

    /**
     * @param extension a registered extension
     * @return the id of the plugin that registered it, or null
     */
    @Nullable
    public String getPluginIDForExtension( Object extension ) {
        synchronized( extensions ) {
            return owners.get( extension );
        }
    }

    /**
     * @return the properties the server was started with
     */
    public Properties getStartProperties() {
        return startProperties;
    }

    /**
     * Returns a file of a plugin, searched in the folder {@code plugins/<id>/} below the working directory.
     * @param id the id of the plugin
     * @param path the relative path of the file
     * @return the file, or null if it does not exist
     */
    @Nullable
    public ResourceFile getPluginFile( String id, String path ) {
        File file = new File( new File( System.getProperty( "helpdesk.plugins.dir", "plugins" ), id ), path );
        return file.isFile() ? new ResourceFile( file ) : null;
    }
}
