// Stand-in for the platform's base of configuration structure providers, written from the program's calls; not the maker's code.
package com.inet.config.structure.provider;

import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import com.inet.config.ConfigKey;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.BooleanConfigProperty;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.SelectConfigProperty;
import com.inet.config.structure.model.TableConfigProperty;
import com.inet.config.structure.model.UnitConfigProperty;
import com.inet.lib.list.PairList;
import com.inet.permissions.Permission;

/**
 * The base of the structure providers: empty defaults, the translation from the provider's bundle and helpers
 * that add properties for keys. The bundle is the one named at construction, else
 * {@code <package of the provider>.i18n.ConfigStructure}; a missing bundle or key translates to the key.
 */
public abstract class AbstractStructureProvider implements ConfigStructureProvider {

    private final String bundleName;

    /** Uses the bundle {@code <package>.i18n.ConfigStructure}. */
    protected AbstractStructureProvider() {
        this( null );
    }

    /**
     * @param bundleName the base name of the provider's translations
     */
    protected AbstractStructureProvider( String bundleName ) {
        this.bundleName = bundleName != null ? bundleName : getClass().getPackage().getName() + ".i18n.ConfigStructure";
    }

    @Override
    public void addGroupsTo( Set<ConfigGroup> groups, boolean advanced, ConfigStructureSettings settings ) {
        // nothing by default
    }

    @Override
    public void addCategoriesTo( Set<ConfigCategory> categories, String groupKey, boolean advanced, ConfigStructureSettings settings ) {
        // nothing by default
    }

    @Override
    public URL getCategoryIcon( String categoryKey ) {
        return null;
    }

    @Override
    public void addPropertyGroupsTo( Set<ConfigPropertyGroup> propertyGroups, String categoryKey, boolean advanced, ConfigStructureSettings settings ) {
        // nothing by default
    }

    @Override
    public void addPropertiesTo( Set<ConfigProperty> properties, String propertyGroupKey, boolean advanced, ConfigStructureSettings settings ) {
        // nothing by default
    }

    @Override
    public void addConditionsTo( List<ConfigConditionAction> conditions, String categoryKey, boolean advanced, ConfigStructureSettings settings ) {
        // nothing by default
    }

    @Override
    public void validate( String categoryKey, ArrayList<ConfigValidationMsg> messages, ArrayList<ConfigConditionAction> conditions,
                          ConfigStructureSettings settings ) {
        // nothing by default
    }

    /**
     * Saves the value of a known configuration key.
     */
    @Override
    public ConfigStructure.SaveState save( String key, String value, ConfigStructureSettings settings ) {
        if( ConfigKey.valueOf( key ) != null ) {
            settings.save( key, value );
            return ConfigStructure.SaveState.SAVE;
        }
        return ConfigStructure.SaveState.NONE;
    }

    @Override
    public void action( String actionKey, ArrayList<ConfigValidationMsg> messages, ConfigStructureSettings settings ) {
        // nothing by default
    }

    @Override
    public List<LocalizedKey> getSelectValues( String key, String filter, ConfigStructureSettings settings ) {
        return null;
    }

    @Override
    public PairList<String, String> getCategoryVetoes( boolean advanced, ConfigStructureSettings settings ) {
        return null;
    }

    @Override
    public Permission[] getRequiredPermissions() {
        return null;
    }

    /**
     * Translates a key from the provider's bundle.
     * @param settings the values of the dialog, for the language
     * @param key the key
     * @param args the arguments of the message
     * @return the text, or the key if there is none
     */
    protected String translate( ConfigStructureSettings settings, String key, Object... args ) {
        return translate( settings == null ? Locale.getDefault() : settings.getLocale(), key, args );
    }

    /**
     * Translates a key from the provider's bundle.
     * @param locale the language
     * @param key the key
     * @param args the arguments of the message
     * @return the text, or the key if there is none
     */
    public String translate( Locale locale, String key, Object... args ) {
        String text;
        try {
            text = ResourceBundle.getBundle( bundleName, locale, getClass().getClassLoader() ).getString( key );
        } catch( MissingResourceException e ) {
            text = key;
        }
        if( args != null && args.length > 0 ) {
            try {
                text = new MessageFormat( text, locale ).format( args );
            } catch( IllegalArgumentException e ) {
                // the text is not a pattern
            }
        }
        return text;
    }

    /**
     * @param key a key
     * @return the input type for the key's value type
     */
    protected String getDefaultType( ConfigKey key ) {
        Class<?> type = key.getType();
        if( type == Boolean.class ) {
            return "Boolean";
        }
        if( type == Integer.class || type == Long.class ) {
            return "Number";
        }
        if( type == Double.class ) {
            return "FloatNumber";
        }
        return "SimpleText";
    }

    /**
     * Adds a property for a key, typed by the key's value type.
     * @param properties the properties to add to
     * @param key the key
     * @param settings the values of the dialog
     */
    protected void addTo( Set<ConfigProperty> properties, ConfigKey key, ConfigStructureSettings settings ) {
        addTo( properties, key, getDefaultType( key ), settings, null );
    }

    /**
     * @param properties the properties to add to
     * @param key the key
     * @param settings the values of the dialog
     * @param placeholder the placeholder
     */
    protected void addTo( Set<ConfigProperty> properties, ConfigKey key, ConfigStructureSettings settings, String placeholder ) {
        addTo( properties, key, getDefaultType( key ), settings, placeholder );
    }

    /**
     * @param properties the properties to add to
     * @param key the key
     * @param type the input type
     * @param settings the values of the dialog
     */
    protected void addTo( Set<ConfigProperty> properties, ConfigKey key, String type, ConfigStructureSettings settings ) {
        addTo( properties, key, type, settings, null );
    }

    /**
     * @param properties the properties to add to
     * @param key the key
     * @param type the input type
     * @param settings the values of the dialog
     * @param placeholder the placeholder
     */
    protected void addTo( Set<ConfigProperty> properties, ConfigKey key, String type, ConfigStructureSettings settings, String placeholder ) {
        properties.add( new ConfigProperty( nextSortId( properties ), key.getKey(), type, translate( settings, key.getKey() ), settings.getValue( key ),
                                            null, placeholder ) );
    }

    /**
     * Adds a property without a stored value, e.g. a label.
     * @param properties the properties to add to
     * @param key the key
     * @param type the input type
     * @param settings the values of the dialog
     */
    protected void addTo( Set<ConfigProperty> properties, String key, String type, ConfigStructureSettings settings ) {
        addTo( properties, key, type, null, settings );
    }

    /**
     * @param properties the properties to add to
     * @param key the key
     * @param type the input type
     * @param value the value
     * @param settings the values of the dialog
     */
    protected void addTo( Set<ConfigProperty> properties, String key, String type, String value, ConfigStructureSettings settings ) {
        addTo( properties, key, type, value, settings, null );
    }

    /**
     * @param properties the properties to add to
     * @param key the key
     * @param type the input type
     * @param value the value
     * @param settings the values of the dialog
     * @param placeholder the placeholder
     */
    protected void addTo( Set<ConfigProperty> properties, String key, String type, String value, ConfigStructureSettings settings,
                          String placeholder ) {
        properties.add( new ConfigProperty( nextSortId( properties ), key, type, translate( settings, key ), value, null, placeholder ) );
    }

    /**
     * Adds a password input.
     * @param properties the properties to add to
     * @param key the key
     * @param value the value
     * @param settings the values of the dialog
     */
    protected void addPasswordTo( Set<ConfigProperty> properties, ConfigKey key, String value, ConfigStructureSettings settings ) {
        properties.add( new ConfigProperty( nextSortId( properties ), key.getKey(), "Password", translate( settings, key.getKey() ), value, null, null ) );
    }

    /**
     * @param properties the properties to add to
     * @param key the key
     * @param settings the values of the dialog
     */
    protected void addBooleanTo( Set<ConfigProperty> properties, ConfigKey key, ConfigStructureSettings settings ) {
        properties.add( new BooleanConfigProperty( nextSortId( properties ), key.getKey(), "Boolean", translate( settings, key.getKey() ),
                                                   settings.getValue( key ), null, key.getDefault() ) );
    }

    /**
     * Adds a check box for a bit of a number value.
     * @param properties the properties to add to
     * @param key the key of the number
     * @param settings the values of the dialog
     * @param bitMask the bit
     */
    protected void addBitMaskTo( Collection<ConfigProperty> properties, ConfigKey key, ConfigStructureSettings settings, int bitMask ) {
        addBitTo( properties, key, settings, bitMask, false );
    }

    /**
     * Adds a check box for a bit of a number value that shows the bit inverted.
     * @param properties the properties to add to
     * @param key the key of the number
     * @param settings the values of the dialog
     * @param bitMask the bit
     */
    protected void addFlippedBitMaskTo( Collection<ConfigProperty> properties, ConfigKey key, ConfigStructureSettings settings, int bitMask ) {
        addBitTo( properties, key, settings, bitMask, true );
    }

    private void addBitTo( Collection<ConfigProperty> properties, ConfigKey key, ConfigStructureSettings settings, int bitMask, boolean flipped ) {
        String bitKey = key.getKey() + '_' + Integer.toHexString( bitMask );
        String str = settings.getValue( key );
        long value = 0;
        try {
            value = str == null || str.trim().isEmpty() ? 0 : Long.parseLong( str.trim() );
        } catch( NumberFormatException e ) {
            // not a number: no bit set
        }
        boolean set = (value & bitMask) != 0;
        properties.add( new BooleanConfigProperty( properties.size() * 100, bitKey, "Boolean", translate( settings, bitKey ),
                                                   Boolean.toString( set != flipped ), null, (String)null ) );
    }

    /**
     * Adds a select box.
     * @param properties the properties to add to
     * @param key the key
     * @param settings the values of the dialog
     * @param options the entries
     */
    protected void addSelectTo( Set<ConfigProperty> properties, ConfigKey key, ConfigStructureSettings settings, List<LocalizedKey> options ) {
        addSelectTo( properties, key, "SimpleText", settings, options );
    }

    /**
     * Adds a select box.
     * @param properties the properties to add to
     * @param key the key
     * @param type the input type
     * @param settings the values of the dialog
     * @param options the entries
     */
    protected void addSelectTo( Set<ConfigProperty> properties, ConfigKey key, String type, ConfigStructureSettings settings, List<LocalizedKey> options ) {
        properties.add( new SelectConfigProperty( nextSortId( properties ), key.getKey(), type, translate( settings, key.getKey() ), settings.getValue( key ),
                                                  null, options ) );
    }

    /**
     * Adds a select box.
     * @param properties the properties to add to
     * @param key the key
     * @param value the value
     * @param type the input type
     * @param settings the values of the dialog
     * @param options the entries
     */
    protected void addSelectTo( Set<ConfigProperty> properties, String key, String value, String type, ConfigStructureSettings settings,
                                List<LocalizedKey> options ) {
        properties.add( new SelectConfigProperty( nextSortId( properties ), key, type, translate( settings, key ), value, null, options ) );
    }

    /**
     * Adds a table.
     * @param properties the properties to add to
     * @param key the key
     * @param type the input type
     * @param settings the values of the dialog
     * @param rows the rows
     * @param actions the actions
     * @param columns the columns
     */
    protected void addTableTo( Set<ConfigProperty> properties, String key, String type, ConfigStructureSettings settings, List<String[]> rows,
                               ConfigAction[] actions, ConfigProperty... columns ) {
        properties.add( new TableConfigProperty( nextSortId( properties ), key, type, translate( settings, key ), null, rows, columns, null, actions,
                                                 null ) );
    }

    /**
     * Adds a number with a choice of units.
     * @param properties the properties to add to
     * @param key the key
     * @param settings the values of the dialog
     * @param units the units
     */
    protected void addUnitTo( Set<ConfigProperty> properties, ConfigKey key, ConfigStructureSettings settings, List<UnitConfigProperty.Unit> units ) {
        properties.add( new UnitConfigProperty( nextSortId( properties ), key.getKey(), "FloatNumber", translate( settings, key.getKey() ), settings.getValue( key ),
                                                null, units, null ) );
    }

    /**
     * Adds a number with a choice of units.
     * @param properties the properties to add to
     * @param key the key
     * @param value the value
     * @param type the input type
     * @param settings the values of the dialog
     * @param units the units
     */
    protected void addUnitTo( Set<ConfigProperty> properties, String key, String value, String type, ConfigStructureSettings settings,
                              List<UnitConfigProperty.Unit> units ) {
        properties.add( new UnitConfigProperty( nextSortId( properties ), key, type, translate( settings, key ), value, null, units, null ) );
    }

    private static int nextSortId( Collection<ConfigProperty> properties ) {
        return properties.size() * 100;
    }
}
