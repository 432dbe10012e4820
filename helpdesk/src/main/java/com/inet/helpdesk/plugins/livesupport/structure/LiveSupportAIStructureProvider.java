/*
 * Adds an AI live-support category to the configuration's AI category group. The category has one
 * property group with an on/off switch, an AI provider select, a resource select, a knowledge-base
 * minimum publish state select, one checkbox per registered AI information source, and extra
 * instructions. The checkboxes are not stored one by one: each key is built from the source's
 * extension name, and save folds every checkbox change into one JSON list under the information
 * sources key. Rendering, validation and saving all start from that stored list, with the
 * knowledgebase source as the fallback when no selection was ever stored. Conditions enable the
 * fields only while the active switch equals "true".
 */
package com.inet.helpdesk.plugins.livesupport.structure;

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
import com.inet.helpdesk.plugins.livesupport.LiveSupportServerPlugin;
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
 * The provider to define the AI properties for the live support.
 */
public class LiveSupportAIStructureProvider extends AbstractStructureProvider
{
  /** The AI providers value of the AI plugin */
  private static final ConfigValue<String> AI_PROVIDERS = new ConfigValue<>( AIProviderManager.AI_PROVIDERS );

  /** AI-related settings */
  public static final String CATEGORY_AI_LIVESUPPORT = "category.ai.livesupport";

  /** group to configure the AI provider for the live support */
  private static final String PROP_GROUP_PROVIDER = "group.ai.livesupport.provider";

  /** Prefix for static information source checkbox properties */
  private static final String SOURCE_KEY_PREFIX = "ai.livesupport.informationSource.";

  /** Postfix for static information source checkbox properties */
  private static final String SOURCE_KEY_SUFFIX = ".enabled";

  /** Default source when no previous source selection exists */
  private static final String DEFAULT_SOURCE_KEY = "knowledgebase";

  /** The AI category group */
  public static final String CATEGORY_GROUP_AI = "categorygroup.ai";

  @Override
  public void addGroupsTo( @Nonnull Set<ConfigGroup> groups, boolean advanced, @Nonnull ConfigStructureSettings settings )
  {
    // the category is added to the AI category group, no own groups
  }

  @Override
  public void addCategoriesTo( @Nonnull Set<ConfigCategory> groups, @Nonnull String groupName, boolean advanced, @Nonnull ConfigStructureSettings settings )
  {
    // This category is added only when the AI category group is being filled; calls for any other
    // group name leave the set unchanged.
    if( CATEGORY_GROUP_AI.equals( groupName ) )
    {
      groups.add( new ConfigCategory( 505, CATEGORY_AI_LIVESUPPORT, translate( settings, CATEGORY_AI_LIVESUPPORT ), CATEGORY_AI_LIVESUPPORT ) );
    }
  }

  @Override
  public URL getCategoryIcon( @Nonnull String key )
  {
    if( CATEGORY_AI_LIVESUPPORT.equals( key ) )
    {
      // The relative name is resolved against this class's package, and getResource yields null if
      // the file is missing.
      return getClass().getResource( "livesupport_ai_48.svg" );
    }
    return null;
  }

  @Override
  public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> groups, @Nonnull String categoryName, boolean advanced, @Nonnull ConfigStructureSettings settings )
  {
    if( CATEGORY_AI_LIVESUPPORT.equals( categoryName ) )
    {
      // The only property group of the category; every property below is added under this group's
      // name.
      groups.add( new ConfigPropertyGroup( 100, PROP_GROUP_PROVIDER, translate( settings, PROP_GROUP_PROVIDER ) ) );
    }
  }

  @Override
  public void addPropertiesTo( @Nonnull Set<ConfigProperty> propertys, @Nonnull String propertyGroupName, boolean advanced, @Nonnull ConfigStructureSettings settings )
  {
    if( PROP_GROUP_PROVIDER.equals( propertyGroupName ) )
    {
      // The active switch comes first because the conditions built in addConditionsTo compare its
      // key with "true" to enable the other fields.
      addBooleanTo( propertys, LiveSupportConfigUtils.AI_LIVE_SUPPORT_ACTIVE_KEY, settings );

      List<LocalizedKey> providerOptions = new ArrayList<>();
      // collect the display names of the configured AI providers
      ArrayList<HashMap<String, String>> providers = new ArrayList<HashMap<String, String>>();
      // The providers setting holds a JSON array of string maps. If reading or parsing it throws,
      // providers stays the empty list, so only the default option is offered.
      try
      {
        String providerJson = AI_PROVIDERS.get();
        providers = new Json().fromJson( providerJson,
                                         new JsonParameterizedType( ArrayList.class, new Type[]{ HashMap.class } ),
                                         Json.NULL_MAP );
      }
      catch( Exception e )
      {
        // invalid provider configuration, no providers to offer
        LiveSupportServerPlugin.LOGGER.error( e );
      }
      providers.forEach( props -> {
        // Only entries with a non-blank "displayname" become options, and the display name serves
        // as both key and label, so the stored manual provider value is that display name.
        String displayName = props.get( "displayname" );
        if( displayName != null && !displayName.isBlank() )
        {
          providerOptions.add( new LocalizedKey( displayName, displayName ) );
        }
      } );
      // Optional default option to explicitly use default provider
      providerOptions.add( 0, new LocalizedKey( "__DEFAULT__", translate( settings, "aiprovider.default" ) ) );

      String chosenProvider = settings.getValue( LiveSupportConfigUtils.AI_LIVE_SUPPORT_MANUALPROVIDER );
      // A missing or blank stored provider selects "__DEFAULT__", which was inserted at index 0,
      // so the select shows the default option instead of an empty choice.
      if( chosenProvider == null || chosenProvider.isBlank() )
      {
        chosenProvider = "__DEFAULT__";
      }
      addSelectTo( propertys, LiveSupportConfigUtils.AI_LIVE_SUPPORT_MANUALPROVIDER, chosenProvider, settings, providerOptions );

      String aiResourceValue = settings.getValue( LiveSupportConfigUtils.AI_LIVE_SUPPORT_RESOURCE );
      // The lambda below needs an effectively final copy, because aiResourceValue may be
      // reassigned afterwards.
      String aiResourceTestValue = aiResourceValue;
      List<LocalizedKey> options = LiveSupportConfigUtils.getAvailableResources();
      Optional<LocalizedKey> resource = options.stream().filter( o -> o.getKey().equals( aiResourceTestValue ) ).findFirst();
      // A stored resource that is no longer offered, for example a deleted resource group, is
      // shown as "", which matches the "do not dispatch" option that getAvailableResources puts at
      // index 0.
      if( resource.isEmpty() )
      {
        aiResourceValue = "";
      }
      addSelectTo( propertys, LiveSupportConfigUtils.AI_LIVE_SUPPORT_RESOURCE.getKey(), aiResourceValue, "SimpleText", settings, options );

      options = new ArrayList<>();
      options.add( new LocalizedKey( "ALL", translate( settings, "ai.livesupport.kbMinPublishState.ALL" ) ) );
      options.add( new LocalizedKey( "SUPPORTER", translate( settings, "ai.livesupport.kbMinPublishState.SUPPORTER" ) ) );
      options.add( new LocalizedKey( "LOCATION", translate( settings, "ai.livesupport.kbMinPublishState.LOCATION" ) ) );
      options.add( new LocalizedKey( "INREVIEW", translate( settings, "ai.livesupport.kbMinPublishState.INREVIEW" ) ) );

      String kbMinPublishStateValue = settings.getValue( LiveSupportConfigUtils.AI_LIVE_SUPPORT_KB_MIN_PUBLISH_STATE );
      // A blank value falls back to "ALL", the same value as the key's default, so the select
      // always has a matching option.
      if( kbMinPublishStateValue == null || kbMinPublishStateValue.isBlank() )
      {
        kbMinPublishStateValue = "ALL";
      }
      addSelectTo( propertys, LiveSupportConfigUtils.AI_LIVE_SUPPORT_KB_MIN_PUBLISH_STATE.getKey(), kbMinPublishStateValue, "SimpleText", settings, options );

      // Source properties take their order from the set's current size, so they must be added
      // after the selects above to be sorted behind them.
      addInformationSourceProperties( propertys, settings );
      addTo( propertys, LiveSupportConfigUtils.AI_LIVE_SUPPORT_EXTRA_INSTRUCTIONS, "MultiLineText", settings );

    }
  }

  /**
   * Add AI information source selection as checkbox list.
   *
   * @param properties The current property list.
   * @param settings The current structure settings.
   */
  private void addInformationSourceProperties( @Nonnull Set<ConfigProperty> properties, @Nonnull ConfigStructureSettings settings )
  {
    List<@Nonnull String> availableInformationSourceKeys = getAvailableInformationSourceKeys();
    LinkedHashSet<String> selectedKeys = getEffectiveSelectedSourceKeys( settings, availableInformationSourceKeys );

    // The label uses the information sources key, which is also the field that validate attaches
    // its message to. Its order is size times 100: with 5 properties already present it gets 500,
    // and each later add gets a higher number.
    properties.add( new ConfigProperty( properties.size() * 100, LiveSupportConfigUtils.AI_LIVE_SUPPORT_INFORMATION_SOURCES.getKey(), "Label", translate( settings, LiveSupportConfigUtils.AI_LIVE_SUPPORT_INFORMATION_SOURCES.getKey() ), null, null, null ) );

    // With no registered sources, a "none" hint replaces the checkboxes. Validation still reports
    // a missing selection while AI is active, because no available key can match.
    if( availableInformationSourceKeys.isEmpty() )
    {
      // Keep UI hint even if no dynamic source checkboxes are available.
      properties.add( new ConfigProperty( properties.size() * 100, "ai.livesupport.informationSources.none", "Label", translate( settings, "ai.livesupport.informationSources.none" ), null, null, null ) );
      return;

    }

    for( String sourceKey : availableInformationSourceKeys )
    {
      String propertyKey = sourcePropertyKey( sourceKey );
      // The checked state comes from the effective selection, so unsaved checkbox edits stay
      // visible when the form is rebuilt.
      boolean enabled = selectedKeys.contains( sourceKey );
      String displayName = getInformationSourceDisplayName( sourceKey );
      properties.add( new BooleanConfigProperty( properties.size() * 100, propertyKey, "Boolean", displayName, null, null, enabled ) );

    }
  }

  /**
   * Validate that at least one available information source is selected when AI is active.
   */
  @Override
  public void validate( @Nullable String categoryName, @Nonnull ArrayList<ConfigValidationMsg> msgs, @Nonnull ArrayList<ConfigConditionAction> actions, @Nonnull ConfigStructureSettings settings )
  {
    // A null category name means every category is validated, so the check also runs then.
    if( categoryName == null || CATEGORY_AI_LIVESUPPORT.equals( categoryName ) )
    {
      // Boolean.parseBoolean yields false for null or any text other than "true", so only an
      // explicit "true" triggers the check.
      boolean aiActive = Boolean.parseBoolean( settings.getValue( LiveSupportConfigUtils.AI_LIVE_SUPPORT_ACTIVE_KEY ) );
      if( aiActive )
      {
        List<@Nonnull String> availableInformationSourceKeys = getAvailableInformationSourceKeys();
        LinkedHashSet<String> selectedKeys = getEffectiveSelectedSourceKeys( settings, availableInformationSourceKeys );
        // Stored keys of sources that are no longer registered do not count. At least one
        // currently registered source must be selected.
        if( !availableInformationSourceKeys.stream().anyMatch( selectedKeys::contains ) )
        {
          msgs.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, translate( settings, "ai.livesupport.informationSources.validation.required" ), LiveSupportConfigUtils.AI_LIVE_SUPPORT_INFORMATION_SOURCES ) );
        }

      }
    }
  }

  /**
   * Save checkbox changes for static information source properties.
   */
  @Override
  public ConfigStructure.SaveState save( String key, String value, @Nonnull ConfigStructureSettings settings )
  {
    // Only checkbox keys built by sourcePropertyKey are handled here. Every other key returns NONE
    // without touching the stored list.
    if( !isSourcePropertyKey( key ) )
    {
      return ConfigStructure.SaveState.NONE;
    }

    // For example, "ai.livesupport.informationSource.knowledgebase.enabled" yields
    // "knowledgebase".
    String sourceKey = sourceKeyFromProperty( key );
    // The change starts from the stored list, or from the displayed default when nothing is stored
    // yet. Each save adds or removes one key, and keys of sources that are no longer registered
    // stay stored.
    LinkedHashSet<String> selectedKeys = getConfiguredSelectedSourceKeys( settings );
    if( !hasStoredSourceSelection( settings ) && selectedKeys.isEmpty() && getAvailableInformationSourceKeys().contains( DEFAULT_SOURCE_KEY ) )
    {
      // This recreates the default that was shown as checked. With nothing stored, checking source
      // "x" saves ["knowledgebase","x"] instead of dropping the displayed default.
      selectedKeys.add( DEFAULT_SOURCE_KEY );
    }
    if( Boolean.parseBoolean( value ) )
    {
      selectedKeys.add( sourceKey );
    }
    else
    {
      selectedKeys.remove( sourceKey );
    }

    // The whole set is written as one JSON array in insertion order, replacing the previous list.
    settings.save( LiveSupportConfigUtils.AI_LIVE_SUPPORT_INFORMATION_SOURCES, new Json().toJson( new ArrayList<>( selectedKeys ) ) );
    return ConfigStructure.SaveState.SAVE;
  }

  @Override
  public void addConditionsTo( @Nonnull List<ConfigConditionAction> conditions, @Nonnull String categoryName, boolean advanced, @Nonnull ConfigStructureSettings settings )
  {
    if( CATEGORY_AI_LIVESUPPORT.equals( categoryName ) )
    {
      // The condition compares the switch's value with the string "true", so the dependent fields
      // are enabled only while it is on.
      ConfigCondition activeCondition = new ConfigCondition( ConfigCondition.Operation.Equals, new Object[]{ LiveSupportConfigUtils.AI_LIVE_SUPPORT_ACTIVE_KEY.getKey(), "true" } );
      conditions.add( new ConfigConditionAction( ConfigConditionAction.Action.Enable, LiveSupportConfigUtils.AI_LIVE_SUPPORT_MANUALPROVIDER.getKey(), activeCondition ) );
      conditions.add( new ConfigConditionAction( ConfigConditionAction.Action.Enable, LiveSupportConfigUtils.AI_LIVE_SUPPORT_RESOURCE.getKey(), activeCondition ) );
      conditions.add( new ConfigConditionAction( ConfigConditionAction.Action.Enable, LiveSupportConfigUtils.AI_LIVE_SUPPORT_KB_MIN_PUBLISH_STATE.getKey(), activeCondition ) );
      conditions.add( new ConfigConditionAction( ConfigConditionAction.Action.Enable, LiveSupportConfigUtils.AI_LIVE_SUPPORT_EXTRA_INSTRUCTIONS.getKey(), activeCondition ) );

      // One enable rule per registered source, using the same checkbox keys that
      // addInformationSourceProperties creates.
      for( String sourceKey : getAvailableInformationSourceKeys() )
      {
        conditions.add( new ConfigConditionAction( ConfigConditionAction.Action.Enable, sourcePropertyKey( sourceKey ), activeCondition ) );
      }


    }
  }

  /**
   * Get the display name of an information source by key.
   */
  private static @Nonnull String getInformationSourceDisplayName( @Nonnull String sourceKey )
  {
    // Linear search over the registered extensions; the first source with a matching extension
    // name supplies the label.
    for( AIInformationSource source : ServerPluginManager.getInstance().get( AIInformationSource.class ) )
    {
      String key = source.getExtensionName();
      if( sourceKey.equals( key ) )
      {
        return source.getDisplayName();
      }
    }

    // An unmatched key is shown as its raw extension name.
    return sourceKey;
  }

  /**
   * Get information source extension keys that are currently registered.
   */
  private static @Nonnull List<@Nonnull String> getAvailableInformationSourceKeys()
  {
    List<@Nonnull String> result = new ArrayList<>();
    for( AIInformationSource source : ServerPluginManager.getInstance().get( AIInformationSource.class ) )
    {
      String sourceKey = source.getExtensionName();
      // Null and blank names are skipped, and a name registered twice appears once.
      if( sourceKey != null && !sourceKey.isBlank() && !result.contains( sourceKey ) )
      {
        result.add( sourceKey );
      }
    }
    // Case-insensitive sorting fixes the order of the checkboxes and of their enable conditions.
    result.sort( String::compareToIgnoreCase );
    return result;
  }

  /**
   * Read the configured source selection from the stored value.
   */
  @SuppressWarnings("unchecked")
  private static @Nonnull LinkedHashSet<String> getConfiguredSelectedSourceKeys( @Nonnull ConfigStructureSettings settings )
  {
    LinkedHashSet<String> result = new LinkedHashSet<>();
    List<Object> selectedSourceValues;
    try
    {
      // Any failure to read the value as a list is treated the same as an empty selection.
      selectedSourceValues = settings.getValue( LiveSupportConfigUtils.AI_LIVE_SUPPORT_INFORMATION_SOURCES, List.class );
    }
    catch( Exception ex )
    {
      return result;
    }
    if( selectedSourceValues != null )
    {
      for( Object selectedSourceValue : selectedSourceValues )
      {
        if( selectedSourceValue != null )
        {
          // Entries are stringified and trimmed, blank entries are dropped, and duplicates
          // collapse in the set.
          String selected = selectedSourceValue.toString().trim();
          if( !selected.isEmpty() )
          {
            result.add( selected );
          }
        }
      }
    }
    return result;
  }

  /**
   * Resolve selected source keys including unsaved checkbox input and a default fallback.
   */
  private static @Nonnull LinkedHashSet<String> getEffectiveSelectedSourceKeys( @Nonnull ConfigStructureSettings settings, @Nonnull List<@Nonnull String> availableInformationSourceKeys )
  {
    LinkedHashSet<String> selectedKeys = getConfiguredSelectedSourceKeys( settings );
    boolean hasDynamicSourceChange = false;
    for( String sourceKey : availableInformationSourceKeys )
    {
      // Unsaved checkbox edits override the stored list for that source: "true" adds it, and any
      // other non-null value removes it.
      String changedValue = settings.getChangedValue( sourcePropertyKey( sourceKey ) );
      if( changedValue != null )
      {
        hasDynamicSourceChange = true;
        if( Boolean.parseBoolean( changedValue ) )
        {
          selectedKeys.add( sourceKey );
        }
        else
        {
          selectedKeys.remove( sourceKey );
        }
      }
    }

    // The knowledgebase default applies only if nothing was edited, no list was ever stored and
    // the source is registered. An explicitly stored empty list therefore stays empty, so
    // unchecking every box is respected.
    if( !hasDynamicSourceChange && !hasStoredSourceSelection( settings ) && selectedKeys.isEmpty() && availableInformationSourceKeys.contains( DEFAULT_SOURCE_KEY ) )
    {
      selectedKeys.add( DEFAULT_SOURCE_KEY );
    }

    return selectedKeys;
  }

  /**
   * Check whether a source selection has been changed or stored.
   */
  private static boolean hasStoredSourceSelection( @Nonnull ConfigStructureSettings settings )
  {
    // A pending unsaved change to the list counts as a selection even before it is stored.
    if( settings.getChangedValue( LiveSupportConfigUtils.AI_LIVE_SUPPORT_INFORMATION_SOURCES.getKey() ) != null )
      return true;

    // The key's presence counts even if its value is an empty list.
    return settings.keySet().contains( LiveSupportConfigUtils.AI_LIVE_SUPPORT_INFORMATION_SOURCES.getKey() );
  }

  /**
   * Create the static source checkbox property key for one extension key.
   */
  private static @Nonnull String sourcePropertyKey( @Nonnull String sourceKey )
  {
    // For example, "knowledgebase" becomes
    // "ai.livesupport.informationSource.knowledgebase.enabled".
    return SOURCE_KEY_PREFIX + sourceKey + SOURCE_KEY_SUFFIX;
  }

  /**
   * Check whether a key belongs to the static source checkbox property set.
   */
  private static boolean isSourcePropertyKey( @Nonnull String key )
  {
    // The length check rejects a key that is just the prefix followed by the suffix, so the
    // extracted source key always has at least one character.
    return key.startsWith( SOURCE_KEY_PREFIX ) && key.endsWith( SOURCE_KEY_SUFFIX ) && key.length() > SOURCE_KEY_PREFIX.length() + SOURCE_KEY_SUFFIX.length();
  }

  /**
   * Extract extension key from checkbox property key.
   */
  private static @Nonnull String sourceKeyFromProperty( @Nonnull String key )
  {
    // This is the inverse of sourcePropertyKey: it strips the fixed prefix and suffix lengths and
    // keeps the middle.
    return key.substring( SOURCE_KEY_PREFIX.length(), key.length() - SOURCE_KEY_SUFFIX.length() );
  }

}
