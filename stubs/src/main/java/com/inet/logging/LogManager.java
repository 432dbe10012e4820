// Stand-in for the platform's access to the loggers, written from the program's calls; not the maker's code.
package com.inet.logging;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;

/**
 * Keeps the named loggers and the stream they write to: the console and the log file that the configuration names.
 */
public class LogManager {

    private static final Map<String, Logger> LOGGERS = new ConcurrentHashMap<>();

    private static final PrintStream         CONSOLE = new PrintStream( new FileOutputStream( FileDescriptor.out ), true, StandardCharsets.UTF_8 );

    private static PrintStream               logStream;

    private static File                      logFile;

    private static final Pattern             LEVEL   = Pattern.compile( "\"([^\"]+)\"\\s*:\\s*\"?(\\d+)" );

    private static final ThreadLocal<Boolean> READING_CONFIG = new ThreadLocal<>();

    private static String                    configFile;

    private static String                    configLevels;

    /**
     * @param name the name of the logger
     * @return the logger with the name
     */
    public static Logger getLogger( String name ) {
        return LOGGERS.computeIfAbsent( name, Logger::new );
    }

    /**
     * @return the logger of the application
     */
    public static Logger getApplicationLogger() {
        return getLogger( "Application" );
    }

    /**
     * @return the logger of the configuration
     */
    public static Logger getConfigLogger() {
        return getLogger( "Config" );
    }

    /**
     * Returns the stream that the loggers write to: unless one was set, the console and the log file that the
     * configuration names ({@code log.file}, relative to the working directory). The levels of the loggers follow
     * the configuration's {@code log.levels}.
     * @return the stream
     */
    public static PrintStream getLogStream() {
        followConfiguration();
        synchronized( LogManager.class ) {
            if( logStream == null ) {
                logStream = createStream( logFile );
            }
            return logStream;
        }
    }

    /**
     * Follows the log file and the log levels of the current configuration.
     */
    static void followConfiguration() {
        if( READING_CONFIG.get() == null ) {
            READING_CONFIG.set( Boolean.TRUE );
            try {
                readConfiguration();
            } finally {
                READING_CONFIG.remove();
            }
        }
    }

    /**
     * Reads the log file and the log levels of the current configuration, outside of the lock of this class,
     * because the configuration logs too.
     */
    private static void readConfiguration() {
        String file;
        String levels;
        try {
            Configuration config = ConfigurationManager.getInstance().getCurrentIfSet();
            if( config == null ) {
                return; // no configuration yet
            }
            file = config.get( ConfigKey.LOG_FILE );
            levels = config.get( ConfigKey.LOG_LEVELS );
        } catch( Throwable th ) {
            return; // the configuration can't be read yet
        }
        synchronized( LogManager.class ) {
            applyConfiguration( file, levels );
        }
    }

    private static void applyConfiguration( String file, String levels ) {
        if( !Objects.equals( file, configFile ) ) {
            configFile = file;
            logFile = file == null || file.isBlank() ? null : new File( file.trim() );
            logStream = null;
        }
        if( levels != null && !levels.equals( configLevels ) ) {
            configLevels = levels;
            Map<String, Integer> map = new HashMap<>();
            Matcher m = LEVEL.matcher( levels );
            while( m.find() ) {
                map.put( m.group( 1 ), Integer.valueOf( m.group( 2 ) ) );
            }
            setLevels( map );
        }
    }

    /**
     * Sets the stream that the loggers write to.
     * @param stream the stream, or null for the default stream
     */
    public static synchronized void setLogStream( @Nullable PrintStream stream ) {
        logStream = stream;
    }

    /**
     * Sets the levels of the loggers.
     * @param levels the level values by logger name
     */
    private static void setLevels( Map<String, Integer> levels ) {
        for( Map.Entry<String, Integer> entry : levels.entrySet() ) {
            if( entry.getValue() != null ) {
                getLogger( entry.getKey() ).setLevel( LogLevel.valueOf( entry.getValue().intValue() ) );
            }
        }
    }

    private static PrintStream createStream( @Nullable File file ) {
        if( file == null ) {
            return CONSOLE;
        }
        try {
            File parent = file.getAbsoluteFile().getParentFile();
            if( parent != null ) {
                parent.mkdirs();
            }
            OutputStream fileOut = new FileOutputStream( file, true );
            return new PrintStream( new OutputStream() {
                @Override
                public void write( int b ) throws IOException {
                    CONSOLE.write( b );
                    fileOut.write( b );
                }

                @Override
                public void write( byte[] b, int off, int len ) throws IOException {
                    CONSOLE.write( b, off, len );
                    fileOut.write( b, off, len );
                }

                @Override
                public void flush() throws IOException {
                    CONSOLE.flush();
                    fileOut.flush();
                }
            }, true, StandardCharsets.UTF_8 );
        } catch( IOException e ) {
            CONSOLE.println( "Cannot open the log file " + file + ": " + e );
            return CONSOLE;
        }
    }
}
