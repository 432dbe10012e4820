package com.inet.helpdesk.plugins.setupwizard.steps.initmigration;

import com.inet.config.Configuration;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;

/**
 * Removes the remote interface IP filter setting from the current configuration, so that its default value applies.
 * This is done as part of migration from version below 8.
 */
public class RemoteIpFilterReset {

  /** Key for the property storing the IP filter settings. */
  public static final String remoteInterfaceIpFilterKey = ConfigKey.REMOTE_INTERFACE_IPFILTER.getKey();

  /** Constructor */
  public RemoteIpFilterReset() {
    // nothing to do
  }

  /**
   * Resets the remote IP filter configuration by removing its value from the current configuration.
   */
  public void clearRemoteInterfaceIpFilter() {
    Configuration current = ConfigurationManager.getInstance().getCurrent();
    // Writing null removes the stored entry rather than storing an empty value, so the default
    // described for this class applies. Only the current configuration is changed.
    current.put(remoteInterfaceIpFilterKey, null);
  }
}
