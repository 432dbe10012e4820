package com.inet.helpdesk.usersandgroups.user.fields;

import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * Custom user field with a search priority and a maximum value length.
 */
public class FieldCustomUserField extends HDUserField<String> {

    /**
     * Field key of {@link #createFirst()}.
     */
    public static final String KEY_ONE = "custom1";

    /**
     * Field key of {@link #createSecond()}.
     */
    public static final String KEY_TWO = "custom2";

    /**
     * Field key of {@link #createThird()}.
     */
    public static final String KEY_THREE = "custom3";

    /**
     * Field key of {@link #createFourth()}.
     */
    public static final String KEY_FOUR = "custom4";

    /**
     * Field key of {@link #createFifth()}.
     */
    public static final String KEY_FIVE = "custom5";

    /**
     * Field key of {@link #createSixth()}.
     */
    public static final String KEY_SIX = "custom6";


    /**
     * Factory instance for first custom user field
     */
    public static FieldCustomUserField createFirst() {
        // Search priorities step down by 10, from 500 for the first field to 450 for the sixth.
        // Only the sixth field allows 1000 characters; the others allow 255.
        return new FieldCustomUserField(KEY_ONE, 500, 255);
    }

    /**
     * Factory instance for second custom user field
     */
    public static FieldCustomUserField createSecond() {
        return new FieldCustomUserField(KEY_TWO, 490, 255);
    }

    /**
     * Factory instance for third custom user field
     */
    public static FieldCustomUserField createThird() {
        return new FieldCustomUserField(KEY_THREE, 480, 255);
    }

    /**
     * Factory instance for fourth custom user field
     */
    public static FieldCustomUserField createFourth() {
        return new FieldCustomUserField(KEY_FOUR, 470, 255);
    }

    /**
     * Factory instance for fifth custom user field
     */
    public static FieldCustomUserField createFifth() {
        return new FieldCustomUserField(KEY_FIVE, 460, 255);
    }

    /**
     * Factory instance for sixth custom user field
     */
    public static FieldCustomUserField createSixth() {
        return new FieldCustomUserField(KEY_SIX, 450, 1000);
    }

    /**
     * This is the upper bound on value length that validate enforces.
     */
    private final int maxLength;

    private FieldCustomUserField(String key, int priority, int maxLength) {
        // The empty string is the default value.
        super(key, "", FieldTypeFactory.auto().withSearchPrio(priority));
        this.maxLength = maxLength;
    }

    @Override
    public String getValidOrDefaultValue(String value, GUID entryID) {
        // A null value is turned into the empty string here, so the superclass never receives null
        // from this path.
        if (value == null) {
            return "";
        }
        return super.getValidOrDefaultValue(value, entryID);
    }

    @Override
    public void validate(String value) {
        // The superclass checks run first. A null value then fails the null check before the
        // length limit is tested.
        super.validate(value);
        BasicFieldValidation.throwIfNull(value);
        BasicFieldValidation.throwIfLengthExceedsLimit(value, maxLength);
    }

}
