/*
 * Runs the uninstaller from the command line. Configuration is initialized first, then an
 * Uninstaller removes the HelpdeskServerPlugin installation using the product logo as title image
 * and no dialog image, and finally the JVM exits with status 0.
 */
package com.inet.helpdesk.plugin;

import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.uninstall.Uninstaller;

import java.net.URL;
import java.nio.file.Paths;

import srv.ConfigurationInitializer;

/**
 * Uninstall the HelpDesk. 
 */
public class UninstallerLauncher {

    /**
     * @param args command line parameter
     * @throws Exception if an error occurs during initialition
     */
    public static void main( String[] args ) throws Exception
    {
        new ConfigurationInitializer().initConfiguration();

        Uninstaller uninstaller = new Uninstaller( args, new HelpdeskApplicationDescription().getApplicationName(), ServerPluginManager.getInstance() ) {

            @Override
            protected void removeAllFilesFromInstallDir()
            {
                // Deletes the parent of the current working directory; for example, working
                // directory /opt/app/bin removes /opt/app.
                removeFileOrDir( Paths.get( "" ).toAbsolutePath().getParent() );
            }
        };
        
        URL dialogImage = null, titleImage = UninstallerLauncher.class.getClassLoader().getResource( "com/inet/helpdesk/images/user/helpdesk.png" );
        
        uninstaller.uninstall( new HelpdeskServerPlugin(), titleImage, dialogImage  );
        System.exit( 0 );
    }

}
