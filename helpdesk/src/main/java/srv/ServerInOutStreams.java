/*
 * Redirects System.out and System.err into the log stream, except in recovery mode. It then logs
 * details about the operating system, the Java runtime and the user environment. A config watcher
 * on the log-file key reacts to later log-file changes by pointing the log at the console when the
 * value is empty and redirecting again. The static flag makes the watcher ignore values set before
 * the first redirection, so startup values do not trigger it.
 */
package srv;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.core.HDLogger;
import com.inet.logging.LogManager;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;

import javax.annotation.Nullable;

/**
 * Kleine Klasse zum Umlenken der Streams System.out bzw. System.err in den Log-Stream.
 */
public class ServerInOutStreams
{
  /**
   * Stays true until setConsoleOutStream first runs. Until then the watcher below does nothing.
   */
  private static boolean  initial  = true;
  /** LOG_FILE */
  private static ConfigValue<File> LOG_FILE  = new ConfigValue<File>( ConfigKey.LOG_FILE )
                                             {
                                               // Called on each new log-file value. Once the
                                               // streams have been redirected, an empty value
                                               // switches logging to the console, and any value
                                               // redirects again so System.out follows the current
                                               // log stream.
                                               @Override
                                               protected void setValue( @Nullable String strValue ) throws IllegalArgumentException
                                               {
                                                 if( !initial )
                                                 {
                                                   // no log file: log to the console
                                                   if (strValue == null || strValue.length() == 0)
                                                   {
                                                     // FileDescriptor.out reaches the real console even
                                                     // after System.out has been replaced by the log
                                                     // stream.
                                                     LogManager.setLogStream( new PrintStream(new FileOutputStream(FileDescriptor.out)) );
                                                   }
                                                   // make sure the new stream is assigned to the console
                                                   setConsoleOutStream();
                                                 }
                                               }
                                            };

  /**
   * Umlenken der Streams System.out bzw. System.err in den Log-Stream, außer im Recovery-Modus
   */
  public static void setConsoleOutStream()
  {
    try
    {
      // Cleared first, so later log-file changes are handled even if the redirection below throws.
      initial = false;
      // In recovery mode the console streams stay untouched, but the environment lines are still
      // logged.
      if( !ConfigurationManager.isRecoveryMode() )
      {
        PrintStream consoleOutStream = LogManager.getLogStream();
        // Without a log stream, output falls back to standard output.
        if( consoleOutStream == null )
        {
          // fallback
          consoleOutStream = new PrintStream(new FileOutputStream(FileDescriptor.out));
        }
    
        // Both streams share one PrintStream, so normal and error output interleave in a single
        // log.
        System.setOut( consoleOutStream );
        System.setErr( consoleOutStream );
        // The separator lines set this start apart from earlier output in the same log.
        consoleOutStream.println( "____________________________________________________________________________________________________________________________" );
        consoleOutStream.println( "____________________________________________________________________________________________________________________________" );
        consoleOutStream.println( "____________________________________________________________________________________________________________________________" );
      }

      HDLogger.info( "Operating System: " + System.getProperty( "os.name" ) + " " + System.getProperty( "os.version" ) );
      HDLogger.info( "Java Vendor:      " + System.getProperty( "java.vendor" ) );
      HDLogger.info( "Java Version:     " + System.getProperty( "java.version" ) );
      HDLogger.info( "Java Compiler:    " + System.getProperty( "java.compiler" ) );
      HDLogger.info( "Java Class Path:  " + System.getProperty( "java.class.path" ) );
      HDLogger.info( "User Language:    " + System.getProperty( "user.language" ) );
      HDLogger.info( "User Region:      " + System.getProperty( "user.region" ) );
      HDLogger.info( "User Timezone:    " + System.getProperty( "user.timezone" ) );
      HDLogger.info( "User Home:        " + System.getProperty( "user.home" ) );
      HDLogger.info( "User Dir:         " + System.getProperty( "user.dir" ) + "\n" );
      HDLogger.info( "i-net HelpDesk Version: 26.10.243 (2026-11-11)" );
    }
    catch( Throwable e )
    {
      // Any Throwable, including Errors, is passed to ServerUtilities.systemOut instead of
      // propagating to the caller.
      ServerUtilities.systemOut( "", e, "Umlenken der Streams System.out bzw. System.err fehlgeschlagen." );
    }
  }

}
