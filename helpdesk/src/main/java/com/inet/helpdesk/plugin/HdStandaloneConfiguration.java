/*
 * Launches the recovery configuration program on top of RecoveryLauncher. A static block checks
 * the running Java version when the class loads and reports an unsupported version on stderr or in
 * a dialog, without stopping startup. start chooses a recovery configuration name when none is
 * set. createProperties registers a listener that copies the database, license key and app data
 * path settings from that recovery configuration into the current configuration.
 */
package com.inet.helpdesk.plugin;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationChangeEvent;
import com.inet.config.ConfigurationChangeListener;
import com.inet.config.ConfigurationManager;
import com.inet.config.ConfigurationModificationEvent;
import com.inet.config.recovery.RecoveryLauncher;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.config.HelpDeskInstanceName;

import java.awt.GraphicsEnvironment;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.List;
import java.util.Properties;

import javax.swing.JOptionPane;

/**
 * Starts the recovery configuration
 *
 */
public class HdStandaloneConfiguration extends RecoveryLauncher {

  static {
    // Runs when the class loads, before main. Any exception, such as a version string that does
    // not parse as a double, is caught and printed, so the check never blocks startup.
    try {
      AccessController.doPrivileged((PrivilegedAction<String>)() -> {
        String versionStr = System.getProperty("java.vm.specification.version");
        double jdkVersion = Double.parseDouble(versionStr);
        String msg = null;
        // Accepted range is 21 up to but excluding 28. For example, "17" gives the too-old
        // message, "28" gives the too-new message, and "25" gives none.
        if (jdkVersion < 21.0) {
          msg = "Your Java version " + versionStr
              + " is too old. Please try a newer version of Java. The minimum version is " + 21
              + "\nCurrent Java installation directory: " + System.getProperty("java.home");
        } else if (jdkVersion >= 28.0) {
          msg = "Your Java version " + versionStr
              + " is too new and has never been tested with this software."
              + " Please update to the latest version of the product or switch to Java version "
              + 27
              + "\nCurrent Java installation directory: " + System.getProperty("java.home");
        }
        if (msg != null) {
          // A headless environment cannot show a dialog, so the message goes to stderr instead.
          if (GraphicsEnvironment.isHeadless()) {
            System.err.println(msg);
          } else {
            JOptionPane.showMessageDialog(null, msg, "Setup Error", JOptionPane.ERROR_MESSAGE);
          }
        }
        return null;
      });
    } catch (Throwable throwable) {
      throwable.printStackTrace(System.err);
    }
  }

  /**
   * Startup method of the recovery configuration
   *
   * @param args the startup arguments
   */
  public static void main(String[] args) throws Exception {
    new HdStandaloneConfiguration().mainLoop(args);
  }

  @Override
  protected void start() throws Exception {
    // Only when no recovery configuration is set: scope 1 is used if it is writeable, otherwise
    // scope 2. For example, instance name N gives "<scope name>/N".
    if (ConfigurationManager.getRecoveryConfiguration() == null) {
      String name = HelpDeskInstanceName.get();
      int scope = ConfigurationManager.isWriteable(1) ? 1 : 2;
      String confName = ConfigurationManager.getScopeName(scope) + '/' + name;
      ConfigurationManager.setRecoveryConfiguration(confName);
    }
    super.start();
  }

  @Override
  protected Properties createProperties(boolean logFile) throws Exception {
    Properties props = super.createProperties(logFile);
    ConfigurationManager configManager = ConfigurationManager.getInstance();
    final Configuration configuration = configManager.get(ConfigurationManager.getRecoveryConfiguration());
    // Without a resolvable configuration, no listener is registered and the base properties are
    // returned unchanged.
    if (configuration == null) {
      return props;
    }
    // add a listener to forward changed db, license and app data settings
    configManager.addConfigurationChangeListener(new ConfigurationChangeListener() {

      @Override
      public void configurationChanged(ConfigurationChangeEvent ev) {
        String[] synchKeys = new String[]{ HDConfigKeys.DB_CONFIGS.getKey(),
                                           ConfigKey.LICENSEKEY.getKey(),
                                           ConfigKey.APP_DATA_PATH.getKey() };
        // Type 0 copies all three keys, whichever configuration changed. Type 2 copies only the
        // keys reported as changed, and only when the event names this recovery configuration by
        // both name and scope. Other event types are ignored.
        if (ev.getType() == 0) {
          for (String key : synchKeys) {
            configManager.getCurrent().put(key, configuration.get(key));
          }
        } else if (ev.getType() == 2 &&
            configuration.getName().equals(ev.getChangedConfigurationName()) &&
            configuration.getScope() == ev.getChangedConfigurationScope()) {
          // Type 2 events are read as ConfigurationModificationEvent to obtain the list of changed
          // keys.
          List<String> changedKeys = ((ConfigurationModificationEvent)(Object)ev).getChangedKeys();
          for (String key : synchKeys) {
            if (changedKeys.contains(key)) {
              configManager.getCurrent().put(key, configuration.get(key));
            }
          }
        }
      }
    });
    return props;
  }
}
