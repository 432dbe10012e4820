// Stand-in for the platform's source of select values of custom fields, written from the program's calls; not the maker's code.
package com.inet.fieldsettings.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.inet.field.SelectOption;
import com.inet.plugin.ServerPluginManager;

/**
 * Loads the options of a select field from elsewhere, e.g. a database query. Plugins register it at the
 * plugin manager.
 */
public interface FieldSettingsSelectValueProvider {

    /**
     * @param fieldKey the key of the field
     * @param specificProperties the properties of the field's setting
     * @return the options, empty if this provider has none for the field
     */
    List<SelectOption> loadSelectValues( String fieldKey, Map<String, String> specificProperties );

    /**
     * Asks all registered providers.
     * @param fieldKey the key of the field
     * @param specificProperties the properties of the field's setting
     * @return the options of all providers
     */
    static List<SelectOption> getSelectValues( String fieldKey, Map<String, String> specificProperties ) {
        List<SelectOption> result = new ArrayList<>();
        for( FieldSettingsSelectValueProvider provider : ServerPluginManager.getInstance().get( FieldSettingsSelectValueProvider.class ) ) {
            List<SelectOption> values = provider.loadSelectValues( fieldKey, specificProperties );
            if( values != null ) {
                result.addAll( values );
            }
        }
        return result;
    }
}
