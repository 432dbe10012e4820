// Stand-in for the platform's field type of times of day (HH:mm), written from the program's calls; not the maker's code.
package com.inet.field.fieldtypes;

import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.EnumSet;
import java.util.Set;
import java.util.function.Supplier;

import com.inet.search.SearchDataType;

/**
 * The type of fields with times of day (HH:mm).
 */
public class FieldTypeTime extends FieldType<String> {

    /**
     * @param key the key of the field
     * @param label the label of the field
     */
    public FieldTypeTime( String key, Supplier<String> label ) {
        super( key, label );
    }

    /**
     * @param millis a time in milliseconds since 1970
     * @return its time of day in the text form of this type (HH:mm, local time)
     */
    public static String fromMillisSince1970( Long millis ) {
        if( millis == null ) {
            return null;
        }
        LocalTime time = Instant.ofEpochMilli( millis.longValue() ).atZone( ZoneId.systemDefault() ).toLocalTime();
        return time.format( DateTimeFormatter.ofPattern( "HH:mm" ) );
    }

    /**
     * @param millis a time of day in milliseconds since midnight
     * @return its text form (HH:mm)
     */
    public static String fromDurationMs( long millis ) {
        long minutes = millis / 60000;
        return String.format( "%02d:%02d", (minutes / 60) % 24, minutes % 60 );
    }

    @Override
    protected SearchDataType getSearchDataType() {
        return SearchDataType.String;
    }

    @Override
    public Set<FieldOperator> getSupportedOperators() {
        return EnumSet.of( FieldOperator.EQUALS, FieldOperator.NOT_EQUALS, FieldOperator.GREATER, FieldOperator.GREATER_OR_EQUALS, FieldOperator.LESS,
                           FieldOperator.LESS_OR_EQUALS, FieldOperator.IS_EMPTY, FieldOperator.IS_NOT_EMPTY );
    }
}
