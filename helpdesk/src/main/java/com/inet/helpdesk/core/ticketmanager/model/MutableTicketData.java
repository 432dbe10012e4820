package com.inet.helpdesk.core.ticketmanager.model;

import com.inet.cache.MemorySize;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.http.servlet.ClientLocale;
import com.inet.usersandgroups.api.FieldValidationException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Class meant to group, pass and copy evenly-typed ticket data
 */
public class MutableTicketData implements MemorySize{

    /**
     * Keys are widened to TicketField<Object> so one map holds values of many types. The typed
     * accessors keep each value matching its field, and the unchecked casts rely on that.
     */
    private Map<TicketField<Object>, Object> map = new HashMap<>();

    /**
     * Puts value in for the given field, extension of field will be called to
     * make sure the value is valid.
     * 
     * @param field to put value in
     * @param value to put
     * @param <VALUE> type of field and value
     * @throws FieldValidationException when value is invalid for the field
     */
    public <VALUE> void put(TicketField<VALUE> field, VALUE value) {
        try {
            field.validate(value);
        } catch (FieldValidationException ex) {
            // If validation fails, nothing is stored. The exception is rethrown with the field
            // label, in the thread's client locale, as a prefix, and keeps the original as its
            // cause.
            throw new FieldValidationException(field.getLabel(ClientLocale.getThreadLocale()) + ": " + ex.getMessage(), ex);
        }
        map.put((TicketField<Object>)(TicketField<?>)field, value);
    }
    
    /**
     * Puts value in for the given field, extension of field will be called to
     * make sure the value is valid.
     * 
     * @param field to put value in
     * @param value to put
     * @param <VALUE> type of field/value
     * @throws FieldValidationException when value is invalid for the field
     */
    public <VALUE> void put(String field, VALUE value) {
        // String variants resolve the key through Tickets.getFieldByKey on every call and then
        // behave like the typed overload.
        put(Tickets.getFieldByKey(field), value);
    }

    /**
     * Puts value in for the given field, the field's method getValidOrDefaultValue
     * will be called to set a valid value
     * 
     * @param field to put value in
     * @param value to put
     * @param <VALUE> type of field and value
     */
    public <VALUE> void putValidOrDefaultValue(TicketField<VALUE> field, VALUE value) {
        // This never throws for an invalid value; the field supplies the replacement that gets
        // stored.
        value = (VALUE) field.getValidOrDefaultValue(value, null);
        map.put((TicketField<Object>)(TicketField<?>)field, value);
    }
    
    /**
     * Puts value in for the given field, the field's method getValidOrDefaultValue
     * will be called to set a valid value
     * 
     * @param field to put value in
     * @param value to put
     * @param <VALUE> type of field/value
     */
    public <VALUE> void putValidOrDefaultValue(String field,  VALUE value) {
        TicketField<VALUE> fieldForKey = Tickets.getFieldByKey(field);
        putValidOrDefaultValue(fieldForKey, value);
    }

    /**
     * Returns value of given field, null if none was put
     * 
     * @param field to return
     * @param <VALUE> type of field and value
     * @return value of given field
     */
    public <VALUE> VALUE get(TicketField<VALUE> field) {
        return (VALUE)map.get(field);
    }
    
    /**
     * Returns value of given field, null if none was put
     * 
     * @param field to return
     * @return value of given field
     */
    public <VALUE> VALUE get(String field) {
        return get(Tickets.getFieldByKey(field));
    }

    /**
     * Gets field value. Returns defaultValue if field not included.
     * 
     * @param field to get
     * @param <VALUE> type of field and value
     * @return value or default value (no null)
     */
    public <VALUE> VALUE getOrDefault(TicketField<VALUE> field) {
        // The default applies only to an absent field. A stored null is returned as null.
        return (VALUE)map.getOrDefault(field, field.getDefaultValue());
    }

    /**
     * Removes field from map
     * 
     * @param field to remove
     */
    public void remove(TicketField<?> field) {
        map.remove(field);
    }

    /**
     * @param field to check
     * @return true if field was included in this map
     */
    public boolean containsKey(TicketField<?> field) {
        return map.containsKey(field);
    }
    
    /**
     * @param fieldName the name of the field to check
     * @return true if field was included in this map
     */
    public boolean containsKey(String fieldName) {
        return map.containsKey(Tickets.getFieldByKey(fieldName));
    }
    
    /**
     * Check if the value of a specific field is not null
     * 
     * @param field the field to check
     * @return true if field value is not null
     */
    public boolean hasValue(TicketField<?> field) {
        // This is false both for an absent field and for a stored null, whereas containsKey is
        // true for a stored null.
        return map.get(field) != null;
    }

    /**
     * @return set of fields this data includes
     */
    public Set<TicketField<Object>> getIncludedFields() {
        // A copy is returned, so callers can modify this data while iterating the result.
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
     * Use {@link TicketField#copyValue(Object)} to copy values 
     * 
     * @return copy of this data
     */
    public MutableTicketData copy(){
        MutableTicketData copy = new MutableTicketData();
        for (Map.Entry<TicketField<Object>, Object> entry : map.entrySet()) {
            TicketField<Object> field = entry.getKey();
            // Fields are shared and only values are copied, via copyValue, so how deep the copy
            // goes depends on each field.
            copy.map.put(field, field.copyValue(entry.getValue()));
        }
        return copy;
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hash and equality follow the map contents, so they change on every put or remove.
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
        MutableTicketData other = (MutableTicketData) obj;
        if (map == null) {
            if (other.map != null)
                return false;
        } else if (!map.equals(other.map))
            return false;
        return true;
    }
    
    @Override
    public String toString() {
    	StringBuilder sb = new StringBuilder();
    	sb.append("TicketData:[");
    	// Entries print in hash-map order, so equal data may print in a different order than it
    	// was filled.
    	sb.append(map.toString()).append("]");
    	return sb.toString();
    }

	/**
	 * Helper method to put all data values of the second mutable ticket in this
	 * object.<br>
	 * This method does not copy the fields or values.
	 * 
	 * @param ticketData all mutable values are added from this data.
	 */
    public void putAll(MutableTicketData ticketData) {
        // Unlike put, and unlike MutableReaStepData.putAll, nothing is validated here. Fields and
        // values are shared, and entries for the same field are overwritten.
        map.putAll(ticketData.map);
    }

    @Override
    public long getSizeInMemory() {
        // The fixed 16 bytes estimate this object's own overhead on top of the map's size.
        return 16L + MemorySize.getSizeOfMap(map);
    }

    /**
     * Validates the current value of every included field.
     */
    public void validateAllForValidValue() {
        // This calls validateIsValidValue, a separate check from the validate used by put, so it
        // also covers values added by putAll or putValidOrDefaultValue. Iteration is in hash
        // order, and the first failure stops the remaining checks.
        for(TicketField<Object> f : getIncludedFields()) {
            Object object = map.get(f);
            f.validateIsValidValue(object);
        }
    }

    /**
     * Variant of {@link #put(TicketField, Object)}: Returns new data object with single field inserted in
     * 
     * @param field to put value for
     * @param value to put
     * @param <VALUE> type of field/value
     * @return new data object with single data entry
     * @throws FieldValidationException when value is invalid for the field
     */
    public static <VALUE> MutableTicketData ofSingle(TicketField<VALUE> field, VALUE value) {
        MutableTicketData data = new MutableTicketData();
        // A value that fails validation throws here, and no object is returned.
        data.put(field, value);
        return data;
    }
    
}
