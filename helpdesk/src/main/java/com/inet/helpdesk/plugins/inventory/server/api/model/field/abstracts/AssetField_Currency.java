package com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts;

import com.inet.field.fieldtypes.FieldType;
import com.inet.field.fieldtypes.FieldTypeCurrency;
import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.fieldsettings.api.model.FieldSettingsType;

import javax.annotation.Nonnull;

/**
 * A currency field.
 *
 */
public class AssetField_Currency extends AssetField_Double
{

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
    public AssetField_Currency(String key, Double defaultValue, int sortPrio) {
        // A custom factory is paired with the createFieldType override below, which supplies a
        // currency field type instead of the plain double type.
        super(key, defaultValue, sortPrio, FieldSettingsType.TYPE_CURRENCY, FieldTypeFactory.custom());
        // The symbol is read once at construction, so a later change of currency does not update
        // this property.
        addAdditionalProperty("currencysymbol", FieldTypeCurrency.getCurrency().getSymbol());    
    }
    
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public @Nonnull FieldType<Double> createFieldType() {
        // The raw cast adapts FieldTypeCurrency to FieldType<Double>. The label is passed as a
        // method reference and resolved only when it is used.
        return (FieldType)new FieldTypeCurrency(getKey(), this::getLabel);
    }
    
}
