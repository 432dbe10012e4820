// Stand-in for the platform's configuration of field settings, written from the program's calls; not the maker's code.
package com.inet.fieldsettings.structure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.fieldsettings.api.AbstractFieldSettingsManager;
import com.inet.fieldsettings.api.model.GenericFieldSetting;
import com.inet.lib.util.IOFunctions;

/**
 * The configuration of the field settings of a manager: saves the list property (a JSON list of rows) into
 * the manager and validates the row editor.
 */
public abstract class GenericFieldConfigStructureProvider extends AbstractStructureProvider {

    private final Supplier<? extends AbstractFieldSettingsManager<?, ?>> manager;

    private final String                                                 propertyKey;

    /**
     * @param manager gives the manager of the settings
     * @param propertyKey the key of the list property
     */
    protected GenericFieldConfigStructureProvider( Supplier<? extends AbstractFieldSettingsManager<?, ?>> manager, String propertyKey ) {
        this.manager = manager;
        this.propertyKey = propertyKey;
    }

    /** @return the manager of the settings */
    protected AbstractFieldSettingsManager<?, ?> getManager() {
        return manager.get();
    }

    /**
     * Saves the rows of the list property: changed rows update their setting, new rows make custom fields
     * and custom fields without a row are deleted.
     */
    @Override
    @SuppressWarnings( "unchecked" )
    public ConfigStructure.SaveState save( String key, String value, ConfigStructureSettings settings ) {
        if( !propertyKey.equals( key ) ) {
            return super.save( key, value, settings );
        }
        AbstractFieldSettingsManager<?, ?> mgr = getManager();
        List<Object> rows = value == null ? new ArrayList<>() : IOFunctions.fromJsonNullable( value, List.class );
        Set<String> keys = new HashSet<>();
        for( Object row : rows ) {
            if( !(row instanceof Map) ) {
                continue;
            }
            Map<String, String> props = new HashMap<>();
            ((Map<Object, Object>)row).forEach( ( k, v ) -> props.put( String.valueOf( k ), v == null ? null : String.valueOf( v ) ) );
            String fieldKey = props.get( "fieldsettingsKey" );
            if( fieldKey == null ) {
                continue;
            }
            keys.add( fieldKey );
            props.remove( "fieldLabel" );
            GenericFieldSetting existing = mgr.getSetting( fieldKey );
            if( existing == null ) {
                mgr.addNewCustomField( fieldKey, props );
            } else if( !Objects.equals( existing.toMap( mgr ), props ) ) {
                mgr.updateSetting( fieldKey, props );
            }
        }
        for( GenericFieldSetting setting : mgr.getSettings() ) {
            if( setting.isCustom() && !keys.contains( setting.getKey() ) ) {
                mgr.deleteCustomSetting( setting.getKey() );
            }
        }
        return ConfigStructure.SaveState.SAVE;
    }

    /**
     * Validates the row editor ({@code <property key>.new}) with the manager.
     */
    @Override
    public void validate( String categoryKey, ArrayList<ConfigValidationMsg> messages, ArrayList<ConfigConditionAction> conditions,
                          ConfigStructureSettings settings ) {
        if( !(propertyKey + ".new").equals( categoryKey ) ) {
            return;
        }
        Map<String, String> props = new HashMap<>();
        settings.getValues().forEach( ( k, v ) -> props.put( String.valueOf( k ), v == null ? null : String.valueOf( v ) ) );
        String fieldKey = props.get( "fieldsettingsKey" );
        AbstractFieldSettingsManager<?, ?> mgr = getManager();
        messages.addAll( mgr.validate( fieldKey, props, fieldKey == null || mgr.getSetting( fieldKey ) == null ) );
    }
}
