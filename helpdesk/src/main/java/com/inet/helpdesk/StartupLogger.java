package com.inet.helpdesk;

import com.inet.logging.LogID;
import com.inet.logging.LogLevel;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.Date;
import java.util.StringTokenizer;

import javax.annotation.Nonnull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * This is a simple logger for logging executions at client site. For removing
 * the delivered log-file the method <code>stop</code> can be called
 */
public class StartupLogger {

   private File        logFile;

   @Nonnull
   private PrintStream output = System.out;

   StartupLogger() {
      try {
         logFile = createLogFile();
         output = new PrintStream( logFile );
         log( output, LogLevel.STATUS, "This file contains logging information about the desktop client startup.", LogID.getID() );
      } catch( IOException e ) {
         warn( "Cannot create a logfile for setup" );
         error( e );
      }
   }

   public void stop() {
      // flush the logfile
      output.flush();

      if( logFile != null && logFile.exists() ) {
         output.close();
         logFile.delete();
      }
   }

   public void reset() {
      stop();
      logFile = null;
   }

   public File getSetupLogfileLocation() {
      return logFile;
   }


   /**
    * Returns the setup logfile in the temporary directory. It will be removed by {@link #stop()}.
    * @return the logfile
    * @throws IOException if the folder cannot be accessed
    */
   @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "Writing to a fixed file in temp dir" )
   private File createLogFile() throws IOException {
      Path logDir = Paths
            .get( AccessController.doPrivileged( (PrivilegedAction<String>)() -> System.getProperty( "java.io.tmpdir" ) ) );

      File result = new File( logDir.toFile(), "HelpDeskClientStart.txt" );
      System.out.println( "Logfile created at: " + result.getAbsolutePath() );
      return result;
   }

   public void debug( String l ) {
      log( output, LogLevel.DEBUG, l, LogID.getID() );
   }

   void info( String l ) {
      log( output, LogLevel.INFO, l, LogID.getID() );
   }

   void warn( String l ) {
      log( output, LogLevel.WARN, l, LogID.getID() );
   }

   public void error( @Nonnull Throwable th ) {
      StringWriter writer = new StringWriter();
      th.printStackTrace( new PrintWriter( writer ) );
      if( th instanceof SQLException ) {
         SQLException e = (SQLException)th;
         while( ( e = e.getNextException() ) != null ) {
            writer.write( "\n\t" + e );
         }
      }
      String s = writer.toString();
      int endFirstLine = s.indexOf( "\n" );
      if( endFirstLine >= 0 ) {
         log( output, LogLevel.ERROR, s.substring( 0, endFirstLine ), LogID.getID() );
         log( output, LogLevel.TRACE, s.substring( endFirstLine ), LogID.getID() );
      } else {
         log( output, LogLevel.ERROR, th.toString(), LogID.getID() );
      }
   }

   /**
    * This method writes the log-message to the specified stream, one line per message line. The format
    * is:<br>
    * <code>
    * [HelpDeskClientStart,LEVEL,DATE,ID] LOG MESSAGE<br>
    * </code>
    *
    * @param out
    *           the stream to write to
    * @param level
    *           the log level
    * @param msg
    *           the message
    * @param user
    *           the log id
    */
   private final static void log( @Nonnull final PrintStream out, final LogLevel level, final String msg, final String user ) {
      final String pre = "[HelpDeskClientStart," + level + ',' + DateFormat.getDateTimeInstance().format( new Date() ) + ',' + user
            + "] ";
      final StringTokenizer t = new StringTokenizer( msg, "\n\r" );
      while( t.hasMoreTokens() )
         out.println( pre + t.nextToken() );
      out.flush();
   }

   /**
    * @return the output
    */
   @Nonnull
   public PrintStream getOutputStream() {
      return output;
   }
}
