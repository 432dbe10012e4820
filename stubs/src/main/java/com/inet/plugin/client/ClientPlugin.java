// Stand-in for the platform's description of a desktop client plugin, written from the program's calls; not the maker's code.
package com.inet.plugin.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import com.inet.http.JsonAccess;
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
     * Holds one extension of a client plugin. On its way to the client (JSON, which carries no class names) the
     * extension travels serialized; a value in it that is not serializable, such as the program's JSON data (e.g.
     * the configured add-ons), travels as its JSON, the way the program hands its other data to the client. The
     * client restores the extension on first use with the classes of its context class loader, which loads the
     * plugin's jar.
     */
    public static class ExtensionContainer implements Serializable {

        private static final long           serialVersionUID = 1L;

        private transient AbstractExtension extension;

        private String                      serialized;

        /** For the JSON reader. */
        private ExtensionContainer() {
        }

        /**
         * @param extension the extension
         */
        public ExtensionContainer( AbstractExtension extension ) {
            this.extension = extension;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try( ObjectOutputStream out = new ObjectOutputStream( bytes ) {
                    {
                        enableReplaceObject( true );
                    }

                    @Override
                    protected Object replaceObject( Object obj ) throws IOException {
                        return obj == null || obj instanceof Serializable ? obj : new JsonValue( obj.getClass().getName(), JsonAccess.toJson( obj ) );
                    }
                } ) {
                    out.writeObject( extension );
                }
                serialized = Base64.getEncoder().encodeToString( bytes.toByteArray() );
            } catch( IOException e ) {
                throw new IllegalArgumentException( "extension " + extension.getExtensionID() + " can not be handed to the client", e );
            }
        }

        /**
         * @return the extension
         */
        public AbstractExtension getExtension() {
            if( extension == null && serialized != null ) {
                ClassLoader loader = Thread.currentThread().getContextClassLoader();
                InputStream bytes = new ByteArrayInputStream( Base64.getDecoder().decode( serialized ) );
                try( ObjectInputStream in = new ObjectInputStream( bytes ) {
                    {
                        enableResolveObject( true );
                    }

                    @Override
                    protected Object resolveObject( Object obj ) throws IOException {
                        if( !(obj instanceof JsonValue) ) {
                            return obj;
                        }
                        JsonValue value = (JsonValue)obj;
                        try {
                            return JsonAccess.fromJson( value.json, Class.forName( value.type, false, loader ) );
                        } catch( ClassNotFoundException e ) {
                            throw new IOException( e );
                        }
                    }

                    @Override
                    protected Class<?> resolveClass( ObjectStreamClass desc ) throws IOException, ClassNotFoundException {
                        try {
                            return Class.forName( desc.getName(), false, loader );
                        } catch( ClassNotFoundException e ) {
                            return super.resolveClass( desc );
                        }
                    }
                } ) {
                    extension = (AbstractExtension)in.readObject();
                } catch( IOException | ClassNotFoundException e ) {
                    throw new IllegalStateException( "extension can not be read", e );
                }
            }
            return extension;
        }
    }

    /**
     * A value of an extension that is not serializable, as its class and JSON.
     */
    private static class JsonValue implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String      type;

        private final String      json;

        JsonValue( String type, String json ) {
            this.type = type;
            this.json = json;
        }
    }

    /** For the JSON reader. */
    private ClientPlugin() {
        this( null, null, null, null );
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
