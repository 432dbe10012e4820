package com.inet.helpdesk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The command line tools as an administrator starts them on the class path of the server, in the folder "bin" of
 * an installation: the database updater and the uninstaller.
 */
public class ToolsTest {

    /** @return the output of the tool, which must end with the exit code 0 */
    private static String run( Path installation, String mainClass ) throws Exception {
        List<String> command = new ArrayList<>( List.of( Path.of( System.getProperty( "java.home" ), "bin", "java" ).toString(), "-Djava.awt.headless=true",
                                                         "-Dhelpdesk.datadir=" + installation.resolve( "data" ), "-cp", System.getProperty( "java.class.path" ), mainClass ) );
        Process process = new ProcessBuilder( command ).directory( Files.createDirectories( installation.resolve( "bin" ) ).toFile() ).redirectErrorStream( true ).start();
        process.getOutputStream().close();
        String output = new String( process.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
        assertEquals( 0, process.waitFor(), output );
        return output;
    }

    @Test
    public void theDatabaseUpdaterWithoutArgumentsPrintsItsUsage() throws Exception {
        String output = run( Files.createTempDirectory( "installation" ), "com.inet.dbupdater.DBUpdater" );
        assertTrue( output.contains( "USAGE: java -cp driverclasspath DBUpdater [-options]" ) && output.contains( "-srcurl <url>" ), output );
    }

    @Test
    public void theUninstallerThatIsNotConfirmedDeletesNothing() throws Exception {
        Path installation = Files.createTempDirectory( "installation" );
        Files.writeString( installation.resolve( "helpdesk.jar" ), "the program" );
        String output = run( installation, "com.inet.helpdesk.plugin.UninstallerLauncher" );
        assertTrue( output.contains( "cancelled" ), output );
        assertEquals( "the program", Files.readString( installation.resolve( "helpdesk.jar" ) ) );
    }
}
