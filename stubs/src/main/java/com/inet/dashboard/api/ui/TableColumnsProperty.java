// Stand-in for the platform's dashboard table columns setting, written from the program's calls; not the maker's code.
package com.inet.dashboard.api.ui;

import java.util.List;
import java.util.Map;

import com.inet.lib.ui.UIProperty;

/**
 * A setting of a widget: the columns of a table, chosen from the given fields, with presets, sorting and a limit.
 */
public class TableColumnsProperty extends UIProperty {

    private final String placeholder;
    private final List<Map<String, Object>> fields;
    private final int minColumns;
    private final int maxColumns;
    private final boolean allowDuplicates;
    private final String typeKey;
    private final String customPreset;
    private final Map<String, Map<String, Object>> presets;
    private final String[] settingKeys;

    /**
     * @param key the key of the setting
     * @param label the label
     * @param placeholder the text shown without value, may be null
     * @param fields the fields to choose from
     * @param minColumns the fewest columns
     * @param maxColumns the most columns
     * @param allowDuplicates whether a field may be chosen twice
     * @param typeKey the key of the type of a field
     * @param customPreset the name of the preset for own choices
     * @param presets the presets, by name
     * @param settingKeys the keys of the settings that a preset sets
     */
    public TableColumnsProperty( String key, String label, String placeholder, List<Map<String, Object>> fields, int minColumns, int maxColumns,
                                 boolean allowDuplicates, String typeKey, String customPreset, Map<String, Map<String, Object>> presets,
                                 String... settingKeys ) {
        super( "tablecolumns", key, label );
        this.placeholder = placeholder;
        this.fields = fields;
        this.minColumns = minColumns;
        this.maxColumns = maxColumns;
        this.allowDuplicates = allowDuplicates;
        this.typeKey = typeKey;
        this.customPreset = customPreset;
        this.presets = presets;
        this.settingKeys = settingKeys;
    }

    /**
     * @return the fields to choose from
     */
    public List<Map<String, Object>> getFields() {
        return fields;
    }
}
