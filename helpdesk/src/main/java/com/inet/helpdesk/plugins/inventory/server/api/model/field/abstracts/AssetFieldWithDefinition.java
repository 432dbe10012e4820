package com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts;

import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetView;
import com.inet.helpdesk.plugins.inventory.server.internal.search.ValueAndDisplayValue;
import com.inet.http.servlet.ClientLocale;
import com.inet.search.command.SearchCondition;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An {@link AssetField} that contains additionally all definition information as specified in {@link AssetFieldDefinition}. 
 *
 * @param <VALUE> the type of the field value
 */
public abstract class AssetFieldWithDefinition<VALUE> extends AssetField<VALUE> implements AssetFieldDefinition {
    
    private int sortPrio;
    private FieldSettingsType displayType;
    private boolean mandatory;
    /**
     * Returned directly by getAdditionalProperties, so callers' changes affect this field.
     */
    private Map<String, String> properties = new HashMap<>();
    /**
     * Defaults to the wildcard, so a field is visible for every asset type until restricted.
     * singletonList is immutable: replace the list through the setter rather than modifying it.
     */
    private List<Integer> visibleIfTypeIs = Collections.singletonList(AssetFieldDefinition.VISIBLE_TYPE_ANY); 
    private FieldTypeFactory factory;

    /**
     * Create an new Field instance. 
     * 
     * @param fieldKey the key of the field
     * @param defaultvalue the default value that is used as end value, if no value is provided by any lower level
     * @param sortPrio the default sort prio
     * @param type the display type that should be used
     * @param factory a factory for a field type
     */
    public AssetFieldWithDefinition(String fieldKey, VALUE defaultvalue, int sortPrio, FieldSettingsType type, FieldTypeFactory factory) {
        // The search priority is the negated sort priority, e.g. sortPrio 100 gives search
        // priority -100.
        super(fieldKey, defaultvalue, factory.withSearchPrio(sortPrio * -1));
        this.sortPrio = sortPrio;
        this.displayType = type;
        this.factory = factory;
    }
    
    @Override
    public FieldSettingsType getDisplayType() {
        return displayType;
    }
    
    @Override
    public String getFieldKey() {
        // The key comes from the field type, not from a stored copy of the constructor argument.
        return getFieldType().getKey();
    }
    
    public void setSortPrio(int prio) {
        this.sortPrio = prio;
        // Uses the same negation as the constructor, e.g. prio 20 gives -20.
        factory.withSearchPrio(prio * -1);
    }
    
    @Override
    public int getPriority() {
        return sortPrio;
    }
    
    @Override
    public String getLabel() {
        // Uses the interface default, so the label is the one set in the field settings, else the
        // translated "device.field.<key>" message, unless a subclass overrides it.
        return AssetFieldDefinition.super.getLabel();
    }
    
    @Override
    public String getDisplayValue(AssetView device) {
        VALUE value = device.getValue(this);
        // An absent value gives a null display value, so getDisplayValue(VALUE) is never called
        // with null from here.
        if(value == null) {
            return null;
        }
        
        return getDisplayValue(value);
    }
    
    /**
     * Create a value of the field type out of the string representation.
     * 
     * @param stringRepresentation the representation of the field. This will most 
     * likely be the format used by the GUI
     * @return a valid value
     */
    @SuppressWarnings("unchecked")
    public VALUE valueOf(String stringRepresentation){
        // Unchecked cast: a field type that returns a different type fails only where the caller
        // uses the result.
        return (VALUE)getFieldType().valueOf(stringRepresentation);
    }
    
    /**
     * convert the value to a string representation. The format is by defined by the corresponding field type.
     * 
     * @param value the value
     * @return the string representation. Could be <code>null</code>.
     */
    public @Nullable String asString(VALUE value) {
        return getFieldType().asString(value);
    }
    
    @Override
    public FieldEditInformation<VALUE> getEditInformation() {
        return new FieldEditInformation<VALUE>(this);
    }
    
    @Override
    public String createFieldChangeStepText(VALUE oldValue, VALUE newValue) {
        // A null side is shown as empty text, e.g. "Cores:  -> 4". Unlike the base class this
        // never returns null, so a text is produced even when old and new values are equal.
        return getLabel() + ": " + (oldValue == null ? "" : getDisplayValue(oldValue)) + " -> " + (newValue == null ? "" : getDisplayValue(newValue));
    }
    
    
    /** 
     * @return <code>true</code>, if this field should always receive a value (from global config). 
     */
    public boolean isMandatory() {
        return mandatory;
    }
    
    /**
     * Set the mandatory flag for this field. Note that changing the mandatory state will not affect 
     * existing (template created) systems.
     * 
     * @param mandatory <code>true</code>, if this field should always receive a value (from global config)
     */
    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }
    
    
    @Override
    public List<Integer> getVisibleIfTypeIs() {
        return visibleIfTypeIs;
    }
    
    @Override
    public void setVisibleIfTypeIs(List<Integer> visibleIfTypeIs) {
        this.visibleIfTypeIs = visibleIfTypeIs;
    }
    
    @Override
    public @Nonnull Map<String, String> getAdditionalProperties() {
        return properties;
    }
    
    /**
     * Add a new additional property of this field.
     * These properties will be used in the UI to identify fields or to categorize and group field information. 
     * 
     * @param name the name of the property
     * @param value the value of the property.
     */
    public void addAdditionalProperty(@Nonnull String name, @Nonnull String value) {
        properties.put(name, value);
    }
    
    /**
     * This function returns the value of the VALUE to be shown. In case of 
     * radio or selectboxes or remote plugins this might not be the same value of 
     * the VALUE. 
     * 
     * The value should contain the translated synonym of the value. 
     * 
     * @param value the value to display
     * @return the value that should be show
     */
    public String getDisplayValue(VALUE value) {
        return getFieldType().getDisplayValue(value);
    }
    
    /**
     * Get a comparator that should be used to sort a list of these values.
     * 
     * @return the Comparator
     */
    public @Nonnull Comparator<ValueAndDisplayValue<VALUE>> getComparator() {
        // The collator is created from the locale of the thread calling getComparator, and is kept
        // for every later comparison.
        Collator comp = Collator.getInstance(ClientLocale.getThreadLocale());
        Comparator<String> nullsFirst = Comparator.nullsFirst(comp);
        return (a, b) -> 
        {
            // Sorts by display text first, with nulls first. Ties are broken by the string form of
            // the raw value, so entries with equal titles keep a stable order.
            int value = nullsFirst.compare(a.getDisplayValue(), b.getDisplayValue());
            if(value != 0) {
                return value;
            }
            return nullsFirst.compare(asString(a.getValue()), asString(b.getValue()));
        };
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only the field key is hashed, matching equals: two fields of the same class with the
        // same key are interchangeable in sets and maps.
        result = prime * result + ((getFieldKey() == null) ? 0 : getFieldKey().hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class comparison: a subclass instance never equals a parent-class instance with
        // the same key.
        if (getClass() != obj.getClass())
            return false;
        AssetFieldWithDefinition<?> other = (AssetFieldWithDefinition<?>)obj;
        if (getFieldKey() == null) {
            if (other.getFieldKey() != null)
                return false;
        } else if (!getFieldKey().equals(other.getFieldKey()))
            return false;
        return true;
    }

    /**
     * Create a condition for a search. The provided stringRepresentation will
     * be used to create the condition.
     * 
     * @param stringRepresentation the value to filter for. 
     * @return the condition
     */
    public SearchCondition createCondition(String stringRepresentation) {
        // Filters on the entry search key, which is the "_entry" tag for string-like fields, using
        // the parsed value.
        return new SearchCondition(getEntrySearchKey(), SearchCondition.SearchTermOperator.Equals, valueOf(stringRepresentation));
    }
    
}
