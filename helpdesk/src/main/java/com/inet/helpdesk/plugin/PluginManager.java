package com.inet.helpdesk.plugin;

import com.inet.plugin.client.ClientPlugin;
import com.inet.plugin.client.ClientPlugin.ExtensionContainer;
import com.inet.plugin.extensionpoint.abstracts.AbstractExtension;
import com.inet.shared.loader.AsynURLClassLoader;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A client plugin manager
 * 
 *
 */
public class PluginManager
{

    /**
     * Extensions in plugin load order; every lookup returns them in this order.
     */
    private List<ExtensionContainer> lazyExtensions = new ArrayList<ClientPlugin.ExtensionContainer>();

    /**
     * Maps each container to the ID of the plugin that declared it.
     */
    private Map<ExtensionContainer, String> pluginExtensions = new HashMap<ClientPlugin.ExtensionContainer, String>();

    /**
     * The value is null for plugins loaded without an AsynURLClassLoader, or when the jar has no
     * location.
     */
    private Map<String, URL> pluginLocations = new HashMap<>();

    private InjectingFactory singletonInjectingFactory;

    /**
     * Create a new instance
     */
    public PluginManager()
    {
        singletonInjectingFactory = new InjectingFactory();
        // The manager is itself available as a singleton to every plugin factory through the
        // parent chain.
        singletonInjectingFactory.setupSingletonInstance( this );
    }

    /**
     * Create a new injecting factory for a plugin. The returned factory contains itself as singleton instance and
     * uses the singleton factory of this manager as parent.
     * 
     * @return the new InjectingFactory for plugins
     */
    public InjectingFactory createInjectingFactory()
    {
        InjectingFactory ret = new InjectingFactory();
        // Each plugin factory resolves itself first and falls back to the manager's singletons.
        ret.setupSingletonInstance( ret );
        ret.setParent( singletonInjectingFactory );
        return ret;
    }

    /**
     * Return all {@link AbstractExtension} for a given {@link ExtensionPoint}
     * 
     * @param point {@link ExtensionPoint} class
     * @return list of registered extensions or an empty list
     * @param <T> the type of extension
     */
    public <T extends AbstractExtension> List<T> getExtensionsByPoint(Class<? extends T> point)
    {
        List<T> ext = new ArrayList<T>();
        for( ExtensionContainer extension : lazyExtensions )
        {
            AbstractExtension newExt = extension.getExtension();
            // Containers without an extension are skipped. Subclasses of point match too.
            if( newExt != null && point.isAssignableFrom( newExt.getClass() ) )
            {
                // The check above ensures newExt is an instance of point, which extends T.
                ext.add( (T)newExt );
            }
        }
        return ext;
    }

    /**
     * Return all {@link AbstractExtension} for a given extension
     * 
     * @param extensionID the identifier of the extension
     * @return list of registered extensions or an empty list
     */
    public List<AbstractExtension> getExtensionsByExtensionsID(String extensionID)
    {
        List<AbstractExtension> ext = new ArrayList<AbstractExtension>();
        for( ExtensionContainer extension : lazyExtensions )
        {
            AbstractExtension newExt = extension.getExtension();
            // extensionID must not be null here.
            if( newExt != null && extensionID.equals( newExt.getExtensionID() ) )
            {
                ext.add( newExt );
            }
        }
        return ext;
    }

    /**
     * Return all {@link AbstractExtension} for a given {@link ExtensionPoint}
     * 
     * @param point {@link ExtensionPoint} class
     * @param extensionID the identifier of the extension
     * @return list of registered extensions or an empty list
     * @param <T> the type of extension
     */
    public <T extends AbstractExtension> List<T> getExtensionsByPoint(Class<? extends T> point,
                                                                              String extensionID)
    {
        List<T> allExtensions = getExtensionsByPoint( point );
        List<T> extension = new ArrayList<T>();
        for( T ext : allExtensions )
        {
            // A null extensionID keeps every extension of the point.
            if( extensionID == null || extensionID.equals( ext.getExtensionID() ) )
            {
                extension.add( ext );
            }
        }
        return extension;
    }

    /**
     * Load all extension that are not loaded.
     * 
     * @param plugins the list of plugins
     * @param clientPluginUrl url to locate jars of the specified plugins.
     * @throws IOException if any io error occurs
     */
    public void load( List<ClientPlugin> plugins, URL clientPluginUrl ) throws IOException
    {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if( cl instanceof AsynURLClassLoader)
        {
            AsynURLClassLoader classLoader = (AsynURLClassLoader)cl;
            for( ClientPlugin plugin : plugins )
            {
                String jarFile = plugin.getJarFile();
                if( jarFile != null )
                {
                    // The base URL must end with '/', e.g. "<base>/" + "p1" + '/' + "p1.jar" gives
                    // "<base>/p1/p1.jar".
                    String resource = clientPluginUrl + plugin.getID() + '/' + plugin.getJarFile();
                    // Classes of the base package are then loaded from this jar.
                    classLoader.addPackage( plugin.getBasePackage(), resource );
                    try
                    {
                        pluginLocations.put( plugin.getID(), new URL( resource ) );
                    }
                    catch( MalformedURLException e )
                    {
                        // The plugin is still registered below, but without a location.
                        System.out.println( "Error in Plugin '" + plugin.getID() + "': " + e );
                    }
                }
                // Plugins without a jar are registered too, and get no location entry.
                handleNewPlugin( plugin );
            }
        }
        else
        {
            for( ClientPlugin plugin : plugins )
            {
                handleNewPlugin( plugin );
                // The null entry records the plugin ID, with no location.
                pluginLocations.put( plugin.getID(), null );
            }
            System.err.println( "ClassLoader is not a AsynURLClassLoader" );
        }
    }

    /**
     * Insert the new plugin info to our data structure for plugins and extensions.
     * 
     * @param plugin the plugin to insert
     */
    private void handleNewPlugin( ClientPlugin plugin )
    {
        for( ExtensionContainer ext : plugin.getExtensions() )
        {
            pluginExtensions.put( ext, plugin.getID() );
        }
        // Loading the same plugin again adds its extensions to the list a second time.
        lazyExtensions.addAll( plugin.getExtensions() );
    }

    /**
     * Whether the server handed this client the plugin at the start.
     * 
     * @param pluginID the id of the plugin
     * @return true if the plugin is loaded
     */
    public boolean isPluginLoaded( String pluginID )
    {
        return pluginLocations.containsKey( pluginID ) || pluginExtensions.containsValue( pluginID );
    }

    /**
     * Returns the location for the specified extension
     * 
     * @param ext extension
     * @return location
     */
    public URL getReferenceLocation( AbstractExtension ext )
    {
        String id = getPluginIDForExtension( ext );
        if( id != null )
        {
            // Null both for plugins without a location and for unknown IDs.
            return pluginLocations.get( id );
        }
        return null;
    }

    /**
     * Returns the plugin id for the specified extension.
     * 
     * @param ext the extension
     * @return the plugin id
     */
    public String getPluginIDForExtension( AbstractExtension ext )
    {
        for( ExtensionContainer extContainer : pluginExtensions.keySet() )
        {
            AbstractExtension extension = extContainer.getExtension();
            // Compared by identity, so only the exact instance handed out by a container matches.
            if( extension == ext )
            {
                return pluginExtensions.get( extContainer );
            }
        }
        return null;
    }

    /**
     * Get the {@link InjectingFactory} that contains all singletons of this {@link PluginManager}
     * 
     * @return the InjectingFactory
     */
    public InjectingFactory getSingletonInjectingFactory()
    {
        return singletonInjectingFactory;
    }
}
