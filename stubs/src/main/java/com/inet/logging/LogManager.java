// Stand-in for the platform's access to the loggers, written from the program's calls; not the maker's code.
package com.inet.logging;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/**
 * Keeps the named loggers and the stream they write to. By default the stream writes to the console and, once a log
 * file is set with {@link #setLogFile(File)}, to that file too.
 */
public class LogManager {

    private static final Map<String, Logger> LOGGERS = new ConcurrentHashMap<>();

    private static final PrintStream         CONSOLE = new PrintStream( new FileOutputStream( FileDescriptor.out ), true, StandardCharsets.UTF_8 );

    private static PrintStream               logStream;

    private static File                      logFile;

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
     * @return the stream that the loggers write to
     */
    public static synchronized PrintStream getLogStream() {
        if( logStream == null ) {
            logStream = createStream( logFile );
        }
        return logStream;
    }

    /**
     * Sets the stream that the loggers write to.
     * @param stream the stream, or null for the default stream
     */
    public static synchronized void setLogStream( @Nullable PrintStream stream ) {
        logStream = stream;
    }

    /**
     * Sets the log file. The loggers then write to the console and to this file.
     * @param file the file, or null to write to the console only
     */
    public static synchronized void setLogFile( @Nullable File file ) {
        logFile = file;
        logStream = createStream( file );
    }

    /**
     * Sets the levels of the loggers.
     * @param levels the level values by logger name
     */
    public static void setLevels( Map<String, Integer> levels ) {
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
