// Stand-in for the platform's launcher of the recovery configuration, written from the program's calls; not the maker's code.
package com.inet.config.recovery;

import java.io.File;
import java.util.Properties;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;

/**
 * Starts the configuration on its own (recovery mode), e.g. to repair a configuration with which the server
 * does not start. This stand-in opens the recovery configuration and keeps the process running until it is
 * ended; there is no separate configuration web server.
 */
public class RecoveryLauncher {

    private volatile Properties properties;

    /**
     * Reads the arguments ({@code -config <scope>/<name>} names the recovery configuration), starts and
     * waits until the process is ended.
     * @param args the command line arguments
     * @throws Exception if the start fails
     */
    public void mainLoop( String[] args ) throws Exception {
        for( int i = 0; i + 1 < args.length; i++ ) {
            if( "-config".equals( args[i] ) ) {
                ConfigurationManager.setRecoveryConfiguration( args[i + 1] );
            }
        }
        start();
        synchronized( this ) {
            while( !Thread.currentThread().isInterrupted() ) {
                wait();
            }
        }
    }

    /**
     * Opens the recovery configuration (made if it does not exist) and the start properties.
     * @throws Exception if the start fails
     */
    protected void start() throws Exception {
        String name = ConfigurationManager.getRecoveryConfiguration();
        if( name == null ) {
            throw new IllegalStateException( "No recovery configuration set" );
        }
        ConfigurationManager manager = ConfigurationManager.getInstance();
        Configuration config = manager.get( name );
        if( config == null ) {
            int idx = name.indexOf( '/' );
            int scope = "SYSTEM".equalsIgnoreCase( name.substring( 0, Math.max( idx, 0 ) ) ) ? 1 : 2;
            config = manager.create( scope, name.substring( idx + 1 ) );
        }
        properties = createProperties( true );
        System.out.println( "Recovery configuration " + config + " opened." );
    }

    /**
     * @param logFile whether the log goes to a file
     * @return the start properties of the recovery mode
     * @throws Exception if they can't be made
     */
    protected Properties createProperties( boolean logFile ) throws Exception {
        Properties props = new Properties();
        props.setProperty( "recovery", "true" );
        props.setProperty( "configuration", String.valueOf( ConfigurationManager.getRecoveryConfiguration() ) );
        if( logFile ) {
            props.setProperty( "logfile", new File( System.getProperty( "java.io.tmpdir" ), "recovery.log" ).getPath() );
        }
        return props;
    }

    /** @return the start properties, null before the start */
    public Properties getProperties() {
        return properties;
    }
}
