package com.inet.helpdesk.core.ticketmanager.model;

import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepAttribute;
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
public class MutableReaStepAttributes {

    /**
     * Keys are widened to ReaStepAttribute<Object> so one map holds values of many types. The typed
     * put and get keep each value matching its field, and the unchecked casts rely on that.
     */
    private Map<ReaStepAttribute<Object>, Object> map = new HashMap<>();

    /**
     * Puts value in for the given field, extension of field will be called to
     * make sure the value is valid.
     * 
     * @param field to put value in
     * @param value to put
     * @param <VALUE> type of field and value
     * @throws FieldValidationException when value is invalid for the field
     */
    public <VALUE> void put(ReaStepAttribute<VALUE> field, VALUE value) {
        // If validation fails, nothing is stored. The exception is rethrown with the field label,
        // in the thread's client locale, as a prefix, e.g. "Subject: <message>", and keeps the
        // original as its cause.
        try {
            field.validate(value);
        } catch (FieldValidationException ex) {
            throw new FieldValidationException(
                    field.getLabel(ClientLocale.getThreadLocale()) + ": " + ex.getMessage(), ex);
        }
        map.put((ReaStepAttribute<Object>)(ReaStepAttribute<?>)field, value);
    }

    /**
     * Puts value in for the given field, replacing an invalid value with a valid or default value
     * 
     * @param field to put value in
     * @param value to put
     * @param <VALUE> type of field and value
     */
    public <VALUE> void putValidOrDefaultValue(ReaStepAttribute<VALUE> field, VALUE value) {
        // This never throws for an invalid value; the field supplies the replacement that gets
        // stored.
        value = (VALUE) field.getValidOrDefaultValue(value, null);
        map.put((ReaStepAttribute<Object>)(ReaStepAttribute<?>)field, value);
    }

    /**
     * Returns value of given field, null if none was put
     * 
     * @param field to return
     * @param <VALUE> type of field and value
     * @return value of given field
     */
    public <VALUE> VALUE get(ReaStepAttribute<VALUE> field) {
        // This returns null both for an absent field and for a stored null; use containsAttribute to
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
    public <VALUE> VALUE getOrDefault(ReaStepAttribute<VALUE> field) {
        // The default applies only to an absent field. A stored null is returned as null.
        return (VALUE) map.getOrDefault(field, field.getDefaultValue());
    }

    /**
     * Removes field from map
     * 
     * @param field to remove
     */
    public void remove(ReaStepAttribute<?> field) {
        map.remove(field);
    }

    /**
     * @param field to check
     * @return true if field was included in this map
     */
    public boolean containsAttribute(ReaStepAttribute<?> field) {
        return map.containsKey(field);
    }

    /**
     * @return set of fields this data includes
     */
    public Set<ReaStepAttribute<Object>> getIncludedAttributes() {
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
     * Use {@link ReaStepAttribute#copyValue(Object)} to copy values 
     * 
     * @return copy of this data
     */
    public @Nonnull MutableReaStepAttributes copy(){
        // Fields are shared and only values are copied, via copyValue, so how deep the copy goes
        // depends on each field.
        MutableReaStepAttributes copy = new MutableReaStepAttributes();
        for (Map.Entry<ReaStepAttribute<Object>, Object> entry : map.entrySet()) {
            ReaStepAttribute<Object> field = entry.getKey();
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
        MutableReaStepAttributes other = (MutableReaStepAttributes) obj;
        if (map == null) {
            if (other.map != null)
                return false;
        } else if (!map.equals(other.map))
            return false;
        return true;
    }
    
}
