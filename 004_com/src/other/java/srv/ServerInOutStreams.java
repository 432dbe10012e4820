/*
 * Redirects System.out and System.err to the log manager's stream, or to standard output when that
 * stream is null. The same stream is also handed to the server from ServerUtilities.getJJServer(),
 * and a separator banner and system properties are then logged through HDLogger. The static flag
 * initial stays true until the first setConsoleOutStream call. Until then the LOG_FILE value
 * ignores new settings; afterwards each new log-file value reruns the redirect.
 */
package srv;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.helpdesk.core.HDLogger;
import com.inet.logging.LogManager;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;

import javax.annotation.Nullable;

public class ServerInOutStreams {

  /**
   * Cleared as the first step of setConsoleOutStream, so configuration values read before the
   * first redirect don't trigger one.
   */
  private static boolean initial = true;

  /**
   * The setValue override turns every later change of the log-file setting into a fresh redirect
   * of the console streams.
   */
  private static ConfigValue<File> LOG_FILE = new ConfigValue<File>(ConfigKey.LOG_FILE) {
    @Override
    protected void setValue(@Nullable String strValue) throws IllegalArgumentException {
      if (!initial) {
        // A null or empty path means no log file, so the log stream is first reset to a new stream
        // over standard output and the redirect below then picks that up.
        if (strValue == null || strValue.length() == 0) {
          LogManager.setLogStream(new PrintStream(new FileOutputStream(FileDescriptor.out)));
        }
        setConsoleOutStream();
      }
    }
  };

  public static void setConsoleOutStream() {

    try {
      initial = false;
      PrintStream consoleOutStream = LogManager.getLogStream();
      if (consoleOutStream == null) {
        consoleOutStream = new PrintStream(new FileOutputStream(FileDescriptor.out));
      }
      // Both out and err share one stream, so error and normal output interleave in a single log.
      System.setOut(consoleOutStream);
      System.setErr(consoleOutStream);
      ServerUtilities.getJJServer().setLogStream(consoleOutStream);

      consoleOutStream.println("____________________________________________________________________________________________________________________________");
      consoleOutStream.println("____________________________________________________________________________________________________________________________");
      consoleOutStream.println("____________________________________________________________________________________________________________________________");

      // print system information
      HDLogger.info("Operating System: " + System.getProperty("os.name") + " " + System.getProperty("os.version"));
      HDLogger.info("Java Vendor:      " + System.getProperty("java.vendor"));
      HDLogger.info("Java Version:     " + System.getProperty("java.version"));
      HDLogger.info("Java Compiler:    " + System.getProperty("java.compiler"));
      HDLogger.info("Java Class Path:  " + System.getProperty("java.class.path"));
      HDLogger.info("User Language:    " + System.getProperty("user.language"));
      HDLogger.info("User Region:      " + System.getProperty("user.region"));
      HDLogger.info("User Timezone:    " + System.getProperty("user.timezone"));
      HDLogger.info("User Home:        " + System.getProperty("user.home"));
      HDLogger.info("User Dir:         " + System.getProperty("user.dir") + '\n');
      HDLogger.info("i-net HelpDesk Version: 8.3.498.516 (2020-05-04)");
    } catch (Throwable ex) {
      // Throwable is caught, so even an Error during redirection is only reported and the caller
      // carries on.
      ServerUtilities.systemOut("", ex, "Umlenken der Streams System.out bzw. System.err fehlgeschlagen.");
    }
  }
}
