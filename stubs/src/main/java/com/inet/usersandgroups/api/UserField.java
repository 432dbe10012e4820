// Stand-in for the platform's user field, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api;

import java.util.function.BooleanSupplier;

import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.UsersAndGroups;

/**
 * A field of a user account.
 * @param <VALUE> the type of the value
 */
public class UserField<VALUE> extends Field<VALUE> {

    /**
     * Creates a field without default value.
     * @param key the key
     */
    public UserField( String key ) {
        this( key, null, null );
    }

    /**
     * Creates a field.
     * @param key the key
     * @param defaultValue the default value
     */
    public UserField( String key, VALUE defaultValue ) {
        this( key, defaultValue, null );
    }

    /**
     * Creates a field whose key is the key of a search tag.
     * @param searchTag the search tag
     * @param defaultValue the default value
     */
    public UserField( SearchTag searchTag, VALUE defaultValue ) {
        this( searchTag.getTag(), defaultValue, null );
        this.searchTag = searchTag;
    }

    private SearchTag searchTag;

    /** @return the name that the search tag given at creation shows, else the key */
    @Override
    public String getLabel() {
        return searchTag != null ? searchTag.getDisplayName() : super.getLabel();
    }

    /** @return the search tag given at creation, else the one of the field type */
    @Override
    public SearchTag getSearchTag() {
        return searchTag != null ? searchTag : super.getSearchTag();
    }

    /**
     * Creates a field without default value.
     * @param key the key
     * @param factory the field type description
     */
    public UserField( String key, FieldTypeFactory factory ) {
        this( key, null, factory );
    }

    /**
     * Creates a field.
     * @param key the key
     * @param defaultValue the default value
     * @param factory the field type description
     */
    public UserField( String key, VALUE defaultValue, FieldTypeFactory factory ) {
        super( key, defaultValue, factory );
    }

    /**
     * @return whether changes of the value are written to the log of value changes
     */
    public boolean isValueChangeLoggable() {
        return true;
    }

    /**
     * @return whether the field was defined in the field settings rather than by a plugin
     */
    public boolean isCustomField() {
        return false;
    }

    /**
     * Tells whether a field takes part in the text search: as long as the field is registered.
     * @param key the key of the field
     * @return the check
     */
    public static BooleanSupplier includeInTextSearchDependingOnFieldAvailability( String key ) {
        return () -> UsersAndGroups.getFieldByKey( key ) != null;
    }
}
