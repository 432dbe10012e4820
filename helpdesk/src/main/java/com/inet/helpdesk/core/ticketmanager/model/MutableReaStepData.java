package com.inet.helpdesk.core.ticketmanager.model;

import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepField;
import com.inet.http.servlet.ClientLocale;
import com.inet.usersandgroups.api.FieldValidationException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Class meant to group, pass and copy typed request step data
 */
public class MutableReaStepData {

    /**
     * Keys are widened to ReaStepField<Object> so one map holds values of many types. The typed
     * put and get keep each value matching its field, and the unchecked casts rely on that.
     */
    private Map<ReaStepField<Object>, Object> map = new HashMap<>();

    /**
     * Puts value in for the given field, extension of field will be called to
     * make sure the value is valid.
     * 
     * @param field to put value in
     * @param value to put
     * @param <VALUE> type of field and value
     * @throws FieldValidationException when value is invalid for the field
     */
    public <VALUE> void put(ReaStepField<VALUE> field, VALUE value) {
        // If validation fails, nothing is stored. The exception is rethrown with the field label,
        // in the thread's client locale, as a prefix, e.g. "Subject: <message>", and keeps the
        // original as its cause.
        try {
            field.validate(value);
        } catch (FieldValidationException ex) {
            throw new FieldValidationException(
                    field.getLabel(ClientLocale.getThreadLocale()) + ": " + ex.getMessage(), ex);
        }
        map.put((ReaStepField<Object>)(ReaStepField<?>)field, value);
    }

    /**
     * Puts value in for the given field, replacing an invalid value with a valid or default value
     * 
     * @param field to put value in
     * @param value to put
     * @param <VALUE> type of field and value
     */
    public <VALUE> void putValidOrDefaultValue(ReaStepField<VALUE> field, VALUE value) {
        // This never throws for an invalid value; the field supplies the replacement that gets
        // stored.
        value = (VALUE) field.getValidOrDefaultValue(value, null);
        map.put((ReaStepField<Object>)(ReaStepField<?>)field, value);
    }

    /**
     * Puts all fields and values of the other data in this object, validating each value.
     * 
     * @param otherData the data to take the values from
     * @throws FieldValidationException when a value is invalid for its field
     */
    public void putAll(MutableReaStepData otherData) {
        // Every value is validated again through put. If one fails, fields copied before it stay,
        // and which ones those are follows hash order.
        otherData.getIncludedFields().forEach(field -> put(field, otherData.get(field)));
    }

    /**
     * Returns value of given field, null if none was put
     * 
     * @param field to return
     * @param <VALUE> type of field and value
     * @return value of given field
     */
    public <VALUE> VALUE get(ReaStepField<VALUE> field) {
        // This returns null both for an absent field and for a stored null; use containsField to
        // tell them apart.
        return (VALUE) map.get(field);
    }

    /**
     * Gets field value. Returns defaultValue if field not included.
     * 
     * @param field to get
     * @param <VALUE> type of field and value
     * @return value or default value (no null)
     */
    public <VALUE> VALUE getOrDefault(ReaStepField<VALUE> field) {
        // The default applies only to an absent field. A stored null is returned as null.
        return (VALUE) map.getOrDefault(field, field.getDefaultValue());
    }

    /**
     * Removes field from map
     * 
     * @param field to remove
     */
    public void remove(ReaStepField<?> field) {
        map.remove(field);
    }

    /**
     * @param field to check
     * @return true if field was included in this map
     */
    public boolean containsField(ReaStepField<?> field) {
        return map.containsKey(field);
    }

    /**
     * @return set of fields this data includes
     */
    public Set<ReaStepField<Object>> getIncludedFields() {
        // A copy is returned, so callers can add or remove fields while iterating, as putAll(this)
        // would.
        return new HashSet<>(map.keySet());
    }

    /**
     * @return true if data has no included fields
     */
    public boolean isEmpty() {
        return map.isEmpty();
    }

    /**
     * Returns a copy of the data with a copy of the fields included in the field. 
     * Use {@link ReaStepField#copyValue(Object)} to copy values 
     * 
     * @return copy of this data
     */
    public @Nonnull MutableReaStepData copy(){
        // Fields are shared and only values are copied, via copyValue, so how deep the copy goes
        // depends on each field.
        MutableReaStepData copy = new MutableReaStepData();
        for (Map.Entry<ReaStepField<Object>, Object> entry : map.entrySet()) {
            ReaStepField<Object> field = entry.getKey();
            copy.map.put(field, field.copyValue(entry.getValue()));
        }
        return copy;
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hash and equality follow the map contents, so they change on every put or remove. Do not
        // mutate an instance while it is a key in a hash collection.
        result = prime * result + ((map == null) ? 0 : map.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        MutableReaStepData other = (MutableReaStepData) obj;
        if (map == null) {
            if (other.map != null)
                return false;
        } else if (!map.equals(other.map))
            return false;
        return true;
    }

    /**
     * Variant of {@link #put(ReaStepField, Object)}: Returns new data object with
     * single field inserted in
     * 
     * @param field to put value for
     * @param value to put
     * @param <VALUE> type of field and value
     * @return new data object with single data entry
     * @throws FieldValidationException when value is invalid for the field
     */
    public static <VALUE> MutableReaStepData ofSingle(ReaStepField<VALUE> field, VALUE value) {
        MutableReaStepData data = new MutableReaStepData();
        data.put(field, value);
        return data;
    }
    
}
