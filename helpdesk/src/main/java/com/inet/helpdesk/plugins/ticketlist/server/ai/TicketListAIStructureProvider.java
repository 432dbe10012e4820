/*
 * Contributes the ticket list's AI settings to the configuration structure. Under the AI category
 * group it adds one category with three property groups: answer suggestion, summarization and
 * rewriting. Each group holds an active switch, a provider selection and an extra instructions
 * field. The provider selection is built from the display names in the configured providers JSON,
 * with a default entry placed first. Conditions enable each group's other fields only while its
 * active switch is "true". No groups are added, validation produces nothing, and save reports no
 * state change.
 */
package com.inet.helpdesk.plugins.ticketlist.server.ai;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.config.structure.ConfigStructure;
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
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ai.api.AIProviderManager;

import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Structure provider for the AI settings of the ticket list
 */
public class TicketListAIStructureProvider extends AbstractStructureProvider
{
    /**
     * Holds the JSON list of configured AI providers, where each provider is a map of string
     * properties; addProviderSelectTo parses it on every call to build the provider options.
     */
    private final static ConfigValue<String> AI_PROVIDERS = new ConfigValue<>( AIProviderManager.AI_PROVIDERS );

    public static final Logger LOGGER = LogManager.getLogger( "AI" );

    @Nonnull
    public static final ConfigKey AI_TICKETLIST_USEDEFAULTPROVIDER = new ConfigKey( "ai.ticketlist.usedefaultprovider", "true", Boolean.class );
    @Nonnull
    public static final ConfigKey AI_TICKETLIST_MANUALPROVIDER = new ConfigKey( "ai.ticketlist.manualprovider", "", String.class );

    @Nonnull
    public static final ConfigKey AI_SUGGEST_USEDEFAULTPROVIDER = new ConfigKey( "ai.ticketlist.suggest.usedefaultprovider", "true", Boolean.class );
    @Nonnull
    public static final ConfigKey AI_SUGGEST_MANUALPROVIDER = new ConfigKey( "ai.ticketlist.suggest.manualprovider", "", String.class );
    @Nonnull
    public static final ConfigKey AI_SUGGEST_ACTIVE = new ConfigKey( "ai.ticketlist.suggest.active", "true", Boolean.class );

    @Nonnull
    public static final ConfigKey AI_SUMMARIZE_USEDEFAULTPROVIDER = new ConfigKey( "ai.ticketlist.summarize.usedefaultprovider", "true", Boolean.class );
    @Nonnull
    public static final ConfigKey AI_SUMMARIZE_MANUALPROVIDER = new ConfigKey( "ai.ticketlist.summarize.manualprovider", "", String.class );
    @Nonnull
    public static final ConfigKey AI_SUMMARIZE_ACTIVE = new ConfigKey( "ai.ticketlist.summarize.active", "true", Boolean.class );

    @Nonnull
    public static final ConfigKey AI_REWRITE_ACTIVE = new ConfigKey( "ai.ticketlist.rewrite.active", "true", Boolean.class );

    /**
     * Defaults to "ticketlist", which is one of the three option keys offered in the source
     * select.
     */
    @Nonnull
    public static final ConfigKey AI_SUGGEST_SOURCE = new ConfigKey( "ai.suggest.source", "ticketlist", String.class );

    @Nonnull
    public static final ConfigKey AI_SUGGEST_CONTEXT_SIZE = new ConfigKey("ai.suggest.contextentries.size", "2", Integer.class);

    @Nonnull
    public static final ConfigKey AI_SUGGEST_EXTRA_INSTRUCTIONS = new ConfigKey("ai.suggest.extra.instructions", "", String.class);
    @Nonnull
    public static final ConfigKey AI_SUMMARIZE_EXTRA_INSTRUCTIONS = new ConfigKey("ai.summarize.extra.instructions", "", String.class);

    /** key for category ai ticketlist*/
    public static final String CATEGORY_AI_TICKETLIST = "category.ai.ticketlist";

    /** defines a category group for AI */
    public static final String CATEGORY_GROUP_AI = "categorygroup.ai";

    /**
     * Evaluated once when the class is initialized, so a knowledgebase plugin loaded after that
     * point does not make the source select appear.
     */
    public static final boolean KB_PLUGIN_ENABLED = ServerPluginManager.getInstance().isPluginLoaded( "knowledgebase" );

    private static final String PROP_GROUP_SUGGEST = "group.ai.ticketlist.suggest";
    private static final String PROP_GROUP_SUMMARIZE = "group.ai.ticketlist.summarize";
    private static final String PROP_GROUP_REWRITE = "group.ai.ticketlist.rewrite";

    public TicketListAIStructureProvider()
    {
        super( "com.inet.helpdesk.plugins.ticketlist.server.ai.i18n.AI" );
    }

    @Override
    public void addGroupsTo( @Nonnull Set<ConfigGroup> groups, boolean advanced, @Nonnull ConfigStructureSettings settings )
    {
        // No groups
    }

    @Override
    public void addCategoriesTo( @Nonnull Set<ConfigCategory> categories, @Nonnull String groupKey, boolean advanced, @Nonnull ConfigStructureSettings settings )
    {
        // The category is only contributed when the AI category group is requested; for any other
        // group key the set is left unchanged.
        if( CATEGORY_GROUP_AI.equals( groupKey ) )
        {
            categories.add( new ConfigCategory( 600, CATEGORY_AI_TICKETLIST, translate( settings, CATEGORY_AI_TICKETLIST ), "ai-integration.ticketlist" ) );
        }
    }

    @Override
    public URL getCategoryIcon( @Nonnull String categoryKey )
    {
        // Only the ticket list AI category has an icon; any other key yields null.
        if( CATEGORY_AI_TICKETLIST.equals( categoryKey ) )
        {
            return getClass().getResource( "ai_ticketlist_neu_48.svg" );
        }
        return null;
    }

    @Override
    public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> propertyGroups,
                                     @Nonnull String categoryKey,
                                     boolean advanced,
                                     @Nonnull ConfigStructureSettings settings )
    {
        // All three property groups belong to the ticket list AI category and are added only for
        // that key.
        if( CATEGORY_AI_TICKETLIST.equals( categoryKey ) )
        {
            propertyGroups.add( new ConfigPropertyGroup( 110, PROP_GROUP_SUGGEST, translate( settings, PROP_GROUP_SUGGEST ) ) );
            propertyGroups.add( new ConfigPropertyGroup( 120, PROP_GROUP_SUMMARIZE, translate( settings, PROP_GROUP_SUMMARIZE ) ) );
            propertyGroups.add( new ConfigPropertyGroup( 140, PROP_GROUP_REWRITE, translate( settings, PROP_GROUP_REWRITE ) ) );
        }
    }

    @Override
    public void addPropertiesTo( @Nonnull Set<ConfigProperty> properties,
                                 @Nonnull String propertyGroupKey,
                                 boolean advanced,
                                 @Nonnull ConfigStructureSettings settings )
    {
        // Any other property group key falls through to the default branch and adds nothing.
        switch( propertyGroupKey )
        {
            case PROP_GROUP_SUGGEST:
                addBooleanTo( properties, AI_SUGGEST_ACTIVE, settings );
                addProviderSelectTo( properties, settings, AI_SUGGEST_MANUALPROVIDER );
                // Without the knowledgebase plugin the source select is omitted entirely, though
                // addConditionsTo still emits an Enable action for its key.
                if( KB_PLUGIN_ENABLED )
                {
                    List<LocalizedKey> options = new ArrayList<>();
                    for( String key : List.of( "ticketlist", "knowledgebase", "both" ) )
                    {
                        // Each option key is also the i18n key for its label, so "both" is shown
                        // as the translation of "both".
                        options.add( new LocalizedKey( key, translate( settings, key ) ) );
                    }
                    addSelectTo( properties, AI_SUGGEST_SOURCE, settings, options );
                }
                // Added with the plain editor, which presumably follows the key's Integer type
                // with its default of 2.
                addTo( properties, AI_SUGGEST_CONTEXT_SIZE, settings );
                // "MultiLineText" requests a multi-line editor instead of the single-line field
                // used at 153.
                addTo( properties, AI_SUGGEST_EXTRA_INSTRUCTIONS, "MultiLineText", settings );
                break;
            case PROP_GROUP_SUMMARIZE:
                addBooleanTo( properties, AI_SUMMARIZE_ACTIVE, settings );
                addProviderSelectTo( properties, settings, AI_SUMMARIZE_MANUALPROVIDER );
                addTo( properties, AI_SUMMARIZE_EXTRA_INSTRUCTIONS, "MultiLineText", settings );
                break;
            case PROP_GROUP_REWRITE:
                addBooleanTo( properties, AI_REWRITE_ACTIVE, settings );
                // The rewrite keys come from HDConfigKeys rather than this class, while the active
                // switch is still this class's AI_REWRITE_ACTIVE.
                addProviderSelectTo( properties, settings, HDConfigKeys.AI_REWRITE_MANUALPROVIDER );
                addTo( properties, HDConfigKeys.AI_REWRITE_EXTRA_INSTRUCTIONS, "MultiLineText", settings );
                break;
            default:
                break;
        }
    }

    /**
     * Builds a select for the given manual-provider key. It lists every configured provider that
     * has a non-blank display name, puts a "__DEFAULT__" entry first, and preselects the stored
     * value or the default when nothing is stored.
     */
    @SuppressWarnings( "unchecked" )
    private void addProviderSelectTo( @Nonnull Set<ConfigProperty> properties,
                                      @Nonnull ConfigStructureSettings settings,
                                      @Nonnull ConfigKey manualProviderKey )
    {
        List<LocalizedKey> providerOptions = new ArrayList<>();
        ArrayList<HashMap<String, String>> configuredProviders;
        try
        {
            String json = AI_PROVIDERS.get();
            // Parses the JSON as an ArrayList of HashMaps; the unchecked cast depends on the
            // parameterized type passed to the parser.
            configuredProviders = (ArrayList<HashMap<String, String>>)new Json().fromJson( json, new JsonParameterizedType( ArrayList.class, new Type[] { HashMap.class } ), new HashMap<>() );
        }
        catch( Exception e )
        {
            // When parsing fails, the error is logged and an empty list is used instead, so the
            // select still offers the default entry.
            LOGGER.error( e );
            configuredProviders = new ArrayList<>();
        }
        configuredProviders.forEach( props ->
        {
            String displayName = props.get( "displayname" );
            // Entries without a display name, or with a blank one, are skipped. The name serves as
            // both value and label, so two providers with the same name give two identical
            // options.
            if( displayName != null && !displayName.isBlank() )
            {
                providerOptions.add( new LocalizedKey( displayName, displayName ) );
            }
        } );
        // Inserted at index 0 after the loop, so the default comes first even when no providers
        // are configured. For example, with providers "A" and "B" the order is default, A, B.
        providerOptions.add( 0, new LocalizedKey( "__DEFAULT__", translate( settings, "aiprovider.default" ) ) );
        String selected = settings.getValue( manualProviderKey );
        // A null or blank stored value, such as the key's "" default, is shown as the default
        // entry being selected.
        if( selected == null || selected.isBlank() )
        {
            selected = "__DEFAULT__";
        }
        // The explicitly chosen value is passed along with the options, so a stored name that no
        // longer matches any provider is still used as the selection.
        addSelectTo( properties, manualProviderKey, selected, settings, providerOptions );
    }

    @Override
    public void validate( @Nullable String categoryKey,
                          @Nonnull ArrayList<ConfigValidationMsg> messages,
                          @Nonnull ArrayList<ConfigConditionAction> conditions,
                          @Nonnull ConfigStructureSettings settings )
    {
    }

    @Override
    public void addConditionsTo( @Nonnull List<ConfigConditionAction> actions, @Nonnull String categoryKey, boolean advanced, @Nonnull ConfigStructureSettings settings )
    {
        // Conditions apply only to the ticket list AI category; each group's fields are enabled
        // only while that group's active switch equals "true".
        if( CATEGORY_AI_TICKETLIST.equals( categoryKey ) )
        {
            // The condition compares the stored value with the string "true", because the boolean
            // keys are stored as text.
            ConfigCondition suggestActive = new ConfigCondition( ConfigCondition.Operation.Equals, AI_SUGGEST_ACTIVE.getKey(), "true" );
            actions.add( new ConfigConditionAction( ConfigConditionAction.Action.Enable, AI_SUGGEST_MANUALPROVIDER.getKey(), suggestActive ) );
            actions.add( new ConfigConditionAction( ConfigConditionAction.Action.Enable, AI_SUGGEST_SOURCE.getKey(), suggestActive ) );
            actions.add( new ConfigConditionAction( ConfigConditionAction.Action.Enable, AI_SUGGEST_CONTEXT_SIZE.getKey(), suggestActive ) );
            actions.add( new ConfigConditionAction( ConfigConditionAction.Action.Enable, AI_SUGGEST_EXTRA_INSTRUCTIONS.getKey(), suggestActive ) );

            ConfigCondition summarizeActive = new ConfigCondition( ConfigCondition.Operation.Equals, AI_SUMMARIZE_ACTIVE.getKey(), "true" );
            actions.add( new ConfigConditionAction( ConfigConditionAction.Action.Enable, AI_SUMMARIZE_MANUALPROVIDER.getKey(), summarizeActive ) );
            actions.add( new ConfigConditionAction( ConfigConditionAction.Action.Enable, AI_SUMMARIZE_EXTRA_INSTRUCTIONS.getKey(), summarizeActive ) );

            ConfigCondition rewriteActive = new ConfigCondition( ConfigCondition.Operation.Equals, AI_REWRITE_ACTIVE.getKey(), "true" );
            // The rewrite conditions target the HDConfigKeys keys, matching the properties added
            // for the rewrite group.
            actions.add( new ConfigConditionAction( ConfigConditionAction.Action.Enable, HDConfigKeys.AI_REWRITE_MANUALPROVIDER.getKey(), rewriteActive ) );
            actions.add( new ConfigConditionAction( ConfigConditionAction.Action.Enable, HDConfigKeys.AI_REWRITE_EXTRA_INSTRUCTIONS.getKey(), rewriteActive ) );
        }

    }

    /**
     * Nothing is saved here, so every key and value passes through with SaveState.NONE.
     */
    @Override
    public ConfigStructure.SaveState save( String key, String value, @Nonnull ConfigStructureSettings settings )
    {
        return ConfigStructure.SaveState.NONE;
    }
}
