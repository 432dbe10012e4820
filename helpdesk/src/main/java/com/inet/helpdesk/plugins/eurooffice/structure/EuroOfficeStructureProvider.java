/*
 * Adds a Euro-Office category to the configuration under the "categorygroup.components" group,
 * with one property group "group.documentserver" that holds its settings. addCategoriesTo,
 * addPropertyGroupsTo and addPropertiesTo each react only to the key added one level above and
 * ignore every other key. The server URL and both secrets are always listed; the three further
 * URLs appear only in advanced mode. validate checks the four URLs and warns when the JWT secret
 * is missing. save handles only the session secret and replaces a blank value before storing it.
 */
package com.inet.helpdesk.plugins.eurooffice.structure;

import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.helpdesk.plugins.eurooffice.server.DocumentServerConfig;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides the Euro-Office configuration category in the configuration.
 */
public class EuroOfficeStructureProvider extends AbstractStructureProvider {

  /**
   * Adds no group of its own; the category is attached to the existing "categorygroup.components"
   * group instead.
   */
  @SuppressWarnings("null")
  @Override
  public void addGroupsTo(@Nonnull Set<ConfigGroup> groups,
                          boolean advanced,
                          @Nonnull ConfigStructureSettings configStructureSettings) {
  }

  @SuppressWarnings("null")
  @Override
  public void addCategoriesTo(@Nonnull Set<ConfigCategory> categories,
                              @Nonnull String groupKey,
                              boolean advanced,
                              @Nonnull ConfigStructureSettings configStructureSettings) {
    if ("categorygroup.components".equals(groupKey)) {
      categories.add(new ConfigCategory(320,
                                        "category.eurooffice",
                                        translate(configStructureSettings, "category.eurooffice"),
                                        "components-eurooffice"));
    }
  }

  @SuppressWarnings("null")
  @Override
  public URL getCategoryIcon(@Nonnull String categoryKey) {
    if ("category.eurooffice".equals(categoryKey)) {
      // Loaded relative to this class's package; null is returned for every other category and
      // also when the resource is absent.
      return EuroOfficeStructureProvider.class.getResource("eurooffice_48.png");
    }
    return null;
  }

  @SuppressWarnings("null")
  @Override
  public void addPropertyGroupsTo(@Nonnull Set<ConfigPropertyGroup> propertyGroups,
                                  @Nonnull String categoryKey,
                                  boolean advanced,
                                  @Nonnull ConfigStructureSettings configStructureSettings) {
    if ("category.eurooffice".equals(categoryKey)) {
      propertyGroups.add(new ConfigPropertyGroup(100,
                                                 "group.documentserver",
                                                 translate(configStructureSettings, "group.documentserver")));
    }
  }

  @SuppressWarnings("null")
  @Override
  public void addPropertiesTo(@Nonnull Set<ConfigProperty> configProperties,
                              @Nonnull String propertyGroupKey,
                              boolean advanced,
                              @Nonnull ConfigStructureSettings configStructureSettings) {
    if ("group.documentserver".equals(propertyGroupKey)) {
      // The shown URL value comes from DocumentServerConfig.getConfiguredServerUrl, not directly
      // from the settings as it does for the two secrets below.
      addTo(configProperties,
            EuroOfficeConfigKeys.documentServerUrl.getKey(),
            "SimpleText",
            DocumentServerConfig.getConfiguredServerUrl(),
            configStructureSettings);
      // Both secrets are shown as password fields and filled from the current settings value.
      addPasswordTo(configProperties,
                    EuroOfficeConfigKeys.documentServerJwtSecret,
                    configStructureSettings.getValue(EuroOfficeConfigKeys.documentServerJwtSecret),
                    configStructureSettings);
      addPasswordTo(configProperties,
                    EuroOfficeConfigKeys.sessionSecret,
                    configStructureSettings.getValue(EuroOfficeConfigKeys.sessionSecret),
                    configStructureSettings);
      // The two internal URLs and the API URL are offered only in advanced mode; each of these
      // addTo calls passes one more DocumentServerConfig value after the settings.
      if (advanced) {
        addTo(configProperties,
              EuroOfficeConfigKeys.documentServerInternalUrl.getKey(),
              "SimpleText",
              DocumentServerConfig.getPublicUrlConfig(),
              configStructureSettings,
              DocumentServerConfig.findServerUrl());
        addTo(configProperties,
              EuroOfficeConfigKeys.helpdeskInternalUrl.getKey(),
              "SimpleText",
              DocumentServerConfig.getInternalUrlConfig(),
              configStructureSettings,
              DocumentServerConfig.getSystemServerUrl());
        addTo(configProperties,
              EuroOfficeConfigKeys.documentServerApiUrl.getKey(),
              "SimpleText",
              DocumentServerConfig.getApiUrlConfig(),
              configStructureSettings,
              DocumentServerConfig.getApiScriptUrl());
      }
    }
  }

  @SuppressWarnings("null")
  @Override
  public void validate(@Nullable String categoryKey,
                       @Nonnull ArrayList<ConfigValidationMsg> configValidationMsgs,
                       @Nonnull ArrayList<ConfigConditionAction> configConditionActions,
                       @Nonnull ConfigStructureSettings configStructureSettings) {
    // A null category key takes the same path as this category, so validating all categories also
    // checks these settings.
    if (categoryKey == null || "category.eurooffice".equals(categoryKey)) {
      validateUrl(configValidationMsgs,
                  configStructureSettings.getValue(EuroOfficeConfigKeys.documentServerUrl),
                  EuroOfficeConfigKeys.documentServerUrl.getKey());
      validateUrl(configValidationMsgs,
                  configStructureSettings.getValue(EuroOfficeConfigKeys.documentServerInternalUrl),
                  EuroOfficeConfigKeys.documentServerInternalUrl.getKey());
      validateUrl(configValidationMsgs,
                  configStructureSettings.getValue(EuroOfficeConfigKeys.helpdeskInternalUrl),
                  EuroOfficeConfigKeys.helpdeskInternalUrl.getKey());
      validateUrl(configValidationMsgs,
                  configStructureSettings.getValue(EuroOfficeConfigKeys.documentServerApiUrl),
                  EuroOfficeConfigKeys.documentServerApiUrl.getKey());
      validateJwtSecret(configValidationMsgs, configStructureSettings);
    }
  }

  private void validateJwtSecret(@Nonnull ArrayList<ConfigValidationMsg> configValidationMsgs,
                                 @Nonnull ConfigStructureSettings configStructureSettings) {
    String url = configStructureSettings.getValue(EuroOfficeConfigKeys.documentServerUrl);
    String secret = configStructureSettings.getValue(EuroOfficeConfigKeys.documentServerJwtSecret);
    // Produces only a warning, and only when a non-blank URL is set: a set URL with a
    // whitespace-only secret warns, while a blank URL with a blank secret gives no message.
    if (url != null && !url.isBlank() && (secret == null || secret.isBlank())) {
      configValidationMsgs.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Warning,
                                                       translate(configStructureSettings,
                                                                 "eurooffice.documentserver.jwt.secret.warning"),
                                                       EuroOfficeConfigKeys.documentServerJwtSecret.getKey()));
    }
  }

  @SuppressWarnings("null")
  @Override
  public ConfigStructure.SaveState save(String key, String value, @Nonnull ConfigStructureSettings configStructureSettings) {
    // Only the session secret gets custom handling; every other key returns NONE without being
    // saved here.
    if (EuroOfficeConfigKeys.sessionSecret.getKey().equals(key)) {
      String saveValue = value;
      // A null or blank input never clears the secret: the current value is kept, and if that is
      // blank too, DocumentServerConfig.generateSecret supplies one; saving "" with no prior value
      // therefore stores a generated secret.
      if (saveValue == null || saveValue.isBlank()) {
        String current = configStructureSettings.getValue(EuroOfficeConfigKeys.sessionSecret);
        saveValue = current == null || current.isBlank() ? DocumentServerConfig.generateSecret() : current;
      }
      configStructureSettings.save(key, saveValue);
      return ConfigStructure.SaveState.SAVE;
    }
    return ConfigStructure.SaveState.NONE;
  }

  private static void validateUrl(@Nonnull ArrayList<ConfigValidationMsg> configValidationMsgs,
                                  @Nullable String url,
                                  @Nonnull String configKey) {
    // Blank URLs are accepted, so an unset optional URL raises no message.
    if (url == null || url.isBlank()) {
      return;
    }
    try {
      // URI.create rejects bad syntax and toURL rejects relative URIs with
      // IllegalArgumentException or unknown schemes with MalformedURLException; both give "Invalid
      // URL.", for example "example.com" without a scheme.
      String protocol = URI.create(url).toURL().getProtocol();
      // A URL that parses but uses another scheme, such as ftp, gets the http/https message
      // instead.
      if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
        configValidationMsgs.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid,
                                                         "URL must start with http:// or https://.",
                                                         configKey));
      }
    } catch (MalformedURLException | IllegalArgumentException e) {
      configValidationMsgs.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid,
                                                       "Invalid URL.",
                                                       configKey));
    }
  }
}
