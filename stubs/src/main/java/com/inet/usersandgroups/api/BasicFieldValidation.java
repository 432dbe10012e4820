// Stand-in for the platform's field value checks, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api;

/**
 * The common checks of field values. Each throws a {@link FieldValidationException} if the check fails.
 */
public class BasicFieldValidation {

    private BasicFieldValidation() {
    }

    /**
     * @param value the value
     */
    public static void throwIfNull( Object value ) {
        if( value == null ) {
            throw new FieldValidationException( "The value must not be empty." );
        }
    }

    /**
     * @param value the value, null passes
     * @param maxLength the maximum count of characters
     */
    public static void throwIfLengthExceedsLimit( String value, int maxLength ) {
        if( value != null && value.length() > maxLength ) {
            throw new FieldValidationException( "The value must not be longer than " + maxLength + " characters." );
        }
    }

    /**
     * @param value the value
     */
    public static void throwIfNegative( long value ) {
        if( value < 0 ) {
            throw new FieldValidationException( "The value must not be negative: " + value );
        }
    }

    /**
     * @param value the value
     */
    public static void throwIfNegative( double value ) {
        if( value < 0 ) {
            throw new FieldValidationException( "The value must not be negative: " + value );
        }
    }

    /**
     * @param value the value
     */
    public static void throwIfZero( long value ) {
        if( value == 0 ) {
            throw new FieldValidationException( "The value must not be zero." );
        }
    }

    /**
     * @param value the value
     * @param limit the highest allowed value
     */
    public static void throwIfExceedsLimit( double value, double limit ) {
        if( value > limit ) {
            throw new FieldValidationException( "The value must not be greater than " + limit + ": " + value );
        }
    }

    /**
     * Throws if the looked up object does not exist.
     * @param found the object found for the value, or null
     * @param value the value
     * @param fieldLabel the label of the field for the message
     */
    public static void throwIfFieldValueDoesNotExist( Object found, Object value, String fieldLabel ) {
        if( found == null ) {
            throw new FieldValidationException( "The value \"" + value + "\" of the field \"" + fieldLabel + "\" does not exist." );
        }
    }
}
