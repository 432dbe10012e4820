// Stand-in for the platform's entry of a translation, written from the program's calls; not the maker's code.
package com.inet.translations.server.model;

/**
 * A text to translate: its key, the original text and the translation.
 */
public class TranslationsEntry {

    private final String key;

    private final String rootTranslation;

    private String       customTranslation;

    private final String description;

    /**
     * @param key the key of the text
     * @param rootTranslation the original text
     * @param customTranslation the translation, empty if there is none yet
     * @param description a note for the translator
     */
    public TranslationsEntry( String key, String rootTranslation, String customTranslation, String description ) {
        this.key = key;
        this.rootTranslation = rootTranslation;
        this.customTranslation = customTranslation;
        this.description = description;
    }

    /** @return the key of the text */
    public String getKey() {
        return key;
    }

    /** @return the original text */
    public String getRootTranslation() {
        return rootTranslation;
    }

    /** @return the translation, can be empty or null */
    public String getCustomTranslation() {
        return customTranslation;
    }

    /** @return the note for the translator */
    public String getDescription() {
        return description;
    }
}
