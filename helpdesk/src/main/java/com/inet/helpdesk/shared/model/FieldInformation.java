package com.inet.helpdesk.shared.model;

import java.io.Serializable;
import java.util.HashMap;

import com.inet.annotations.JsonData;

/**
 * The display names and the maximum lengths of the fields, in one language.
 */
@JsonData
public class FieldInformation implements Serializable {

    private static final long        serialVersionUID = 1L;

    private String                   language;

    private HashMap<String, String>  displayNames     = new HashMap<>();

    private HashMap<String, Integer> maxLengths       = new HashMap<>();

    /**
     * @param language the language of the display names
     */
    public FieldInformation( String language ) {
        this.language = language;
    }

    /**
     * Only for deserialization.
     */
    FieldInformation() {
    }

    /**
     * @return the language of the display names
     */
    public String getLanguage() {
        return language;
    }

    /**
     * @param field the name of a field
     * @param displayName its display name
     */
    public void addFieldDisplayName( String field, String displayName ) {
        displayNames.put( field, displayName );
    }

    /**
     * @param field the name of a field
     * @param maxLength the maximum length of its values
     */
    public void addFieldMaxLength( String field, int maxLength ) {
        maxLengths.put( field, maxLength );
    }

    /**
     * @param field the name of a field
     * @return its display name, or null
     */
    public String getFieldDisplayName( String field ) {
        return displayNames.get( field );
    }

    /**
     * @return the display names by the names of the fields
     */
    public HashMap<String, String> getDisplayNames() {
        return displayNames;
    }
}
