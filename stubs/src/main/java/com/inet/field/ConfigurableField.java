// Stand-in for the platform's configurable field definition, written from the program's calls; not the maker's code.
package com.inet.field;

import com.inet.classloader.translations.TranslationKey;

/**
 * The definition of a field that the field settings configure.
 */
public interface ConfigurableField {

    /** @return the key of the field */
    String getFieldKey();

    /** @return the label; the key unless the definition has another */
    default String getLabel() {
        return getFieldKey();
    }

    /** @return the description, null unless the definition has one */
    default String getDescription() {
        return null;
    }

    /** @return the key of the label's translations, can be null */
    default TranslationKey getLabelTranslationKey() {
        return null;
    }

    /** @return the position among the fields */
    default int getPriority() {
        return 0;
    }
}
