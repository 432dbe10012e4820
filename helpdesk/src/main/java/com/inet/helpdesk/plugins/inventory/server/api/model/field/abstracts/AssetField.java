package com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts;

import com.inet.field.Field;
import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.GuidTokenizer;
import com.inet.usersandgroups.api.FieldValidationException;

import java.util.Collections;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * A field of an asset. 
 *
 * @param <VALUE> the type of the field value
 */
public abstract class AssetField<VALUE> extends Field<VALUE>{
   
    
    /**
     * A separate searchtag used for entries of mapped string values.
     */
    private SearchTag entrySearchTag = null;
    
    private boolean defaultValueAppliesToNull;

    /**
     * Create an new Field instance for assets. 
     * 
     * @param key the key of the field
     * @param defaultValue the default value of the field
     * @param factory a factory for a field type
     */
    public AssetField(String key, VALUE defaultValue, FieldTypeFactory factory) {
        super(key, defaultValue, factory);
        
        // The explicit "= null" initializer on entrySearchTag runs after super(...) returns and
        // before this line. The search tag is read only afterwards. Only String and StringMap data
        // get a separate entry tag. For every other type, or when there is no search tag,
        // entrySearchTag stays null and the entry getters fall back to the field's own tag and
        // key.
        SearchTag searchTag = getSearchTag();
        SearchDataType searchDataType = searchTag != null ? searchTag.getDataType() : null;
        if(searchDataType != null) {
            switch (searchDataType) {
            case String:
            case StringMap:
                // The entry tag is named by the field key plus "_entry", so a key "os" gives
                // "os_entry". It is indexed as ID data, and its tokenizer turns a null value into
                // a single null token.
                entrySearchTag = new SearchTag(getKey() + "_entry", SearchDataType.ID, true, new Tokenizer(), 10) {
                    @Override
                    public boolean showAlsoNonMapValues() {
                        // searchDataType is a local captured by the anonymous class, so this
                        // answer is fixed when the field is constructed.
                        return searchDataType == SearchDataType.StringMap;
                    }  
                };
                break;
            }
        }
    }        

    
    /**
     * Get the value from a value in the index.
     * 
     * @param indexedValue the value that was stored in the index
     * @return the field value
     */
    @SuppressWarnings("unchecked")
    public @Nullable VALUE getValueFromIndexedValue(@Nullable Object indexedValue) {
        // The cast is unchecked because of erasure. A value of the wrong type is not caught here
        // and fails later, where the caller uses it.
        if(indexedValue == null) {
            return null;
        }
        return (VALUE)indexedValue;
    }
    
    /**
     * In searchresults for value maps two columns are shown - the value and its
     * corresponding title. This function allows to specify request the tag for the
     * value to identify it in the resultgrid. This allows to specify a search key
     * to filter the values.
     *  
     * @return A "special" tag for the entries for this field. 
     */
    public final @Nullable SearchTag getEntrySearchTag() {
        if(entrySearchTag != null) {
            return entrySearchTag;
        }
        // May still be null when the field has no search tag at all.
        return getSearchTag();
    }
    
    /**
     * Check if this field has a own search tag to the entries.
     * 
     * @return <code>true</code> is a search tag to entries exists.
     */
    public final boolean hasEntrySearchTag() {
        return entrySearchTag != null;
    }
    
    /**
     * Validate the real values, but not the 'default value'
     * 
     * @param value the value to check
     * @throws FieldValidationException thrown if the check failed.
     */
    public void validateRealValue(VALUE value) throws FieldValidationException {
        // The default checks real values exactly as validate does. Subclasses can override it to
        // check real values differently from defaults.
        validate(value);
    }
    
    
	/**
     * Create a text describing a change to a field. The returned value needs to
     * be the (i18n) translated value for this field.<br/>
     * 
     * Example: <code>return getLabel() + ": " + oldValue + "->" + newValue;</code>
     * 
     * @param oldValue the old value 
     * @param newValue the new value
     * @return the description or <code>null</code>, if there was no real change
     */
    public String createFieldChangeStepText(VALUE oldValue, VALUE newValue) {
        //per default we skip reporting inventory field changes in workflow-steps
        return null;
    }   
    
    /**
     * Get the key that should be used for entry searches.
     * 
     * @return the key
     */
    public final String getEntrySearchKey() {
        // Must stay consistent with getEntrySearchTag: either the "_entry" tag name or the plain
        // field key.
        if(entrySearchTag != null) {
            return entrySearchTag.getTag();
        }
        return getKey();
    }

    /**
     * @return <code>true</code>, if the default value should be applied if the value is null in the database 
     */
    public boolean isDefaultValueAppliesToNull() {
        return defaultValueAppliesToNull;
    }

    /**
     * Set if the default value should be applied if the value is null in the database
     * @param defaultValueAppliesToNull <code>true</code>, if the default value should be applied if the value is null in the database
     */
    public void setDefaultValueAppliesToNull(boolean defaultValueAppliesToNull) {
        this.defaultValueAppliesToNull = defaultValueAppliesToNull;
    }
    
    /**
     * Helper tokenizer for fields with possible null values: for search type 3
     * a null value yields a single null token.
     */
    private class Tokenizer extends GuidTokenizer {

        @Override
        public Set<String> tokens(Object value, int type) {
            // Collections.singleton accepts null, so the result is an immutable one-element set
            // holding null. Null values of other types go to GuidTokenizer.
            if(type == 3 && value == null) {
                return Collections.singleton(null);
            }
            return super.tokens(value, type);
        }
        
    }

    /* (non-Javadoc)
     * @see com.inet.field.Field#setDefaultValue(java.lang.Object)
     */
    @Override
    public void setDefaultValue(VALUE value) {
        // Null and "" skip validation, so either can be set as default even if validate would
        // reject it. The equals("") check only matches when VALUE is String.
        if(value != null && !value.equals("")) {
            validate(value);
        }
        super.setDefaultValue(value);
    }
    
}
