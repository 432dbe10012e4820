// Stand-in for the platform's texts and icons of a field settings dialog, written from the program's calls; not the maker's code.
package com.inet.fieldsettings.api;

import com.inet.classloader.I18nMessages;

/**
 * What the configuration dialog of a kind of fields shows: icons, help and texts.
 */
public abstract class FieldSettingsStructureInfo {

    private final I18nMessages translations;

    /**
     * @param translations the texts of the dialog
     */
    protected FieldSettingsStructureInfo( I18nMessages translations ) {
        this.translations = translations;
    }

    /** @return the icon key of registered fields */
    public abstract String getIconKeyRegisteredField();

    /** @return the icon key of custom fields */
    public abstract String getIconKeyCustomField();

    /** @return the key of the help page */
    public abstract String getHelpKey();

    /** @return the name of one field of this kind */
    public abstract String getFieldKindLabel();

    /**
     * @param key the key of a text
     * @param args the arguments
     * @return the text
     */
    public String translate( String key, Object... args ) {
        return translations.getMsg( key, args );
    }
}
