package com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts;

import com.inet.field.fieldtypes.FieldType;
import com.inet.field.fieldtypes.FieldTypeDate;
import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.helpdesk.plugins.inventory.server.internal.search.ValueAndDisplayValue;
import com.inet.search.command.SearchCondition;

import java.util.Comparator;

import javax.annotation.Nonnull;

/**
 * A timestamp-field.
 */
public class AssetField_DateTime extends AssetFieldWithConfigurableDefault<Long> {

    private boolean isDateWithTime;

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
     * @param isDateWithTime
     *            <code>true</code> if the value contains a time in addition to the date
     */
    public AssetField_DateTime(String key, Long defaultValue, int sortPrio, boolean isDateWithTime) {
        super(key, defaultValue, sortPrio, isDateWithTime ? FieldSettingsType.TYPE_DATE_TIME : FieldSettingsType.TYPE_DATE, FieldTypeFactory.custom());
        this.isDateWithTime = isDateWithTime;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public @Nonnull FieldType<Long> createFieldType() {
        // The label is supplied lazily. The date-only or date-time behaviour follows
        // isDateWithTime.
        return (FieldType)new FieldTypeDate(getKey(), this::getLabel, isDateWithTime);
    }

    /**
     * Create a date for a string(format). This will parse the value depending
     * on the type (date or date-time).
     * 
     * @param value
     *            the value to parse
     * @return the millis of the time or <code>null</code>
     */
    @Override
    public Long valueOf(String value) {
        // Parsing is left to FieldTypeDate, which reads the text as a date or a date-time
        // according to its flag.
        return ((FieldTypeDate)getFieldType()).valueOf(value);
    }
    
    @Override
    public SearchCondition createCondition(String stringRepresentation) {
        Long left = valueOf(stringRepresentation);
        // Empty or unparsable input falls back to the plain equals condition of the superclass.
        if(left == null) {
            return super.createCondition(stringRepresentation);
        }
        // end of the day: one day in milliseconds minus one
        Long right = left + 86400000L - 1;
        // An inclusive range of 24 hours from the parsed start, e.g. start 0 gives end 86399999.
        // It covers one calendar day only when the parsed value is at midnight.
        return new SearchCondition(getEntrySearchKey(), SearchCondition.SearchTermOperator.BETWEEN, new Object[] {left, right});
    }
    
    @Override
    public @Nonnull Comparator<ValueAndDisplayValue<Long>> getComparator() {
        // Compares raw milliseconds, so the order is chronological rather than by formatted text.
        // nullsFirst keeps Long.compare from unboxing a null.
        Comparator<Long> comp = (a,b) -> Long.compare(a, b);
        Comparator<Long> nullsFirst = Comparator.nullsFirst(comp);
        return (a,b) -> nullsFirst.compare(a.getValue(), b.getValue());
    }
}
