// Stand-in for the platform's registration of JavaScript modules, written from the program's calls; not the maker's code.
package com.inet.file;

import com.inet.plugin.ServerPluginManager;

/**
 * Registers a JavaScript module of a plugin as a combined file of the web interface, named after the last part of its
 * path.
 */
public class JavaScriptModule {

    /**
     * @param spm the plugin manager
     * @param type the class whose loader finds the module
     * @param path the path of the module
     */
    public static void registerJavaScriptModule( ServerPluginManager spm, Class<?> type, String path ) {
        FileCombiner.CombinedFile file = new FileCombiner.CombinedFile( "application/javascript; charset=utf-8" );
        file.add( type, path );
        spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", path.substring( path.lastIndexOf( '/' ) + 1 ), file ) );
    }
}
