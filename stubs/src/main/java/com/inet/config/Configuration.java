// Stand-in for the platform's configuration, written from the program's calls; not the maker's code.
package com.inet.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.prefs.BackingStoreException;

/**
 * A named configuration: string values by key, kept in a properties file (none for the TEMP scope). Every
 * change is written at once and reported to the listeners of the {@link ConfigurationManager}.
 */
public class Configuration {

    private final ConfigurationManager manager;

    private final int                  scope;

    private final String               name;

    private final File                 file;

    private final Properties           values = new Properties();

    Configuration( ConfigurationManager manager, int scope, String name, File file ) {
        this.manager = manager;
        this.scope = scope;
        this.name = name;
        this.file = file;
        if( file != null && file.isFile() ) {
            try( InputStream in = Files.newInputStream( file.toPath() ) ) {
                values.load( in );
            } catch( IOException e ) {
                throw new IllegalStateException( "Can't read configuration " + file, e );
            }
        }
    }

    /** @return the name */
    public String getName() {
        return name;
    }

    /** @return the scope: 1 system, 2 user, 4 temporary */
    public int getScope() {
        return scope;
    }

    /**
     * @param key a key
     * @return the stored value, or the key's default
     */
    public String get( ConfigKey key ) {
        String value = values.getProperty( key.getKey() );
        return value != null ? value : key.getDefault();
    }

    /**
     * @param key a key name
     * @return the stored value or null
     */
    public String get( String key ) {
        return values.getProperty( key );
    }

    /**
     * @param key a key name
     * @param defaultValue returned if nothing is stored
     * @return the stored value or the given default
     */
    public String get( String key, String defaultValue ) {
        return values.getProperty( key, defaultValue );
    }

    /**
     * Sets a value.
     * @param key the key
     * @param value the value, null removes it
     */
    public void put( ConfigKey key, String value ) {
        put( key.getKey(), value );
    }

    /**
     * Sets a value.
     * @param key the key name
     * @param value the value, null removes it
     */
    public void put( String key, String value ) {
        String old;
        synchronized( values ) {
            old = value == null ? (String)values.remove( key ) : (String)values.setProperty( key, value );
        }
        if( !Objects.equals( old, value ) ) {
            save();
            manager.changed( this, Collections.singletonList( key ) );
        }
    }

    /**
     * Sets several values.
     * @param properties the values
     */
    public void putAll( Properties properties ) {
        List<String> changed = new ArrayList<>();
        synchronized( values ) {
            for( String key : properties.stringPropertyNames() ) {
                String value = properties.getProperty( key );
                if( !Objects.equals( values.setProperty( key, value ), value ) ) {
                    changed.add( key );
                }
            }
        }
        if( !changed.isEmpty() ) {
            save();
            manager.changed( this, changed );
        }
    }

    /** @return a copy of the stored values */
    public Properties getProperties() {
        Properties copy = new Properties();
        synchronized( values ) {
            copy.putAll( values );
        }
        return copy;
    }

    /**
     * Writes the values to the backing store.
     * @throws BackingStoreException if the file can't be written
     */
    public void flush() throws BackingStoreException {
        try {
            write();
        } catch( IOException e ) {
            throw new BackingStoreException( e );
        }
    }

    /** Writes the values; a failure is reported as an unchecked exception. */
    void save() {
        try {
            write();
        } catch( IOException e ) {
            throw new IllegalStateException( "Can't write configuration " + file, e );
        }
    }

    private void write() throws IOException {
        if( file == null ) {
            return;
        }
        File dir = file.getParentFile();
        Files.createDirectories( dir.toPath() );
        File tmp = new File( dir, file.getName() + ".tmp" );
        synchronized( values ) {
            try( OutputStream out = Files.newOutputStream( tmp.toPath() ) ) {
                values.store( out, "configuration " + ConfigurationManager.getScopeName( scope ) + '/' + name );
            }
            Files.move( tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING );
        }
    }

    @Override
    public String toString() {
        return ConfigurationManager.getScopeName( scope ) + '/' + name;
    }
}
