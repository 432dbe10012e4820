// Stand-in for the platform's description of a loaded server plugin, written from the program's calls; not the maker's code.
package com.inet.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.plugin.fs.ResourceFile;
import com.inet.shared.utils.Version;

/**
 * Description of a server plugin: its instance, the values of its {@link PluginInfo} and its location.
 */
public class ServerPluginDescription {

    /** The class of the program's version type; the plugin versions are handed out as instances of it. */

    private final ServerPlugin     plugin;

    private final PluginInfo       info;

    private final ResourceFile     location;

    private final Map<String, ClassLoader> addedDependencies = new LinkedHashMap<>();

    private ServerPluginDescription( ServerPlugin plugin, PluginInfo info, ResourceFile location ) {
        this.plugin = plugin;
        this.info = info;
        this.location = location;
    }

    /**
     * Creates the description of a plugin instance. Its class must be annotated with {@link PluginInfo}.
     * @param plugin the plugin
     * @param location the file the plugin was loaded from, or null if it comes from the class path
     * @return the description
     * @throws IllegalArgumentException if the class has no {@link PluginInfo}
     */
    @Nonnull
    public static ServerPluginDescription create( @Nonnull ServerPlugin plugin, @Nullable ResourceFile location ) {
        PluginInfo info = plugin.getClass().getAnnotation( PluginInfo.class );
        if( info == null ) {
            throw new IllegalArgumentException( plugin.getClass().getName() + " has no @PluginInfo" );
        }
        return new ServerPluginDescription( plugin, info, location );
    }

    /**
     * @return the id of the plugin
     */
    public String getId() {
        return info.id();
    }

    /**
     * @return the plugin instance
     */
    public ServerPlugin getServerPlugin() {
        return plugin;
    }

    /**
     * @return the file the plugin was loaded from, or null if it comes from the class path
     */
    @Nullable
    public ResourceFile getLocation() {
        return location;
    }

    /**
     * @return the version of the plugin
     */
    public Version getVersion() {
        return new Version( info.version() );
    }

    /**
     * @return the ids of the required plugins
     */
    public List<String> getDependencies() {
        List<String> list = new ArrayList<>( split( info.dependencies() ) );
        list.addAll( addedDependencies.keySet() );
        return list;
    }

    /**
     * @return the ids of the plugins that are loaded first if present
     */
    public List<String> getOptionalDependencies() {
        List<String> list = new ArrayList<>( split( info.optionalDependencies() ) );
        list.addAll( split( info.initAfter() ) );
        return list;
    }

    /**
     * Adds a dependency at run time.
     * @param id the id of the plugin
     * @param loader the class loader of the dependency
     */
    public void addDependency( String id, ClassLoader loader ) {
        addedDependencies.put( id, loader );
    }

    static List<String> split( String list ) {
        if( list == null || list.isBlank() ) {
            return Collections.emptyList();
        }
        List<String> result = new ArrayList<>();
        for( String part : Arrays.asList( list.split( ";" ) ) ) {
            if( !part.isBlank() ) {
                result.add( part.trim() );
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return getId() + " " + info.version();
    }
}
