package srv;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.plugin.HelpdeskServerPlugin;
import com.inet.plugin.ServerPluginDescription;
import com.inet.plugin.ServerPluginManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

public class ServerInterface {

  /**
   * Konstruktor; liest die Konfiguration ein, lenkt die Streams um und initialisiert die Plugins.
   */
  public ServerInterface() {
    // Appends each uncaught stack trace to fatalError.txt in the working directory and also prints
    // it to System.err.
    Thread.UncaughtExceptionHandler handler = (t, e1) -> {
      try {
        FileOutputStream out = new FileOutputStream("fatalError.txt", true);
        PrintStream p = new PrintStream(out);
        e1.printStackTrace(p);
        p.println();
        p.close();
        e1.printStackTrace(System.err);
      } catch (FileNotFoundException e11) {
        HDLogger.error(e11);
        e11.printStackTrace(System.err);
      }
    };

    // Set on the current thread and as the default for all threads.
    Thread.currentThread().setUncaughtExceptionHandler(handler);
    Thread.setDefaultUncaughtExceptionHandler(handler);

    // Konfiguration einlesen
    new ConfigurationInitializer().initConfiguration();
    // Configuration is read before ServerUtilities is created; the hook below runs before
    // serverInterface is assigned and before the streams are redirected.
    new ServerUtilities();

    try {
      //hook before plug-ins are initialized
      afterConfigurationSet();
    } catch (Throwable th) {
      HDLogger.error(th);
    }
    ServerUtilities.serverInterface = this;
    ServerInOutStreams.setConsoleOutStream();
    System.setProperty("BasicSecurityFilterProvider.realm", "i-net HelpDesk");

    // initialize plugins
    ServerInitializerFullHD.createFullInstance();
    ServerPluginManager spm = ServerPluginManager.getInstance();
    // register the plugins
    try {
      ServerPluginDescription core = ServerPluginDescription.create(new HelpdeskServerPlugin(), null);
      spm.init(core);
    } catch (Throwable thr) {
      // any error here is critical and stops the complete server
      HDLogger.error(thr);
      HDLogger.fatal("Plugins init failed. Server stopped. See log for details.");
      try {
        // Pauses 100 ms before exit so the fatal message can be written out.
        Thread.sleep(100);
      } catch (InterruptedException e) {
        HDLogger.error(e);
      }
      System.exit(1);
    }
    // check if the plugins were reset
    if (spm.getState() == ServerPluginManager.ServerPluginManagerState.RESET) {
      Throwable th = spm.getThrowable();
      if (th != null) {
        HDLogger.error(th);
      }
      HDLogger.fatal("Plugins was reset. Server stopped. See log for details.");
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
        HDLogger.error(e);
      }
      System.exit(1);
    }
  }

  /**
   * Hook nach dem lesen der Konfiguration.
   */
  protected void afterConfigurationSet() {
    //no operation implementation
  }

  /**
   * Fehlermeldung ins LogFile bzw. in die Console und Exit
   *
   * @param i int
   * @param s diverse Meldungen
   */
  void errorExit(int i, String s) {
    // The given code becomes the process exit status.
    HDLogger.fatal(s);
    System.exit(i);
  }

  public static void main(String[] args) {
    try {
      // Creates the temp directory if missing; a failure is logged and startup continues.
      new File(System.getProperty("java.io.tmpdir")).mkdirs();
    } catch (Throwable th) {
      HDLogger.error(th);
    }
    new ServerInterface();
  }
}
