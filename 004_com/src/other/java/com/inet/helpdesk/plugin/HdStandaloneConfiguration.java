/*
 * Starts the standalone server on top of RecoveryConfiguration, supplying HelpdeskServerPlugin as
 * the core plugin and making sure a recovery configuration is chosen. A static check warns about
 * an unsupported Java version when the class loads, before main runs. createProperties registers a
 * listener that copies the database configs, license key and data path from the recovery
 * configuration into the current configuration. The copy happens on events of type 0, and on
 * modification events that touch those keys.
 */
package com.inet.helpdesk.plugin;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationChangeEvent;
import com.inet.config.ConfigurationChangeListener;
import com.inet.config.ConfigurationManager;
import com.inet.config.ConfigurationManagerImpl;
import com.inet.config.ConfigurationModificationEvent;
import com.inet.config.recovery.RecoveryConfiguration;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.config.HelpDeskInstanceName;
import com.inet.plugin.ServerPlugin;

import java.awt.GraphicsEnvironment;
import java.util.List;
import java.util.Properties;

import javax.swing.JOptionPane;

/**
 * This class the main entry for the HelpDesk standalone.
 * 
 *
 */
public class HdStandaloneConfiguration extends RecoveryConfiguration {

    static {
        // The check only reports: an out-of-range version gets a message but startup is not
        // stopped, and any failure, such as an unparsable version string, is printed and ignored.
        try {
            String str = System.getProperty( "java.vm.specification.version" );
            double version = Double.parseDouble( str );
            String msg = null;
            // The spec version is parsed as a double, so 1.8 passes, 11 gives 11.0 and passes, and
            // 13 or later is reported as too new.
            if( version < 1.8 ) {
                msg = "Your Java version " + str + " is too old. Please try a newer version of Java. The minimum version is "
                    + 1.8 + "\nCurrent Java installation directory: " + System.getProperty( "java.home" );
            } else if( version >= 13.0 ) {
                msg = "Your Java version " + str + " is too new and has never been tested with this software. Please update to the latest version of the product or switch to Java version "
                    + 12 + "\nCurrent Java installation directory: " + System.getProperty( "java.home" );
            }
            if( msg != null ) {
                // Without a display the message goes to standard error; otherwise a modal error
                // dialog is shown and waits for the user.
                if( GraphicsEnvironment.isHeadless() ) {
                    System.err.println( msg );
                } else {
                    JOptionPane.showMessageDialog( null, msg, "Setup Error", JOptionPane.ERROR_MESSAGE );
                }
            }
        } catch( Throwable th ) {
            th.printStackTrace( System.err );
        }
    }

    /**
     * Main entry
     * 
     * @param args program parameter
     * @throws Exception on an runtime error in core
     */
    public static void main( String[] args ) throws Exception {
        // Static initialization has already run the Java version check by the time this line
        // executes.
        new HdStandaloneConfiguration().mainLoop( args );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ServerPlugin getCoreServerPlugin() {
        return new HelpdeskServerPlugin();
    }

    @Override
    protected void start() throws Exception {
        // An already chosen recovery configuration is kept. Otherwise the name is built as scope
        // name, slash and instance name, using scope 1 when it is writeable and scope 2 otherwise,
        // and it is set before super.start() runs.
        if( ConfigurationManager.getRecoveryConfiguration() == null ) {
            String name = HelpDeskInstanceName.get();
            int scope = ConfigurationManagerImpl.isWriteable( 1 ) ? 1 : 2;
            String fullName = ConfigurationManager.getScopeName( scope ) + '/' + name;
            ConfigurationManager.setRecoveryConfiguration( fullName );
        }
        super.start();
    }

    @Override
    protected Properties createProperties( boolean logFile ) throws Exception {
        Properties props = super.createProperties( logFile );

        // sync DB configs, license key and data path of the recovery configuration into the current configuration
        ConfigurationManager manager = ConfigurationManager.getInstance();
        Configuration configuration = manager.get( ConfigurationManager.getRecoveryConfiguration() );
        // Without a recovery configuration no listener is registered and the properties are
        // returned unchanged.
        if( configuration == null ) {
            return props;
        }
        manager.addConfigurationChangeListener( new ConfigurationChangeListener() {
            @Override
            public void configurationChanged( ConfigurationChangeEvent ev ) {
                String[] syncKeys = new String[]{HDConfigKeys.DB_CONFIGS.getKey(), ConfigKey.LICENSEKEY.getKey(), ConfigKey.APP_DATA_PATH.getKey()};
                // Type 0 copies all three keys unconditionally, overwriting their current values.
                if( ev.getType() == 0 ) {
                    for( String key : syncKeys ) {
                        manager.getCurrent().put( key, configuration.get( key ) );
                    }
                } else if( ev.getType() == 2 ) {
                    // Changes to other configurations are ignored: name and scope must both match,
                    // and only those of the three keys that actually changed are copied.
                    if( configuration.getName().equals( ev.getChangedConfigurationName() )
                            && configuration.getScope() == ev.getChangedConfigurationScope() ) {
                        // The cast relies on type 2 events being ConfigurationModificationEvent
                        // instances.
                        List<String> changedKeys = ( (ConfigurationModificationEvent)ev ).getChangedKeys();
                        for( String key : syncKeys ) {
                            if( changedKeys.contains( key ) ) {
                                manager.getCurrent().put( key, configuration.get( key ) );
                            }
                        }
                    }
                }
            }
        } );
        return props;
    }

}
