/*
 * Adds a messenger AI settings category to the existing AI category group of the configuration UI.
 * The category holds one property group with the activation flag, provider, dispatch resource,
 * context size, knowledge base publish level, information sources and extra instructions. The
 * information source selection is stored as one JSON list but shown as one checkbox per installed
 * AIInformationSource extension. getEffectiveSelectedSourceKeys merges the stored list, pending
 * checkbox changes and a knowledge base default, and save writes the merged list back whenever a
 * checkbox key is saved. Validation and the enable conditions both depend on the activation flag.
 */
package com.inet.helpdesk.plugins.messengers.structure;

import com.inet.config.ConfigValue;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.BooleanConfigProperty;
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
import com.inet.helpdesk.config.LocalizedKeyListFactory;
import com.inet.helpdesk.plugins.messengers.HelpDeskMessengersServerPlugin;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ai.api.AIInformationSource;
import com.inet.plugin.ai.api.AIProviderManager;

import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Configures AI settings specifically for the messenger integration.
 */
public class MessengerAIStructureProvider extends AbstractStructureProvider {

  /**
   * Raw ConfigValue over the AI provider list, which providerOptions reads as a JSON array of
   * maps.
   */
  private static final ConfigValue<String> AI_PROVIDERS  = new ConfigValue(AIProviderManager.AI_PROVIDERS);
  public static final  String              CATEGORY_AI_MESSENGERS = "category.ai.messengers";
  private static final String              PROP_GROUP_PROVIDER    = "group.ai.messengers.provider";
  /**
   * Checkbox keys wrap a source name: "knowledgebase" becomes
   * "ai.messengers.informationSource.knowledgebase.enabled". isSourcePropertyKey and
   * sourceKeyFromProperty reverse this mapping.
   */
  private static final String SOURCE_KEY_PREFIX = "ai.messengers.informationSource.";

  private static final String SOURCE_KEY_SUFFIX = ".enabled";

  /**
   * This source is selected by default while no selection has been stored yet, provided an
   * extension with this name is installed.
   */
  private static final String DEFAULT_SOURCE_KEY = "knowledgebase";

  /**
   * Key of the existing group under which the messenger category is placed; addGroupsTo adds no
   * group of its own.
   */
  private static final String CATEGORY_GROUP_AI  = "categorygroup.ai";

  @Override
  public void addGroupsTo(@Nonnull Set<ConfigGroup> groups, boolean showAdvanced,
                          @Nonnull ConfigStructureSettings settings) {
    // No own groups; the category is added to the existing AI group
  }

  @Override
  public void addCategoriesTo(@Nonnull Set<ConfigCategory> categories, @Nonnull String groupKey,
                              boolean showAdvanced, @Nonnull ConfigStructureSettings settings) {
    // Only the AI group receives this category; every other group key is ignored.
    if (CATEGORY_GROUP_AI.equals(groupKey)) {
      ConfigCategory category = new ConfigCategory(506, CATEGORY_AI_MESSENGERS,
                                                   translate(settings, CATEGORY_AI_MESSENGERS), "communication.messengers");
      categories.add(category);
    }
  }

  @Override
  public URL getCategoryIcon(@Nonnull String key) {
    // Any other category key yields null.
    if (CATEGORY_AI_MESSENGERS.equals(key)) {
      return getClass().getResource("/com/inet/helpdesk/plugins/messengers/images/messengers.svg");
    }
    return null;
  }

  @Override
  public void addPropertyGroupsTo(@Nonnull Set<ConfigPropertyGroup> propertyGroups, @Nonnull String key,
                                  boolean showAdvanced, @Nonnull ConfigStructureSettings settings) {
    if (CATEGORY_AI_MESSENGERS.equals(key)) {
      propertyGroups.add(new ConfigPropertyGroup(100, PROP_GROUP_PROVIDER,
                                                 translate(settings, PROP_GROUP_PROVIDER)));
    }
  }

  @Override
  public void addPropertiesTo(@Nonnull Set<ConfigProperty> properties, @Nonnull String propertyGroupKey,
                              boolean showAdvanced, @Nonnull ConfigStructureSettings settings) {
    // Only the provider group created in addPropertyGroupsTo gets properties.
    if (!PROP_GROUP_PROVIDER.equals(propertyGroupKey)) {
      return;
    }

    addBooleanTo(properties, MessengersConfigKeys.AI_MESSENGERS_ACTIVE, settings);

    addSelectTo(properties, MessengersConfigKeys.AI_MESSENGERS_MANUAL_PROVIDER,
                selectedProvider(settings), settings, providerOptions(settings));

    // The resource list includes a "do not dispatch" entry, and selectedResource falls back to
    // that entry when the stored GUID is not among the options.
    addSelectTo(properties,
                MessengersConfigKeys.AI_MESSENGERS_RESOURCE.getKey(),
                selectedResource(settings), "SimpleText", settings,
                resourceOptions(settings));

    addTo(properties, MessengersConfigKeys.AI_MESSENGERS_CONTEXT_SIZE, "SimpleText", settings);

    addSelectTo(properties,
                MessengersConfigKeys.AI_MESSENGERS_KB_MIN_PUBLISH_STATE.getKey(),
                selectedKbLevel(settings), "SimpleText", settings,
                kbLevelOptions(settings));
    // Adds a label followed by one checkbox per source, placed between the publish level and the
    // extra instructions.
    addInformationSourceProperties(properties, settings);

    addTo(properties, MessengersConfigKeys.AI_MESSENGERS_EXTRA_INSTRUCTIONS, "MultiLineText", settings);
  }

  private void addInformationSourceProperties(@Nonnull Set<ConfigProperty> properties,
                                              @Nonnull ConfigStructureSettings settings) {
    List<String> sourceKeys = getAvailableInformationSourceKeys();
    LinkedHashSet<String> selectedSourceKeys = getEffectiveSelectedSourceKeys(settings, sourceKeys);
    // Positions come from the current set size, so each added property takes the next multiple of
    // 100; with five properties already present, the label gets 500 and the first checkbox 600.
    properties.add(new ConfigProperty(properties.size() * 100,
                                      MessengersConfigKeys.AI_MESSENGERS_INFORMATION_SOURCES.getKey(),
                                      "Label",
                                      translate(settings, MessengersConfigKeys.AI_MESSENGERS_INFORMATION_SOURCES.getKey()),
                                      null,
                                      null,
                                      null));

    // When no source extension is installed, a hint label replaces the checkboxes.
    if (sourceKeys.isEmpty()) {
      properties.add(new ConfigProperty(properties.size() * 100,
                                        "ai.messengers.informationSources.none",
                                        "Label",
                                        translate(settings, "ai.messengers.informationSources.none"),
                                        null,
                                        null,
                                        null));
      return;
    }

    for (String sourceKey : sourceKeys) {
      // Checkbox state comes from the effective selection, so it reflects pending unsaved changes
      // and the knowledge base default.
      properties.add(new BooleanConfigProperty(properties.size() * 100,
                                               sourcePropertyKey(sourceKey),
                                               "Boolean",
                                               getInformationSourceDisplayName(sourceKey),
                                               null,
                                               null,
                                               selectedSourceKeys.contains(sourceKey)));
    }
  }

  @Override
  public void validate(@Nullable String key, @Nonnull ArrayList<ConfigValidationMsg> messages,
                       @Nonnull ArrayList<ConfigConditionAction> conditions, @Nonnull ConfigStructureSettings settings) {
    // A null key validates the whole structure; any other key except this category is skipped.
    if (key != null && !CATEGORY_AI_MESSENGERS.equals(key)) {
      return;
    }

    // No source is required while the messenger AI is switched off.
    if (!Boolean.parseBoolean(settings.getValue(MessengersConfigKeys.AI_MESSENGERS_ACTIVE))) {
      return;
    }

    List<String> sourceKeys = getAvailableInformationSourceKeys();
    LinkedHashSet<String> selectedSourceKeys = getEffectiveSelectedSourceKeys(settings, sourceKeys);

    // Only installed sources count: a stored name whose extension is missing does not satisfy the
    // rule, and with no sources installed the message is always added.
    if (sourceKeys.stream().noneMatch(selectedSourceKeys::contains)) {
      messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid,
                                           translate(settings, "ai.messengers.informationSources.validation.required"),
                                           MessengersConfigKeys.AI_MESSENGERS_INFORMATION_SOURCES));
    }
  }

  @Override
  public ConfigStructure.SaveState save(String key, String currentValue, @Nonnull ConfigStructureSettings settings) {
    // Checkbox keys are not stored on their own; their value is folded into the JSON list instead.
    if (isSourcePropertyKey(key)) {
      String sourceKey = sourceKeyFromProperty(key);
      // The effective set already contains the pending changes of other checkboxes, so saving
      // several checkboxes in turn accumulates them instead of each one overwriting the last.
      LinkedHashSet<String> selectedSourceKeys = getEffectiveSelectedSourceKeys(settings, getAvailableInformationSourceKeys());
      if (Boolean.parseBoolean(currentValue)) {
        selectedSourceKeys.add(sourceKey);
      } else {
        selectedSourceKeys.remove(sourceKey);
      }
      // Order follows the LinkedHashSet: stored entries first, then newly added names. Names of
      // uninstalled sources are kept in the list.
      settings.save(MessengersConfigKeys.AI_MESSENGERS_INFORMATION_SOURCES, new Json().toJson(new ArrayList<>(selectedSourceKeys)));
      return ConfigStructure.SaveState.SAVE;
    }
    // Every key that is not a source checkbox reports NONE.
    return ConfigStructure.SaveState.NONE;
  }

  @Override
  public void addConditionsTo(@Nonnull List<ConfigConditionAction> list, @Nonnull String category, boolean showAdvanced,
                              @Nonnull ConfigStructureSettings settings) {
    if (CATEGORY_AI_MESSENGERS.equals(category)) {
      // Every messenger AI field, including each source checkbox, is enabled only while the
      // activation flag equals "true"; the flag itself stays editable.
      ConfigCondition activeCondition = new ConfigCondition(ConfigCondition.Operation.Equals,
                                                            MessengersConfigKeys.AI_MESSENGERS_ACTIVE.getKey(), "true");
      list.add(new ConfigConditionAction(ConfigConditionAction.Action.Enable,
                                         MessengersConfigKeys.AI_MESSENGERS_MANUAL_PROVIDER.getKey(), activeCondition));
      list.add(new ConfigConditionAction(ConfigConditionAction.Action.Enable,
                                         MessengersConfigKeys.AI_MESSENGERS_RESOURCE.getKey(), activeCondition));
      list.add(new ConfigConditionAction(ConfigConditionAction.Action.Enable,
                                         MessengersConfigKeys.AI_MESSENGERS_CONTEXT_SIZE.getKey(), activeCondition));
      list.add(new ConfigConditionAction(ConfigConditionAction.Action.Enable,
                                         MessengersConfigKeys.AI_MESSENGERS_KB_MIN_PUBLISH_STATE.getKey(), activeCondition));
      list.add(new ConfigConditionAction(ConfigConditionAction.Action.Enable,
                                         MessengersConfigKeys.AI_MESSENGERS_EXTRA_INSTRUCTIONS.getKey(), activeCondition));
      for (String sourceKey : getAvailableInformationSourceKeys()) {
        list.add(new ConfigConditionAction(ConfigConditionAction.Action.Enable,
                                           sourcePropertyKey(sourceKey), activeCondition));
      }
    }
  }

  // ------------------------------------------------------------------
  // Private helpers
  // ------------------------------------------------------------------

  private @Nonnull List<LocalizedKey> providerOptions(@Nonnull ConfigStructureSettings settings) {
    List<LocalizedKey> options = new ArrayList<>();
    ArrayList<HashMap<String, String>> propertyGroups;
    try {
      // The provider setting is a JSON array of string maps; a parse failure is logged and treated
      // as an empty provider list.
      propertyGroups = new Json().fromJson(AI_PROVIDERS.get(), new JsonParameterizedType(ArrayList.class, new Type[] { HashMap.class }), Json.NULL_MAP);
    } catch (Exception e) {
      HelpDeskMessengersServerPlugin.LOGGER.error(e);
      propertyGroups = new ArrayList<>();
    }
    propertyGroups.forEach(props -> {
      // Entries without a non-blank display name are skipped; the display name serves as both key
      // and label.
      String displayName = props.get("displayname");
      if (displayName != null && !displayName.isBlank()) {
        options.add(new LocalizedKey(displayName, displayName));
      }
    });
    // This entry is inserted at index 0 after the loop, so the default entry always comes first.
    options.add(0, new LocalizedKey("__DEFAULT__", translate(settings, "aiprovider.default")));
    return options;
  }

  private static @Nonnull String selectedProvider(@Nonnull ConfigStructureSettings settings) {
    String value = settings.getValue(MessengersConfigKeys.AI_MESSENGERS_MANUAL_PROVIDER);
    // Null or blank maps to the key of the default entry, so an unset provider shows as the
    // default.
    return (value == null || value.isBlank()) ? "__DEFAULT__" : value;
  }

  private @Nonnull List<LocalizedKey> resourceOptions(@Nonnull ConfigStructureSettings settings) {
    List<LocalizedKey> userGroups = LocalizedKeyListFactory.getUserGroups(false, HDUsersAndGroups.RESOURCE);
    // The empty key stands for not dispatching and is placed first.
    userGroups.add(0, new LocalizedKey("", translate(settings, "ai.messengers.resource.doNotDispatch")));
    return userGroups;
  }

  private @Nonnull String selectedResource(@Nonnull ConfigStructureSettings settings) {
    String value = settings.getValue(MessengersConfigKeys.AI_MESSENGERS_RESOURCE);
    String stringValue = value;
    // A stored GUID that no longer appears among the options returns "", the do-not-dispatch
    // entry; a null value also returns "" because no option key equals null.
    Optional<LocalizedKey> me = resourceOptions(settings).stream()
            .filter(localizedKey -> localizedKey.getKey().equals(stringValue)).findFirst();
    return me.isEmpty() ? "" : value;
  }

  private static @Nonnull String selectedKbLevel(@Nonnull ConfigStructureSettings settings) {
    String value = settings.getValue(MessengersConfigKeys.AI_MESSENGERS_KB_MIN_PUBLISH_STATE);
    // Null or blank falls back to "ALL", the first option in kbLevelOptions.
    return (value == null || value.isBlank()) ? "ALL" : value;
  }

  private @Nonnull List<LocalizedKey> kbLevelOptions(@Nonnull ConfigStructureSettings settings) {
    List<LocalizedKey> options = new ArrayList<>();
    // Four fixed keys, listed in this order.
    options.add(new LocalizedKey("ALL", translate(settings, "ai.messengers.kbMinPublishState.ALL")));
    options.add(new LocalizedKey("SUPPORTER", translate(settings, "ai.messengers.kbMinPublishState.SUPPORTER")));
    options.add(new LocalizedKey("LOCATION", translate(settings, "ai.messengers.kbMinPublishState.LOCATION")));
    options.add(new LocalizedKey("INREVIEW", translate(settings, "ai.messengers.kbMinPublishState.INREVIEW")));
    return options;
  }

  private static @Nonnull String getInformationSourceDisplayName(@Nonnull String sourceKey) {
    // The first extension with a matching name wins; an unknown name is shown as the raw key.
    for (AIInformationSource source : ServerPluginManager.getInstance().get(AIInformationSource.class)) {
      if (sourceKey.equals(source.getExtensionName())) {
        return source.getDisplayName();
      }
    }
    return sourceKey;
  }

  private static @Nonnull List<String> getAvailableInformationSourceKeys() {
    List<String> sourceKeys = new ArrayList<>();
    for (AIInformationSource source : ServerPluginManager.getInstance().get(AIInformationSource.class)) {
      String extensionName = source.getExtensionName();
      // Null, blank and repeated extension names are skipped, so each name yields exactly one
      // checkbox.
      if (extensionName == null || extensionName.isBlank() || sourceKeys.contains(extensionName)) {
        continue;
      }
      sourceKeys.add(extensionName);
    }
    // The case-insensitive sort fixes the checkbox order regardless of the order the plugin
    // manager returns.
    sourceKeys.sort(String::compareToIgnoreCase);
    return sourceKeys;
  }

  private static @Nonnull LinkedHashSet<String> getEffectiveSelectedSourceKeys(@Nonnull ConfigStructureSettings settings,
                                                                               @Nonnull List<String> availableSourceKeys) {
    // Starts from the stored list, including names whose extension is not installed.
    LinkedHashSet<String> selectedSourceKeys = getConfiguredSelectedSourceKeys(settings);
    for (String sourceKey : availableSourceKeys) {
      // A pending change of a checkbox overrides the stored state for that source; untouched
      // checkboxes return null and leave that state as it is.
      String changedValue = settings.getChangedValue(sourcePropertyKey(sourceKey));
      if (changedValue != null) {
        if (Boolean.parseBoolean(changedValue)) {
          selectedSourceKeys.add(sourceKey);
        } else {
          selectedSourceKeys.remove(sourceKey);
        }
      }
    }
    // Example: with nothing stored, no pending change for knowledgebase and that extension
    // installed, the result is {knowledgebase}. Once the user unticks it, the pending "false"
    // blocks the default, and after saving, the stored list blocks it as well.
    if (!hasStoredSourceSelection(settings)
        && settings.getChangedValue(sourcePropertyKey(DEFAULT_SOURCE_KEY)) == null
        && availableSourceKeys.contains(DEFAULT_SOURCE_KEY)) {
      selectedSourceKeys.add(DEFAULT_SOURCE_KEY);
    }
    return selectedSourceKeys;
  }

  private static @Nonnull LinkedHashSet<String> getConfiguredSelectedSourceKeys(@Nonnull ConfigStructureSettings settings) {
    LinkedHashSet<String> selectedSourceKeys = new LinkedHashSet<>();
    List<Object> configured;
    try {
      // A value that cannot be read as a list is treated as if no selection were stored.
      configured = settings.getValue(MessengersConfigKeys.AI_MESSENGERS_INFORMATION_SOURCES, List.class);
    } catch (Exception e) {
      configured = null;
    }
    if (configured == null) {
      return selectedSourceKeys;
    }
    for (Object value : configured) {
      // Null and blank entries are dropped and the rest are trimmed; the set removes duplicates,
      // so [" kb ", "kb", ""] becomes {"kb"}.
      if (value == null || value.toString().trim().isEmpty()) {
        continue;
      }
      selectedSourceKeys.add(value.toString().trim());
    }
    return selectedSourceKeys;
  }

  private static boolean hasStoredSourceSelection(@Nonnull ConfigStructureSettings settings) {
    // A pending change of the list key, or the key's presence in the settings' key set, counts as
    // a stored selection; this disables the knowledge base default even when the list is empty.
    if (settings.getChangedValue(MessengersConfigKeys.AI_MESSENGERS_INFORMATION_SOURCES.getKey()) != null) {
      return true;
    }
    return settings.keySet().contains(MessengersConfigKeys.AI_MESSENGERS_INFORMATION_SOURCES.getKey());
  }

  private static @Nonnull String sourcePropertyKey(@Nonnull String sourceKey) {
    return SOURCE_KEY_PREFIX + sourceKey + SOURCE_KEY_SUFFIX;
  }

  private static boolean isSourcePropertyKey(@Nonnull String key) {
    return key.startsWith(SOURCE_KEY_PREFIX) && key.endsWith(SOURCE_KEY_SUFFIX);
  }

  private static @Nonnull String sourceKeyFromProperty(@Nonnull String key) {
    // Example: "ai.messengers.informationSource.knowledgebase.enabled" yields "knowledgebase";
    // callers check isSourcePropertyKey first.
    return key.substring(SOURCE_KEY_PREFIX.length(), key.length() - SOURCE_KEY_SUFFIX.length());
  }
}
