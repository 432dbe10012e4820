package com.inet.helpdesk.core.ticketfieldsettings;

import com.inet.field.fieldtypes.FieldType;
import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.fieldsettings.api.model.GenericFieldSetting;

import java.util.Objects;
import java.util.function.Supplier;

/**
 * Constants for reuse in generation and creation of ticket fields.
 */
public class TicketFieldSettings {

    // The other field is here only to make usages more transparent, and not rely on misleading default behavior of "".
    // their shall be no real instances of this type.
    public static final FieldSettingsType TYPE_OTHER = new FieldSettingsType("other", String.class, null) {

        // Every string input is rejected, since values of this type must never be created.
        @Override
        public void validateStringInput(String in) throws IllegalArgumentException {
            throw new UnsupportedOperationException(in);
        }

        @Override
        public String getLabel() {
            return TicketFieldSettingsManager.MSG.getMsg("field.type.other");
        }

        @Override
        public FieldType<?> toFieldType(GenericFieldSetting field, Supplier<String> type) {
            // This type cannot be turned into a concrete field type.
            throw new UnsupportedOperationException();
        }
    };

    /**
     * Select option defines, if this field values are only visible to supporters.
     */
    public static final String SELECT_OPT_ONLY_SUPPORTER = "selectOnlyForSupporter"; //OPT=Option

    /**
     * Select option defines, if this field values are visible to supporters and enduser.
     */
    public static final String SELECT_OPT_SUPPORTER_AND_ENDUSER = "selectForSupporterAndEnduser";

    /**
     * Check if the given <b>fieldKey</b> is one of the open fields {@code custom1..custom7}
     *
     * @param fieldKey to check
     * @return true if field is one of the open fields
     */
    public static boolean isOpenFieldKey(String fieldKey) {
        // Only an exact, case-sensitive match counts. Null, "Custom1" and "custom8" all return
        // false.
        return Objects.equals(fieldKey, "custom1")
            || Objects.equals(fieldKey, "custom2")
            || Objects.equals(fieldKey, "custom3")
            || Objects.equals(fieldKey, "custom4")
            || Objects.equals(fieldKey, "custom5")
            || Objects.equals(fieldKey, "custom6")
            || Objects.equals(fieldKey, "custom7");
    }

}
