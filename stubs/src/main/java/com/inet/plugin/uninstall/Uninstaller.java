// Stand-in for the platform's uninstaller, written from the program's calls; not the maker's code.
package com.inet.plugin.uninstall;

import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import com.inet.lib.util.IOFunctions;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

/**
 * Uninstalls the application: tells every plugin and then removes the files of the installation. It asks first,
 * in a dialog, or takes the argument {@code -y}. With {@code -full} the plugins remove their data too.
 */
public class Uninstaller {

    private final List<String>        args;

    private final String              applicationName;

    private final ServerPluginManager spm;

    /**
     * @param args the command line arguments
     * @param applicationName the name of the application
     * @param spm the plugin manager
     */
    public Uninstaller( String[] args, String applicationName, ServerPluginManager spm ) {
        this.args = Arrays.asList( args == null ? new String[0] : args );
        this.applicationName = applicationName;
        this.spm = spm;
    }

    /**
     * Runs the uninstall.
     * @param core the core plugin
     * @param titleImage the image of the title, or null
     * @param dialogImage the image of the dialog, or null
     */
    public void uninstall( ServerPlugin core, URL titleImage, URL dialogImage ) {
        if( !confirmed( titleImage ) ) {
            System.out.println( "Uninstall of " + applicationName + " cancelled." );
            return;
        }
        boolean full = args.contains( "-full" );
        core.uninstall( full );
        for( String className : ServerPluginManager.readPluginList( spm.getClass().getClassLoader() ) ) {
            try {
                ( (ServerPlugin)Class.forName( className ).getDeclaredConstructor().newInstance() ).uninstall( full );
            } catch( Throwable th ) {
                System.out.println( "Skipped plugin " + className + ": " + th );
            }
        }
        removeAllFilesFromInstallDir();
        System.out.println( applicationName + " was uninstalled." );
    }

    private boolean confirmed( URL titleImage ) {
        if( args.contains( "-y" ) ) {
            return true;
        }
        if( GraphicsEnvironment.isHeadless() ) {
            System.out.println( "Start with -y to uninstall " + applicationName + "." );
            return false;
        }
        return JOptionPane.showConfirmDialog( null, "Uninstall " + applicationName + "?", applicationName, JOptionPane.YES_NO_OPTION,
                                              JOptionPane.QUESTION_MESSAGE, titleImage == null ? null : new ImageIcon( titleImage ) ) == JOptionPane.YES_OPTION;
    }

    /**
     * Removes the files of the installation. Subclasses name the folders.
     */
    protected void removeAllFilesFromInstallDir() {
        // the application names its folders
    }

    /**
     * Removes a file or a folder with its content.
     * @param path the file or folder
     */
    protected void removeFileOrDir( Path path ) {
        try {
            IOFunctions.deleteDir( path );
        } catch( IOException e ) {
            System.out.println( "Could not remove " + path + ": " + e );
        }
    }
}
