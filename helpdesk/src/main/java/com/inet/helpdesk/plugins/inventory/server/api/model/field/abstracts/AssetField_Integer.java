package com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts;

import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.helpdesk.plugins.inventory.server.internal.search.ValueAndDisplayValue;

import java.util.Comparator;

import javax.annotation.Nonnull;

/**
 * A integer value field
 */
public class AssetField_Integer extends AssetFieldWithConfigurableDefault<Integer> {

    /**
     * Create a new field instance.
     *
     * @param key
     *            the key of the field
     * @param defaultValue
     *            the default value if nothing is preset by lower level asset
     *            component
     * @param sortPrio
     *            the default prio (if new values are added to the global range,
     *            higher values will be more significant)
     */
    public AssetField_Integer(String key, Integer defaultValue, int sortPrio) {
        // There is no valueOf override, so parsing is left to the automatically chosen field type.
        super(key, defaultValue, sortPrio, FieldSettingsType.TYPE_NUMBER, FieldTypeFactory.auto());
    }
    
    @Override
    public @Nonnull Comparator<ValueAndDisplayValue<Integer>> getComparator() {
        // Numeric order with nulls first: 9 sorts before 10, where text order would put "10"
        // first. nullsFirst keeps Integer.compare from unboxing a null.
        Comparator<Integer> comp = (a,b) -> Integer.compare(a, b);
        Comparator<Integer> nullsFirst = Comparator.nullsFirst(comp);
        return (a,b) -> nullsFirst.compare(a.getValue(), b.getValue());
    }

}
