// Stand-in for the platform's description of a desktop client plugin, written from the program's calls; not the maker's code.
package com.inet.plugin.client;

import java.util.ArrayList;
import java.util.List;

import com.inet.plugin.extensionpoint.abstracts.AbstractExtension;

/**
 * A desktop client plugin: its id, package, jar and extensions.
 */
public class ClientPlugin {

    private final String                       id;

    private final String                       packageName;

    private final String                       jar;

    private final List<AbstractExtension>      extensions;

    /**
     * Creates a client plugin.
     * @param id the id
     * @param packageName the package of its classes
     * @param jar the jar that holds it, or null
     * @param extensions its extensions
     */
    public ClientPlugin( String id, String packageName, String jar, List<AbstractExtension> extensions ) {
        this.id = id;
        this.packageName = packageName;
        this.jar = jar;
        this.extensions = extensions == null ? new ArrayList<>() : extensions;
    }

    /** @return the id */
    public String getId() {
        return id;
    }

    /** @return the package of its classes */
    public String getPackageName() {
        return packageName;
    }

    /** @return the jar, or null */
    public String getJar() {
        return jar;
    }

    /** @return the extensions */
    public List<AbstractExtension> getExtensions() {
        return extensions;
    }
}
