/*
 * Builds the configuration screen for auto-links. It adds an advanced category under the
 * "ticketsettings" group, one property group in it, and a sortable two-column table of expression
 * and replacement beneath three label texts. The table, validate and save share the same row form,
 * a String pair of expression and replacement. Rows come from unsaved edits when there are any,
 * otherwise from the stored JSON. validate checks each row's pattern. save turns the submitted
 * rows back into AutoLinkValue JSON under the same key.
 */
package com.inet.helpdesk.plugins.autolinking.server;

import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.TableConfigProperty;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.plugins.autolinking.plugin.AutoLinkingServerPlugin;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class AutoLinkingStructureProvider extends AbstractStructureProvider
{
    static final String CAT_AUTOLINKING = "cat_autolinking";

    static final String PROP_GROUP_AUTOLINKING = "pg_autolinking";

    /**
     * No group of its own is needed, because the category attaches to the existing
     * "ticketsettings" group.
     */
    @Override
    public void addGroupsTo( @Nonnull Set<ConfigGroup> groups, boolean advanced, @Nonnull ConfigStructureSettings settings )
    {
    }

    @Override
    public void addCategoriesTo( @Nonnull Set<ConfigCategory> categories, @Nonnull String groupKey, boolean advanced, @Nonnull ConfigStructureSettings settings )
    {
        // The category appears only in advanced mode and only under the ticket settings group.
        if( advanced && groupKey.equals( "ticketsettings" ) )
        {
            // The first argument evaluates to 138. The category key is the one that
            // getCategoryIcon, addPropertyGroupsTo and validate compare against.
            categories.add( new ConfigCategory( 9 * 15 + 3, CAT_AUTOLINKING, translate( settings, "autolinking.category" ),
                                                "configuration.autolinking" ) );
        }
    }

    @Override
    public URL getCategoryIcon( @Nonnull String categoryKey )
    {
        if( categoryKey.equals( CAT_AUTOLINKING ) )
        {
            // Reuses the plugin's own icon. Any other category gets null.
            return getClass().getResource( "/com/inet/helpdesk/plugins/autolinking/plugin/autolinking_48.png" );
        }
        return null;
    }

    @Override
    public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> configPropertyGroups, @Nonnull String categoryKey, boolean advanced,
                                     @Nonnull ConfigStructureSettings settings )
    {
        if( categoryKey.equals( CAT_AUTOLINKING ) )
        {
            // The single property group whose key addPropertiesTo waits for.
            configPropertyGroups.add( new ConfigPropertyGroup( 1, PROP_GROUP_AUTOLINKING ) );
        }
    }

    @Override
    public void addPropertiesTo( @Nonnull Set<ConfigProperty> configProperties, @Nonnull String propertyGroupKey, boolean advanced,
                                 @Nonnull ConfigStructureSettings settings )
    {
        if( propertyGroupKey.equals( PROP_GROUP_AUTOLINKING ) )
        {
            addTo( configProperties, "autolinking.label", "Label", settings );

            // Two further label texts that sit between the intro label and the table.
            addTo( configProperties, "autolinking.placeholders", "Label", settings );
            addTo( configProperties, "autolinking.placeholders2", "Label", settings );

            // Unsaved edits win over the stored value, so the table redisplays what the user just
            // entered.
            final List<String[]> values = getCurrentOrSavedValue( settings );

            final ConfigProperty[] columns = new ConfigProperty[] { //
                    new ConfigProperty( 0, "", "SimpleText", translate( settings, "autolinking.column.expression" ), null, null,
                                        null ), //
                    new ConfigProperty( 1, "", "SimpleText", translate( settings, "autolinking.column.replacement" ), null, null,
                                        null ), //
            };
            final ConfigAction[] actions = new ConfigAction[] { //
                    new ConfigAction( translate( settings, "autolinking.add" ) ) //
            };

            // The order value grows with the number of properties already in the set. With the
            // three labels in an otherwise empty set it is 300, so the table comes after them. The
            // table's key is the config key, which is what save later receives.
            TableConfigProperty table = new TableConfigProperty( configProperties.size() * 100,
                                                                 AutoLinkingServerPlugin.CONFIG_AUTO_LINKS.getKey(), "", null, null, values,
                                                                 columns, new int[] { 50, 50 }, actions, null );
            // Row order matters. The render extension applies the entries in list order, each to
            // the text the previous one already rewrote.
            table.setSortable( true );
            configProperties.add( table );
        }
    }

    /**
     * Returns rows of [expression, replacement]. A changed value is used even when it is an empty
     * array. Stored JSON is mapped entry by entry, and a missing stored value gives an empty list.
     */
    private List<String[]> getCurrentOrSavedValue( ConfigStructureSettings settings )
    {
        String[][] changedValues = settings.getChangedValue( AutoLinkingServerPlugin.CONFIG_AUTO_LINKS, String[][].class );
        List<String[]> values;
        if( changedValues != null )
        {
            values = Arrays.asList( changedValues );
        }
        else
        {
            String value = settings.getValue( AutoLinkingServerPlugin.CONFIG_AUTO_LINKS );
            if( value != null )
            {
                AutoLinkValue v = new Json().fromJson( value, AutoLinkValue.class );
                values = v.stream().map( e -> new String[] { e.getExpression(), e.getReplacement() } ).collect( Collectors.toList() );
            }
            else
            {
                values = Collections.emptyList();
            }
        }
        return values;
    }

    @Override
    public void validate( @Nullable String categoryKey, @Nonnull ArrayList<ConfigValidationMsg> messages,
                          @Nonnull ArrayList<ConfigConditionAction> conditions, @Nonnull ConfigStructureSettings settings )
    {
        // Only the auto-linking category is validated. Each row can add several messages.
        if( CAT_AUTOLINKING.equals( categoryKey ) )
        {
            List<String[]> value = getCurrentOrSavedValue( settings );
            if( value != null )
            {
                for( String[] row : value )
                {
                    // Each row is expected to carry at least two elements, expression first.
                    String expression = row[0];
                    String replacement = row[1];
                    // An empty row is reported, but the remaining checks still run for the same
                    // row unless the expression is missing.
                    if( StringFunctions.isEmpty( expression ) || StringFunctions.isEmpty( replacement ) )
                    {
                        messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                               translate( settings, "autolinking.error.emptyExpressionOrLink" ),
                                                               AutoLinkingServerPlugin.CONFIG_AUTO_LINKS ) );
                        // Only a null expression skips the rest. An empty string still compiles to
                        // a pattern with zero groups, so it also gets the no-ID-group message.
                        if( expression == null )
                        {
                            continue;
                        }
                    }
                    try
                    {
                        Pattern pattern = Pattern.compile( expression );
                        Matcher matcher = pattern.matcher( "test123" );
                        // groupCount depends only on the pattern, not on the test input. At least
                        // one group is required because the render extension links with group 1.
                        if( matcher.groupCount() < 1 )
                        {
                            messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                                   translate( settings, "autolinking.error.noidmatcher", expression ),
                                                                   AutoLinkingServerPlugin.CONFIG_AUTO_LINKS ) );
                        }
                        // This rejects patterns that fully match bare numbers. "([0-9]+)" matches
                        // "1" and is rejected, while the default "#(...)" does not, because it
                        // needs the leading "#".
                        if( pattern.matcher( "1" ).matches() || pattern.matcher( "12" ).matches() || pattern.matcher( "123" ).matches() )
                        {
                            messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                                   translate( settings, "autolinking.error.cannotMatchOnlxNumbers",
                                                                              expression ),
                                                                   AutoLinkingServerPlugin.CONFIG_AUTO_LINKS ) );
                        }

                    }
                    catch( PatternSyntaxException ex )
                    {
                        // On a syntax error the remaining checks in the try are skipped, and the
                        // message includes the exception text.
                        HDLogger.debug( ex );
                        messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                               translate( settings, "autolinking.error.invalidpattern", expression,
                                                                          ex.getMessage() ),
                                                               AutoLinkingServerPlugin.CONFIG_AUTO_LINKS ) );
                    }

                    // This warning check still runs after a syntax error. It flags an unescaped
                    // "." followed by "+" or "*" that has some character before it. "#(.*)" warns,
                    // "\.+" does not, and a pattern starting with ".*" does not either, because
                    // nothing precedes the dot.
                    if( expression.matches( ".*[^\\\\]\\.[\\+\\*].*" ) )
                    {
                        messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Warning,
                                                               translate( settings, "autolinking.error.dotInExpression", expression ),
                                                               AutoLinkingServerPlugin.CONFIG_AUTO_LINKS ) );
                    }
                }
            }
        }
    }

    @Override
    public ConfigStructure.SaveState save( String key, String value, @Nonnull ConfigStructureSettings settings )
    {
        // Only the auto-link key is converted here. Every other key goes to the superclass.
        if( key.equals( AutoLinkingServerPlugin.CONFIG_AUTO_LINKS.getKey() ) )
        {
            // The table submits a JSON array of string arrays, one [expression, replacement] per
            // row.
            String[][] rows = new Json().fromJson( value, String[][].class );
            AutoLinkValue autoLinkValue = new AutoLinkValue();
            for( String[] row : rows )
            {
                // Only the first two columns are used, so each row must have at least two.
                autoLinkValue.add( new AutoLinkEntry( row[0], row[1] ) );
            }
            // Stored as AutoLinkValue JSON, the same shape as the default, so
            // getCurrentOrSavedValue and the render extension can read it back.
            settings.save( AutoLinkingServerPlugin.CONFIG_AUTO_LINKS, new Json().toJson( autoLinkValue ) );
            return ConfigStructure.SaveState.SAVE;
        }
        return super.save( key, value, settings );
    }
}
