// Stand-in for the platform's Windows registry access of the setup, written from the program's calls; not the maker's code.
package com.inet.setupwizard.basicsteps;

import com.inet.setupwizard.basicsteps.CommandExecutor.UnsuccessfulExecutionException;

/**
 * Copies the configuration of a 32 bit installation in the Windows registry to the 64 bit node, with reg.exe.
 * Off Windows there is no registry: nothing exists in it.
 */
public class WinRegistryManipulator {

    private static final String NODE32 = "HKLM\\SOFTWARE\\WOW6432Node\\JavaSoft\\Prefs\\com\\inet";

    private static final String NODE64 = "HKLM\\SOFTWARE\\JavaSoft\\Prefs\\com\\inet";

    private final CommandExecutor executor = new CommandExecutor();

    /**
     * @return the access to the system node
     */
    public static WinRegistryManipulator forSystemNode() {
        return new WinRegistryManipulator();
    }

    private static boolean isWindows() {
        return System.getProperty( "os.name", "" ).toLowerCase().startsWith( "windows" );
    }

    private boolean exists( String key ) {
        if( !isWindows() ) {
            return false;
        }
        try {
            executor.executeCommand( new String[] { "reg", "query", key } );
            return true;
        } catch( UnsuccessfulExecutionException e ) {
            return false;
        }
    }

    /**
     * @param configName the name of a configuration
     * @return true if the 32 bit node holds it
     */
    public boolean doesConfigExistInNode32( String configName ) {
        return exists( NODE32 + "\\config\\" + configName );
    }

    /**
     * @return true if the 32 bit node holds data sources
     */
    public boolean doesDataSourcesNodeExistInNode32() {
        return exists( NODE32 + "\\datasources" );
    }

    /**
     * @param configName the name of a configuration
     * @throws UnsuccessfulExecutionException if reg.exe fails
     */
    public void copyConfigurationFromNode32ToNode64( String configName ) throws UnsuccessfulExecutionException {
        executor.executeCommand( new String[] { "reg", "copy", NODE32 + "\\config\\" + configName, NODE64 + "\\config\\" + configName, "/s", "/f" } );
    }

    /**
     * @throws UnsuccessfulExecutionException if reg.exe fails
     */
    public void createDataSourcesNode64IfDoesNotExist() throws UnsuccessfulExecutionException {
        if( !exists( NODE64 + "\\datasources" ) ) {
            executor.executeCommand( new String[] { "reg", "add", NODE64 + "\\datasources", "/f" } );
        }
    }

    /**
     * @throws UnsuccessfulExecutionException if reg.exe fails
     */
    public void copyDataSourcesFromNode32ToNode64() throws UnsuccessfulExecutionException {
        executor.executeCommand( new String[] { "reg", "copy", NODE32 + "\\datasources", NODE64 + "\\datasources", "/s", "/f" } );
    }
}
