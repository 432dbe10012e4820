/*
 * Adds a design property group, with a reset-to-defaults action, to the live support category. Its
 * inputs are colors and a font size, and all of them are persisted together as one JSON object
 * under LIVE_SUPPORT_THEMECOLORS. The UI sees each entry as a separate key
 * "livesupport.themecolors_<name>". addPropertiesTo merges the theme service defaults with the
 * stored JSON to fill the inputs. save folds one edited key at a time back into the stored JSON,
 * adding or removing "px" on the font size. validate range-checks the font size, and action resets
 * the inputs to the defaults in a two-step exchange.
 */
package com.inet.helpdesk.plugins.livesupport.structure;

import com.inet.config.ConfigKey;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.UnitConfigProperty;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.config.structure.provider.ConfigValidator;
import com.inet.helpdesk.plugins.livesupport.utils.LiveSupportThemeService;
import com.inet.lib.json.Json;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Theme settings for LiveSupport
 */
public class LiveSupportThemeStructureProvider extends AbstractStructureProvider
{

    /**
     * The key of the group theme
     */
    private static final String GROUP_LIVE_SUPPORT_DESIGN = "group.livesupport.design";

    private static final String FONT_SIZE = "@font-size";

    private static final String FONT_COLOR = "@font-color";

    private static final String BASE_COLOR = "@base-color";

    private static final String USER_COLOR = "@user-color";

    private static final String SUPPORTER_COLOR = "@supporter-color";

    private static final String ERROR_COLOR = "@error-color";

    /**
     * Gives the order in which inputs are created. Only these keys get inputs, even if the
     * defaults hold more.
     */
    private static final String[] USER_COLOR_ORDER = new String[]{
            BASE_COLOR,
            USER_COLOR,
            SUPPORTER_COLOR,
            ERROR_COLOR,
            FONT_COLOR,
            FONT_SIZE
    };

    private static final String LIVE_SUPPORT_COLORS_PREFIX = "livesupport.themecolors";

    /**
     * Holds the JSON object of values that override the theme defaults; keys absent from it fall
     * back to the defaults.
     */
    public static final ConfigKey LIVE_SUPPORT_THEMECOLORS = new ConfigKey( LIVE_SUPPORT_COLORS_PREFIX, "", String.class );

    /**
     * The same key with ".ok" appended is the second, confirming step handled in action.
     */
    private static final String LIVE_SUPPORT_RESET_DEFAULT_COLORS = "livesupport.theme.action.defaultvalues";

    /**
     * Keeps only default entries whose key is listed in USER_COLOR_ORDER and serializes them as a
     * JSON object. Duplicate keys cannot occur because they come from a map.
     */
    private static String getDefaultColors()
    {
        List<String> colors = Arrays.asList( USER_COLOR_ORDER );
        Map<String, String> defaultColors =
                LiveSupportThemeService.getInstance().getDefaultColors().entrySet().parallelStream()
                                       .filter( e -> colors.contains( e.getKey() ) )
                                       .collect( Collectors.toMap( Map.Entry::getKey, Map.Entry::getValue ) ); // got only needed colors
        return new Json().toJson( defaultColors );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addGroupsTo( @Nonnull Set<ConfigGroup> groups, boolean advanced,
                             @Nonnull ConfigStructureSettings settings )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addCategoriesTo( @Nonnull Set<ConfigCategory> categories, @Nonnull String groupKey, boolean advanced,
                                 @Nonnull ConfigStructureSettings settings )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getCategoryIcon( @Nonnull String categoryKey )
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> configPropertyGroups,
                                     @Nonnull String categoryKey, boolean advanced,
                                     @Nonnull ConfigStructureSettings settings )
    {
        switch( categoryKey )
        {
            // The design tab attaches to the category that LiveSupportStructureProvider creates,
            // so this provider needs no category of its own.
            case LiveSupportStructureProvider.CATEGORY_LIVE_SUPPORT:
                // add design tab to category.livesupport
                ConfigAction actionDefaultValues = new ConfigAction( LIVE_SUPPORT_RESET_DEFAULT_COLORS,
                                                                     translate( settings,
                                                                                LIVE_SUPPORT_RESET_DEFAULT_COLORS ) );

                // Order 300 sorts this group after the general live support group, which uses
                // order 100.
                configPropertyGroups.add( new ConfigPropertyGroup( 300, GROUP_LIVE_SUPPORT_DESIGN,
                                                                   translate( settings, GROUP_LIVE_SUPPORT_DESIGN ),
                                                                   actionDefaultValues ) );
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addPropertiesTo( @Nonnull Set<ConfigProperty> configProperties, @Nonnull String propertyGroupKey,
                                 boolean advanced, @Nonnull ConfigStructureSettings settings )
    {
        switch( propertyGroupKey )
        {
            case GROUP_LIVE_SUPPORT_DESIGN:
                // A missing or empty stored value, or JSON that parses to null, leaves an empty
                // Properties, so only defaults apply.
                String valueColors = settings.getValue( LIVE_SUPPORT_THEMECOLORS );
                // create a properties with the stored values
                Properties colors = null;
                if( valueColors != null && valueColors.length() > 0 )
                {
                    colors = new Json().fromJson( valueColors, Properties.class );
                }

                if( colors == null )
                {
                    colors = new Properties();
                }
                // Stored overrides are written into the map returned by the service. For example,
                // stored {"@base-color":"#123456"} replaces that default.
                HashMap<String, String> defaultColors = LiveSupportThemeService.getInstance().getDefaultColors();
                for( Object oKey : colors.keySet() )
                {
                    String cKey = (String)oKey;
                    String cValue = colors.getProperty( cKey );
                    defaultColors.put( cKey, cValue ); // replace default with stored value
                }


                // and create all inputs for the registered keys and default colors
                for( String colorKey : USER_COLOR_ORDER )
                {
                    // A key listed in the order but absent from both the defaults and the stored
                    // values gets no input.
                    if( defaultColors.containsKey( colorKey ) )
                    {
                        // prepare prompt string
                        String value = settings.getValue( LIVE_SUPPORT_COLORS_PREFIX + "_" + colorKey );
                        if( value == null || value.length() == 0 )
                        {
                            value = defaultColors.get( colorKey );
                        }
                        if( FONT_SIZE.equals( colorKey ) )
                        {
                            // The unit input carries "px" itself, so a value such as "14px" is
                            // shown as "14"; a value without the suffix stays as is.
                            if( value != null && value.endsWith( "px" ) )
                            {
                                value = value.substring( 0, value.length() - 2 );
                            }
                            List<UnitConfigProperty.Unit> units = new ArrayList<>();
                            units.add( new UnitConfigProperty.Unit( 1.0, "px" ) );
                            // This literal key equals LIVE_SUPPORT_COLORS_PREFIX + "_" +
                            // FONT_SIZE, matching the key that save and validate expect.
                            addUnitTo( configProperties, LIVE_SUPPORT_COLORS_PREFIX + "_@font-size", value, "FixNumber",
                                       settings, units );
                        }
                        else
                        {
                            addTo( configProperties, LIVE_SUPPORT_COLORS_PREFIX + "_" + colorKey, "Color", value,
                                   settings );
                        }
                    }
                }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addConditionsTo( @Nonnull List<ConfigConditionAction> actions, @Nonnull String categoryKey,
                                 boolean advanced, @Nonnull ConfigStructureSettings settings )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ConfigStructure.SaveState save( String key, String value, @Nonnull ConfigStructureSettings settings )
    {
        // Only per-input theme keys are handled here; every other key returns NONE without saving.
        if( key.startsWith( LIVE_SUPPORT_COLORS_PREFIX + "_" ) )
        {
            // Strips the prefix, for example "livesupport.themecolors_@base-color" becomes
            // "@base-color", which is the key used inside the JSON.
            key = key.substring( ( LIVE_SUPPORT_COLORS_PREFIX + "_" ).length() );
            // Starts from the persisted JSON rather than pending values, so each call applies
            // exactly one change to the saved state.
            String valueColors = settings.getOriginalValue( LIVE_SUPPORT_THEMECOLORS );
            // create a properties with the stored values
            Properties colors = null;
            if( valueColors != null && valueColors.length() > 0 )
            {
                colors = new Json().fromJson( valueColors, Properties.class );
            }

            if( colors == null )
            {
                colors = new Properties();
            }
            // colors is the original file state

            if( value.length() == 0 )
            {
                // remove the entry from config, now the default is used
                colors.remove( key );
            }
            else
            {
                if( FONT_SIZE.equals( key ) )
                {
                    // Reverses the stripping done when building the input: "14" is stored as
                    // "14px".
                    value = value + "px";
                }
                colors.put( key, value );
            }
            // save the new state
            value = new Json().toJson( colors );
            settings.save( LIVE_SUPPORT_THEMECOLORS, value );
            return ConfigStructure.SaveState.SAVE;
        }
        return ConfigStructure.SaveState.NONE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validate( @Nullable String categoryKey, @Nonnull ArrayList<ConfigValidationMsg> messages,
                          @Nonnull ArrayList<ConfigConditionAction> conditions, @Nonnull ConfigStructureSettings settings )
    {
        // if categoryKey is null or it valide for LiveSupportStructureProvider.CATEGORY_LIVE_SUPPORT, check the values
        if( categoryKey == null || categoryKey.equals( LiveSupportStructureProvider.CATEGORY_LIVE_SUPPORT ) )
        {
            Properties values = settings.getValues();
            final String key = LIVE_SUPPORT_COLORS_PREFIX + "_@font-size";
            // The check only runs when the font size input has a value among the settings.
            if( values != null && values.containsKey( key ) )
            {
                ConfigValidator validator = new ConfigValidator( messages, settings );
                // Accepts 9 to 20 px inclusive; messages for out-of-range values are added to the
                // messages list.
                validator.validateUnitNumberRange( key, values.getProperty( key ), 9.0, 20.0, "px" );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void action( @Nonnull String actionKey, @Nonnull ArrayList<ConfigValidationMsg> messages,
                        @Nonnull ConfigStructureSettings settings )
    {
        String non = "";
        switch( actionKey )
        {
            // The first step performs no reset. It only answers with a Reload message that carries
            // the ".ok" key for the confirming call.
            case LIVE_SUPPORT_RESET_DEFAULT_COLORS:
                messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Reload,
                                                       non, LIVE_SUPPORT_RESET_DEFAULT_COLORS + ".ok" ) );
                break;
            case LIVE_SUPPORT_RESET_DEFAULT_COLORS + ".ok":
                // Without settings values there is nowhere to write defaults, so nothing happens.
                Properties values = settings.getValues();
                if( values == null )
                {
                    return;
                }
                HashMap<String, String> defaultColors = LiveSupportThemeService.getInstance().getDefaultColors();

                // Writes every default entry, including keys not in USER_COLOR_ORDER, to the
                // per-input keys rather than the JSON. For example "@font-size"="13px" becomes
                // "livesupport.themecolors_@font-size"="13".
                for( Map.Entry<String, String> entry : defaultColors.entrySet() )
                {
                    String value = entry.getValue();
                    if( FONT_SIZE.equals( entry.getKey() ) && value.endsWith( "px" ) )
                    {
                        value = value.substring( 0, value.length() - 2 );
                    }
                    values.setProperty( LIVE_SUPPORT_COLORS_PREFIX + "_" + entry.getKey(), value );
                }
                break;
        }
    }
}
