/*
 * Contributes the AI knowledge base entry settings to the configuration structure of the AI ticket
 * list category, without creating any groups or categories of its own. For that category it adds
 * one property group. The group holds an on/off switch, an AI provider selection and a multi-line
 * text for extra instructions. Conditions enable the provider and instruction fields only while
 * the switch equals true. The provider choices are read from the configured AI provider list each
 * time the properties are built.
 */
package com.inet.helpdesk.plugins.knowledgebase.structure;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.helpdesk.plugins.knowledgebase.KnowledgeBaseServerPlugin;
import com.inet.helpdesk.plugins.knowledgebase.api.KBConfigKeys;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.plugin.ai.api.AIProviderManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Structure provider that adds the AI knowledge base entry settings to the AI ticket list category.
 */
public class KBAIStructureProvider extends AbstractStructureProvider {

  /**
   * Key of the existing category that receives the property group; the same check gates both the
   * group and its conditions.
   */
  private static final String CATEGORY_AI_TICKETLIST = "category.ai.ticketlist";

  /**
   * Key of the added property group; it also serves as its translation key and as the case matched
   * in addPropertiesTo.
   */
  private static final String PROP_GROUP_KB_ENTRY = "group.ai.ticketlist.kbentry";

  /**
   * Holds the configured AI providers as a JSON array of objects, read again each time the
   * provider select is built.
   */
  private static final ConfigValue<String> AI_PROVIDERS = new ConfigValue<>(AIProviderManager.AI_PROVIDERS);

  /**
   * Creates the structure provider with the plugin translation bundle.
   */
  public KBAIStructureProvider() {
    // Translation bundle that translate uses for group and option labels.
    super("com.inet.helpdesk.plugins.knowledgebase.structure.i18n.ConfigStructure");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addGroupsTo(@Nonnull Set<ConfigGroup> groups, boolean advanced, @Nonnull ConfigStructureSettings settings) {
    // nothing to add
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addCategoriesTo(@Nonnull Set<ConfigCategory> categories,
                              @Nonnull String groupKey,
                              boolean advanced,
                              @Nonnull ConfigStructureSettings settings) {
    // nothing to add
  }

  /**
   * No icon is returned, since this provider adds no categories.
   */
  @Override
  public URL getCategoryIcon(@Nonnull String categoryKey) {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addPropertyGroupsTo(@Nonnull Set<ConfigPropertyGroup> propertyGroups,
                                  @Nonnull String categoryKey,
                                  boolean advanced,
                                  @Nonnull ConfigStructureSettings settings) {
    if (CATEGORY_AI_TICKETLIST.equals(categoryKey)) {
      // Only the AI ticket list category gets this group, labelled with the translation of the
      // group key.
      propertyGroups.add(new ConfigPropertyGroup(130, PROP_GROUP_KB_ENTRY, translate(settings, PROP_GROUP_KB_ENTRY)));
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addPropertiesTo(@Nonnull Set<ConfigProperty> properties,
                              @Nonnull String propertyGroupKey,
                              boolean advanced,
                              @Nonnull ConfigStructureSettings settings) {
    // Properties are added in this order: switch, provider select, instructions; any other group
    // key gets nothing.
    switch (propertyGroupKey) {
      case PROP_GROUP_KB_ENTRY:
        addBooleanTo(properties, KBConfigKeys.AI_KB_ENTRY_ACTIVE, settings);
        addProviderSelectTo(properties, settings, KBConfigKeys.AI_KB_ENTRY_MANUALPROVIDER);
        addTo(properties, KBConfigKeys.KB_ENTRY_EXTRA_INSTRUCTIONS_KEY, "MultiLineText", settings);
        break;
      default:
        break;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void validate(@Nullable String categoryKey,
                       @Nonnull ArrayList<ConfigValidationMsg> messages,
                       @Nonnull ArrayList<ConfigConditionAction> conditions,
                       @Nonnull ConfigStructureSettings settings) {
    // no validation needed
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addConditionsTo(@Nonnull List<ConfigConditionAction> actions,
                              @Nonnull String categoryKey,
                              boolean advanced,
                              @Nonnull ConfigStructureSettings settings) {
    if (CATEGORY_AI_TICKETLIST.equals(categoryKey)) {
      // Matches when the stored active flag equals the string true; both dependent fields share
      // this one condition.
      ConfigCondition activeCondition = new ConfigCondition(ConfigCondition.Operation.Equals, KBConfigKeys.AI_KB_ENTRY_ACTIVE.getKey(), "true");

      // Enable manual provider & extra instructions when AI knowledgebase entry is active.
      actions.add(new ConfigConditionAction(ConfigConditionAction.Action.Enable, KBConfigKeys.AI_KB_ENTRY_MANUALPROVIDER.getKey(), activeCondition));
      actions.add(new ConfigConditionAction(ConfigConditionAction.Action.Enable, KBConfigKeys.KB_ENTRY_EXTRA_INSTRUCTIONS_KEY.getKey(), activeCondition));
    }
  }

  /**
   * Adds a provider selection to the UI.
   *
   * @param properties The set to add the property to
   * @param settings The configuration settings
   * @param manualProviderKey The key to select an AI provider
   */
  private void addProviderSelectTo(@Nonnull Set<ConfigProperty> properties,
                                   @Nonnull ConfigStructureSettings settings,
                                   @Nonnull ConfigKey manualProviderKey) {
    List<LocalizedKey> providerOptions = new ArrayList<>();
    ArrayList<HashMap<String, String>> configuredProviders;
    try {
      // Parsed as a list of maps, one map per configured provider.
      String json = AI_PROVIDERS.get();
      configuredProviders = new Json().fromJson(json, new JsonParameterizedType(ArrayList.class, HashMap.class), new HashMap<>());
    } catch (Exception e) {
      // Unreadable provider JSON is logged and treated as an empty list, so the select still
      // offers the default option.
      KnowledgeBaseServerPlugin.LOGGER.error(e);
      configuredProviders = new ArrayList<>();
    }
    configuredProviders.forEach(props -> {
      String displayName = props.get("displayname");
      // Providers without a non-blank displayname are skipped; the display name serves as both the
      // option key and its label.
      if (displayName != null && !displayName.isBlank()) {
        providerOptions.add(new LocalizedKey(displayName, displayName));
      }
    });
    // The default option is inserted at index 0 so it is listed first. Example: providers named A
    // and one with a blank name yield the options __DEFAULT__ and A.
    providerOptions.add(0, new LocalizedKey("__DEFAULT__", translate(settings, "aiprovider.default")));
    String selected = settings.getValue(manualProviderKey);
    // An unset or blank saved value falls back to __DEFAULT__, which matches the key of the first
    // option.
    if (selected == null || selected.isBlank()) {
      selected = "__DEFAULT__";
    }
    addSelectTo(properties, manualProviderKey, selected, settings, providerOptions);
  }
}
