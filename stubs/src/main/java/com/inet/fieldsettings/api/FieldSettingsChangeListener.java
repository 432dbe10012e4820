// Stand-in for the platform's listener of field settings, written from the program's calls; not the maker's code.
package com.inet.fieldsettings.api;

/**
 * Listens for changes of field settings.
 */
public interface FieldSettingsChangeListener {

    /**
     * Called after a setting was added, changed or deleted.
     * @param fieldKey the key of the field
     * @param onlyPrioWasChanged whether only the position changed
     */
    void fieldSettingChanged( String fieldKey, boolean onlyPrioWasChanged );
}
