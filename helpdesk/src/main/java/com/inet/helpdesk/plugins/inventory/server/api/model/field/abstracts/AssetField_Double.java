package com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts;

import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.helpdesk.plugins.inventory.server.internal.search.ValueAndDisplayValue;

import java.util.Comparator;

import javax.annotation.Nonnull;

/**
 * A double field.
 */
public class AssetField_Double extends AssetFieldWithConfigurableDefault<Double> {
    
    /**
     * Create a new field instance.
     * 
     * @param key the key of the field
     * @param defaultValue the default value if nothing is preset by lower level asset component
     * @param sortPrio the default prio (if new values are added to the global range, higher values will be more significant)
     */
    public AssetField_Double(String key, Double defaultValue, int sortPrio) {
        // The public constructor fixes the plain double display and an automatic field type. The
        // protected one lets subclasses such as the currency field choose both.
        this(key, defaultValue, sortPrio, FieldSettingsType.TYPE_DOUBLE, FieldTypeFactory.auto());
    }
    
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
     * @param displayType
     *            the type for the display
     * @param factory
     *            the factory to create the field type
     */
    protected AssetField_Double(String key, Double defaultValue, int sortPrio, FieldSettingsType displayType, FieldTypeFactory factory) {
        super(key, defaultValue, sortPrio, displayType, factory);
    }
    
    /**
     * Create a value from a string.
     * 
     * @param stringRepresentation the representation of the value.
     * @return a valid instance of the double
     */
    @Override
    public Double valueOf(String stringRepresentation) {
        // Null or "" gives null instead of an exception.
        if(stringRepresentation == null || stringRepresentation.isEmpty()) {
            return null;
        }
        // Double.valueOf parses independently of locale: "1.5" works, "1,5" or blank text throws
        // NumberFormatException, and "NaN" or "1e3" are accepted.
        return Double.valueOf(stringRepresentation);
    }
    

    @Override
    public @Nonnull Comparator<ValueAndDisplayValue<Double>> getComparator() {
        // Numeric rather than text order: 9 sorts before 10, NaN after every number, and -0.0
        // before 0.0.
        Comparator<Double> comp = (a,b) -> Double.compare(a, b);
        Comparator<Double> nullsFirst = Comparator.nullsFirst(comp);
        return (a,b) -> nullsFirst.compare(a.getValue(), b.getValue());
    }

}
