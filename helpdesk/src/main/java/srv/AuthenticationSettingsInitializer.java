/*
 * Decides the authentication-provider list for a configuration that already has its default
 * values. An explicit non-empty setting always wins and is left alone. Otherwise a legacy product
 * login is migrated into a system-plus-product provider list. If nothing was migrated and the
 * installation is an update, only the system provider is written. A new installation keeps no
 * explicit setting. The migration check must come before the update fallback, or legacy
 * product-login users would be reduced to the system provider.
 */
package srv;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Centralises authentication-provider initialisation.
 *
 * <p>Responsibilities:</p>
 * <ol>
 *   <li>Migrate legacy product-login settings into explicit authentication providers.</li>
 *   <li>Give updated instances without explicit settings the system provider.</li>
 *   <li>Leave new installations without explicit authentication settings.</li>
 * </ol>
 */
class AuthenticationSettingsInitializer
{
  /**
   * Initialises authentication settings on a configuration that has already had
   * default configuration values applied.
   */
  void initializeAuthenticationSettings(Configuration configuration)
  {
    if (hasExplicitAuthenticationSettings(configuration))
    {
      return;
    }

    migrateLegacyAuthenticationSettings(configuration);
    // Checked again because the migration may just have written a setting, and that setting must
    // not be overwritten.
    if (hasExplicitAuthenticationSettings(configuration))
    {
      return;
    }

    // A new installation returns here and leaves the key empty.
    if (!isUpdateInstallation(configuration))
    {
      return;
    }

    // Update installations without explicit settings get the system provider.
    configuration.put(ConfigKey.AUTHENTICATION_SETTINGS, "[{'provider':'system'}]");
  }

  private void migrateLegacyAuthenticationSettings(Configuration configuration)
  {
    if (!usesLegacyProductLogin(configuration))
    {
      return;
    }

    // The system provider comes first, then the product provider with registration disabled. Its
    // flag is stored as the string "false", not as a boolean.
    List<Map<String, String>> settings = List.of(
        createSystemProviderSettings(),
        createProductProviderSettings(false));
    configuration.put(ConfigKey.AUTHENTICATION_SETTINGS, new Json().toJson(settings));
  }

  private boolean usesLegacyProductLogin(Configuration configuration)
  {
    // Comparing from the literal side gives false for null, so only the exact value "1" counts as
    // legacy product login.
    return "1".equals(configuration.get(HDConfigKeys.DB_AUTH.getKey()));
  }

  private Map<String, String> createSystemProviderSettings()
  {
    HashMap<String, String> system = new HashMap<>();
    system.put("provider", "system");
    return system;
  }

  private Map<String, String> createProductProviderSettings(boolean userCanRegister)
  {
    HashMap<String, String> product = new HashMap<>();
    product.put("provider", "product");
    product.put("userCanRegister", Boolean.toString(userCanRegister));
    return product;
  }

  private boolean hasExplicitAuthenticationSettings(Configuration configuration)
  {
    // Both an absent value and an empty string count as "no explicit settings".
    return !StringFunctions.isEmpty(configuration.get(ConfigKey.AUTHENTICATION_SETTINGS.getKey()));
  }

  private boolean isUpdateInstallation(Configuration configuration)
  {
    String value = configuration.get(ConfigKey.SETUP_LAST_MIGRATED_PLUGIN_VERSIONS.getKey());
    if (StringFunctions.isEmpty(value))
    {
      return false;
    }

    @SuppressWarnings("unchecked")
    Map<String, String> versions = (Map<String, String>)new Json().fromJson(value, HashMap.class);
    // An installation counts as an update only if the stored JSON map of migrated plugin versions
    // has an entry under "helpdesk". Entries for other plugins alone do not count.
    return versions != null && versions.get("helpdesk") != null;
  }
}
