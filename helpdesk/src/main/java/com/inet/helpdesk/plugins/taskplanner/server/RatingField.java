package com.inet.helpdesk.plugins.taskplanner.server;

import com.inet.annotations.JsonData;
import com.inet.field.fieldtypes.FieldTypeRating;
import com.inet.taskplanner.server.api.field.Field;

/**
 * Our definition of a rating field
 */
@JsonData
public class RatingField extends Field
{

    /**
     * The type of this field
     */
    public static final String TYPE = "HELPDESK_RATING";

    /**
     * A single shared display type renders every valid rating from 0 to 10.
     */
    private static final FieldTypeRating DISPLAY_TYPE =
        new FieldTypeRating( "taskplanner.rating", () -> "Rating" );

    /**
     * Create a field
     * 
     * @param name The name of the field
     * @param label The name shown in the UI
     */
    public RatingField( String name, String label )
    {
        super( TYPE, name, label );
    }

    /**
     * Only these values are valid.
     * 
     * @param value The stored value to test
     * @return true if the value is a valid value
     */
    public static boolean isValidValue( String value )
    {
        // A missing or empty value counts as valid, meaning no rating has been set.
        if( value == null || value.isEmpty() )
        {
            return true;
        }
        try
        {
            int rating = Integer.parseInt( value );
            // The accepted range is 0 to 10 inclusive. "11" and "-1" fail here, and "4.5" fails in
            // the catch below.
            return rating >= 0 && rating <= 10;
        }
        catch( NumberFormatException exc )
        {
            return false;
        }
    }

    /**
     * @param value The stored value that should get a display value.
     * @param emptyDisplayValue The display value that should be automatically returned when no value is actually present.
     * @return The display version of the value, i.e. possibly localized.
     */
    public static String getDisplayValue( String value, String emptyDisplayValue )
    {
        if( value == null || value.isEmpty() )
        {
            return emptyDisplayValue;
        }
        try
        {
            int rating = Integer.parseInt( value );
            // Values that are out of range or not numeric are shown exactly as stored rather than
            // being rendered.
            if( rating < 0 || rating > 10 )
            {
                return value;
            }
            return DISPLAY_TYPE.getDisplayValue( rating );
        }
        catch( NumberFormatException exc )
        {
            return value;
        }
    }
}
