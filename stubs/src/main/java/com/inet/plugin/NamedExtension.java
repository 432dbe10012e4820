// Stand-in for the platform's extension with a name, written from the program's calls; not the maker's code.
package com.inet.plugin;

/**
 * An extension that is found by its name, see {@link ServerPluginManager#getSingleInstanceByName}.
 */
public interface NamedExtension {

    /**
     * @return the name of the extension
     */
    String getExtensionName();
}
