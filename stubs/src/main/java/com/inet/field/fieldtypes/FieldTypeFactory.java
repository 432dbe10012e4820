// Stand-in for the platform's factory settings of field types, written from the program's calls; not the maker's code.
package com.inet.field.fieldtypes;

import java.util.function.BooleanSupplier;

import com.inet.fieldsettings.api.model.GenericFieldSetting;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.SearchTokenizer;

/**
 * How a field gets its type and search tag: automatically from the type of its values, or from the
 * field itself ({@link #custom()}); with the settings of the search tag. The {@code with...} methods
 * change this factory and return it.
 */
public class FieldTypeFactory {

    private final boolean             custom;

    private final GenericFieldSetting setting;

    private boolean                   searchTag = true;

    private Integer                   searchPrio;

    private Boolean                   showInTextSearch;

    private boolean                   nullSupported = true;

    private SearchTokenizer           tokenizer;

    private BooleanSupplier           isInTextSearchEnabled;

    private FieldTypeFactory( boolean custom, GenericFieldSetting setting ) {
        this.custom = custom;
        this.setting = setting;
    }

    /** @return a factory that makes the type from the type of the field's values */
    public static FieldTypeFactory auto() {
        return new FieldTypeFactory( false, null );
    }

    /** @return a factory for a field that makes its type itself */
    public static FieldTypeFactory custom() {
        return new FieldTypeFactory( true, null );
    }

    /**
     * @param setting the setting of a custom field
     * @return a factory for a field that makes its type itself from the setting
     */
    public static FieldTypeFactory custom( GenericFieldSetting setting ) {
        return new FieldTypeFactory( true, setting );
    }

    /** @return the setting of a custom field, or null */
    public GenericFieldSetting getSetting() {
        return setting;
    }

    /** @return this, with no search tag */
    public FieldTypeFactory withoutSearchTag() {
        searchTag = false;
        return this;
    }

    /** @return whether the field has a search tag */
    public boolean hasSearchTag() {
        return searchTag;
    }

    /**
     * @param prio the weight of hits
     * @return this
     */
    public FieldTypeFactory withSearchPrio( int prio ) {
        searchPrio = Integer.valueOf( prio );
        return this;
    }

    /**
     * @param defaultPrio the weight if none is set
     * @return the weight of hits
     */
    public int getSearchPrio( int defaultPrio ) {
        return searchPrio == null ? defaultPrio : searchPrio.intValue();
    }

    /**
     * @param show whether the values are found by the text search
     * @return this
     */
    public FieldTypeFactory withShowInTextSearch( boolean show ) {
        showInTextSearch = Boolean.valueOf( show );
        return this;
    }

    /**
     * @param supported whether the values can be null
     * @return this
     */
    public FieldTypeFactory withNullSupported( boolean supported ) {
        nullSupported = supported;
        return this;
    }

    /**
     * @param tokenizer the tokenizer of the search tag
     * @return this
     */
    public FieldTypeFactory withTokenizer( SearchTokenizer tokenizer ) {
        this.tokenizer = tokenizer;
        return this;
    }

    /** @return the tokenizer of the search tag, or null for the default */
    public SearchTokenizer getTokenizer() {
        return tokenizer;
    }

    /**
     * @param strategy decides whether the values are found by the text search
     * @return this
     */
    public FieldTypeFactory withIsInTextSearchEnabled( BooleanSupplier strategy ) {
        isInTextSearchEnabled = strategy;
        return this;
    }

    /** @return whether a strategy decides about the text search */
    public boolean hasIsInTextSearchEnabledStrategy() {
        return isInTextSearchEnabled != null;
    }

    /** @return whether the values are found by the text search */
    public boolean isInTextSearchEnabled() {
        if( isInTextSearchEnabled != null ) {
            return isInTextSearchEnabled.getAsBoolean();
        }
        return showInTextSearch == null || showInTextSearch.booleanValue();
    }

    /**
     * Applies the settings of this factory to a tag.
     * @param tag a tag
     * @return the tag, or a copy with this factory's weight, tokenizer and text search
     */
    public SearchTag applyConfiguredChangesToSearchTag( SearchTag tag ) {
        if( tag == null || (searchPrio == null && tokenizer == null && showInTextSearch == null && isInTextSearchEnabled == null) ) {
            return tag;
        }
        SearchTag original = tag;
        return new SearchTag( tag.getTag(), tag.getDataType(), tag.isExact(), tokenizer != null ? tokenizer : tag.getTokenizer(),
                              getSearchPrio( tag.getPriority() ), tag::getDisplayName, tag.isSuggestedTag() ) {

            @Override
            public boolean isTextSearchEnabled() {
                return FieldTypeFactory.this.isInTextSearchEnabled() && original.isTextSearchEnabled();
            }

            @Override
            public java.util.Map<? extends Comparable<?>, String> getMapData() {
                return original.getMapData();
            }

            @Override
            public boolean showAlsoNonMapValues() {
                return original.showAlsoNonMapValues();
            }
        };
    }
}
