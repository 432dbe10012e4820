/*
 * Defines the department user field, searched with priority 700: a null value is read as an empty
 * string, and validation rejects null or values over 100 characters.
 */
package com.inet.helpdesk.usersandgroups.user.fields;

import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * User field for the department of a user.
 */
public class FieldDepartment extends HDUserField<String> {

    /**
     * Field key of {@link #FieldDepartment()}.
     */
    public static final String KEY = "department";

    public FieldDepartment() {
        super(KEY, "", FieldTypeFactory.auto().withSearchPrio(700));
    }

    @Override
    public String getValidOrDefaultValue(String value, GUID entryID) {
        if (value == null) {
            return "";
        }
        return super.getValidOrDefaultValue(value, entryID);
    }

    @Override
    public void validate(String value) {
        // The inherited checks run first; the null and length limits are then added on top of
        // them.
        super.validate(value);
        BasicFieldValidation.throwIfNull(value);
        BasicFieldValidation.throwIfLengthExceedsLimit(value, 100);
    }

}
