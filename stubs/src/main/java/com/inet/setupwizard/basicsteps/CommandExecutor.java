// Stand-in for the platform's command executor of the setup, written from the program's calls; not the maker's code.
package com.inet.setupwizard.basicsteps;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Optional;

/**
 * Runs an operating system command and returns its output.
 */
public class CommandExecutor {

    /** The command could not run or ended with an exit status other than 0. */
    public static class UnsuccessfulExecutionException extends Exception {

        private static final long serialVersionUID = 1L;

        private final Integer exitStatus;

        /**
         * @param message the message
         * @param exitStatus the exit status, or null if the command did not run
         * @param cause the cause, or null
         */
        public UnsuccessfulExecutionException( String message, Integer exitStatus, Throwable cause ) {
            super( message, cause );
            this.exitStatus = exitStatus;
        }

        /**
         * @return the exit status, empty if the command did not run
         */
        public Optional<Integer> getExitStatus() {
            return Optional.ofNullable( exitStatus );
        }
    }

    /**
     * Runs a command line, split at spaces.
     * @param command the command line
     * @return the output
     * @throws UnsuccessfulExecutionException if it fails
     */
    public String executeCommand( String command ) throws UnsuccessfulExecutionException {
        return executeCommand( command.trim().split( "\\s+" ), null );
    }

    /**
     * Runs a command.
     * @param command the program and its arguments
     * @return the output
     * @throws UnsuccessfulExecutionException if it fails
     */
    public String executeCommand( String[] command ) throws UnsuccessfulExecutionException {
        return executeCommand( command, null );
    }

    /**
     * Runs a command in a folder.
     * @param command the program and its arguments
     * @param directory the working folder, or null
     * @return the output (standard output and error together)
     * @throws UnsuccessfulExecutionException if it fails
     */
    public String executeCommand( String[] command, File directory ) throws UnsuccessfulExecutionException {
        try {
            Process process = new ProcessBuilder( command ).directory( directory ).redirectErrorStream( true ).start();
            String output = new String( process.getInputStream().readAllBytes(), Charset.defaultCharset() );
            int status = process.waitFor();
            if( status != 0 ) {
                throw new UnsuccessfulExecutionException( "Exit status " + status + ": " + output, status, null );
            }
            return output;
        } catch( IOException e ) {
            throw new UnsuccessfulExecutionException( e.getMessage(), null, e );
        } catch( InterruptedException e ) {
            Thread.currentThread().interrupt();
            throw new UnsuccessfulExecutionException( "interrupted", null, e );
        }
    }
}
