package com.inet.helpdesk.plugins.setupwizard.steps.initmigration;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;

/**
 * Removes the value of the repository location enabled key from the current configuration. This is done as part of
 * migration from version below 8.
 *
 */
public class RepoLocationReset {

  /**
   * Constructor
   */
  public RepoLocationReset() {
    // nothing to do
  }

  /**
   * Resets repository location configuration.
   */
  public void clearRepoLocationEnabled() {
    // Writing null removes the stored value from the current configuration only.
    ConfigurationManager.getInstance().getCurrent().put(ConfigKey.REPOLOCATION_ENABLED.getKey(), null);
  }
}
