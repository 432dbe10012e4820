// Stand-in for the platform's list property of field settings, written from the program's calls; not the maker's code.
package com.inet.fieldsettings.structure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigRowAction;
import com.inet.config.structure.model.ItemListConfigProperty;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.SelectConfigProperty;
import com.inet.config.structure.provider.ConditionGenerator2;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.fieldsettings.api.AbstractFieldSettingsManager;
import com.inet.fieldsettings.api.FieldSettingsStructureInfo;
import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.fieldsettings.api.model.GenericFieldSetting;

/**
 * The list of the field settings of a manager in the configuration dialog: one row for each setting, with
 * the editor of a row ({@code <key>.new}, property group {@code field.new.group}).
 */
public class GenericFieldSettingsProperty extends ItemListConfigProperty {

    /** The property group of the row editor. */
    public static final String GROUP_NEW = "field.new.group";

    private final String renderer;

    /**
     * @param key the key of the property
     * @param settings the values of the dialog
     * @param manager the manager of the settings
     */
    public GenericFieldSettingsProperty( String key, ConfigStructureSettings settings, AbstractFieldSettingsManager<?, ?> manager ) {
        this( key, settings, manager, null );
    }

    /**
     * @param key the key of the property
     * @param settings the values of the dialog
     * @param manager the manager of the settings
     * @param renderer the name of the renderer of the rows in the web interface, null for the default
     */
    public GenericFieldSettingsProperty( String key, ConfigStructureSettings settings, AbstractFieldSettingsManager<?, ?> manager, String renderer ) {
        super( 0, key, manager.getFieldSettingsStructureInfo().getFieldKindLabel(), null, null );
        this.renderer = renderer;
        setValue( createListValue( settings, manager ) );
        setRowActions( createRowActions( settings, manager ) );
    }

    /**
     * @param settings the values of the dialog
     * @param manager the manager of the settings
     * @return the rows, one for each setting
     */
    protected List<Map<String, String>> createListValue( ConfigStructureSettings settings, AbstractFieldSettingsManager<?, ?> manager ) {
        List<Map<String, String>> rows = new ArrayList<>();
        for( GenericFieldSetting setting : manager.getSettings() ) {
            Map<String, String> row = createRowPropertiesFor( setting, manager );
            Map<String, String> labels = manager.getLabels( setting.getKey() );
            Locale locale = settings.getLocale();
            String label = labels.get( locale.getLanguage() );
            if( label == null ) {
                label = labels.get( "default" );
            }
            if( label == null && !setting.isCustom() ) {
                Object def = manager.getDefinitionForSetting( setting.getKey() );
                if( def instanceof com.inet.field.ConfigurableField ) {
                    label = ((com.inet.field.ConfigurableField)def).getLabel();
                }
            }
            row.putIfAbsent( "fieldLabel", label != null ? label : setting.getKey() );
            rows.add( row );
        }
        return rows;
    }

    /**
     * @param setting a setting
     * @param manager the manager of the settings
     * @return the values of its row
     */
    protected Map<String, String> createRowPropertiesFor( GenericFieldSetting setting, AbstractFieldSettingsManager<?, ?> manager ) {
        return setting.toMap( manager );
    }

    /**
     * @param settings the values of the dialog
     * @param manager the manager of the settings
     * @return the editor of a row: key, type, position and the default value of the chosen type
     */
    protected ConfigRowAction[] createRowActions( ConfigStructureSettings settings, AbstractFieldSettingsManager<?, ?> manager ) {
        FieldSettingsStructureInfo info = manager.getFieldSettingsStructureInfo();
        ConfigCategory category = new ConfigCategory( 0, getKey() + ".new", info.getFieldKindLabel(), info.getHelpKey() );
        ArrayList<ConfigPropertyGroup> groups = new ArrayList<>();
        groups.add( new ConfigPropertyGroup( 0, GROUP_NEW ) );
        List<ConfigProperty> properties = new ArrayList<>();
        ArrayList<ConfigConditionAction> conditions = new ArrayList<>();
        properties.add( new ConfigProperty( 10, "fieldsettingsKey", "SimpleText", info.translate( "fields.row.key" ), null, null, null ) );
        List<LocalizedKey> types = new ArrayList<>();
        for( FieldSettingsType type : manager.getSupportedTypesForCustomFields() ) {
            types.add( new LocalizedKey( type.toString(), type.getLabel() ) );
        }
        properties.add( new SelectConfigProperty( 20, "type", "SimpleText", info.translate( "fields.row.type" ), FieldSettingsType.TYPE_TEXT.toString(), null, types ) );
        properties.add( new ConfigProperty( 30, GenericFieldSetting.PROP_SORT_PRIO, "Number", info.translate( "fields.row.sortPrio" ), null, null, null ) );
        int sort = 40;
        for( FieldSettingsType type : manager.getSupportedTypesForCustomFields() ) {
            String defaultKey = type.getDefaultValuePropertyKey();
            if( defaultKey != null && properties.stream().noneMatch( p -> defaultKey.equals( p.getKey() ) ) ) {
                properties.add( new ConfigProperty( sort++, defaultKey, type == FieldSettingsType.TYPE_NUMBER ? "Number" : "SimpleText",
                                                    info.translate( "fields.row.defaultValue" ), null, null, null ) );
                ConfigCondition isType = ConditionGenerator2.prop( "type" ).equalTo( type );
                conditions.add( ConditionGenerator2.prop( defaultKey ).visibleIf( isType ) );
            }
        }
        HashMap<String, List<ConfigProperty>> byGroup = new HashMap<>();
        byGroup.put( GROUP_NEW, properties );
        return new ConfigRowAction[] { new ConfigRowAction( null, null, category, groups, byGroup, conditions ) };
    }
}
