package com.inet.helpdesk.config.autotext.data;

import com.inet.annotations.JsonData;

/**
 * One placeholder of auto texts: its key, written as "{key}" in a text, and its localized label.
 */
@JsonData
public class AutoTextPlaceholderEntry {

    private String key;

    private String value;

    /**
     * @param key the key of the placeholder
     * @param value the localized label
     */
    public AutoTextPlaceholderEntry( String key, String value ) {
        this.key = key;
        this.value = value;
    }

    /**
     * @return the key of the placeholder
     */
    public String getKey() {
        return key;
    }

    /**
     * @return the localized label
     */
    public String getValue() {
        return value;
    }
}
