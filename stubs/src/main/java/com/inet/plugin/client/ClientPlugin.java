// Stand-in for the platform's description of a desktop client plugin, written from the program's calls; not the maker's code.
package com.inet.plugin.client;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.inet.plugin.extensionpoint.abstracts.AbstractExtension;

/**
 * A desktop client plugin that a server plugin hands to the client: its id, base package, jar and extensions.
 */
public class ClientPlugin implements Serializable {

    private static final long              serialVersionUID = 1L;

    private final String                   id;

    private final String                   basePackage;

    private final String                   jarFile;

    private final List<ExtensionContainer> extensions       = new ArrayList<>();

    /**
     * Holds one extension of a client plugin.
     */
    public static class ExtensionContainer implements Serializable {

        private static final long       serialVersionUID = 1L;

        private final AbstractExtension extension;

        /**
         * @param extension the extension
         */
        public ExtensionContainer( AbstractExtension extension ) {
            this.extension = extension;
        }

        /**
         * @return the extension
         */
        public AbstractExtension getExtension() {
            return extension;
        }
    }

    /**
     * Creates a client plugin.
     * @param id the id
     * @param basePackage the package of its classes
     * @param jarFile the jar that holds it, or null if the client has its classes already
     * @param extensions its extensions
     */
    public ClientPlugin( String id, String basePackage, String jarFile, List<? extends AbstractExtension> extensions ) {
        this.id = id;
        this.basePackage = basePackage;
        this.jarFile = jarFile;
        if( extensions != null ) {
            for( AbstractExtension extension : extensions ) {
                this.extensions.add( new ExtensionContainer( extension ) );
            }
        }
    }

    /** @return the id */
    public String getID() {
        return id;
    }

    /** @return the package of its classes */
    public String getBasePackage() {
        return basePackage;
    }

    /** @return the jar, or null */
    public String getJarFile() {
        return jarFile;
    }

    /** @return the extensions */
    public List<ExtensionContainer> getExtensions() {
        return extensions;
    }
}
