// Stand-in for the platform's field type of dates, written from the program's calls; not the maker's code.
package com.inet.field.fieldtypes;

import java.text.DateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Supplier;

import com.inet.search.SearchDataType;

/**
 * The type of fields with dates, with or without time. The values are milliseconds since 1970 (a Long).
 */
@SuppressWarnings( "rawtypes" )
public class FieldTypeDate extends FieldType {

    private final boolean withTime;

    /**
     * @param key the key of the field
     * @param label the label of the field
     * @param withTime whether the values have a time of day
     */
    public FieldTypeDate( String key, Supplier<String> label, boolean withTime ) {
        super( key, label );
        this.withTime = withTime;
    }

    /** @return whether the values have a time of day */
    public boolean isDateWithTime() {
        return withTime;
    }

    /** @return whether the values are shown in the time zone of the user; else in UTC */
    public boolean withTimezone() {
        return true;
    }

    @Override
    public Long valueOf( String str ) {
        return str == null || str.trim().isEmpty() ? null : Long.valueOf( str.trim() );
    }

    @Override
    public String getDisplayValue( Object value ) {
        if( value == null ) {
            return "";
        }
        long millis = value instanceof Date ? ((Date)value).getTime() : ((Number)value).longValue();
        DateFormat format = withTime ? DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.SHORT ) : DateFormat.getDateInstance( DateFormat.MEDIUM );
        if( !withTimezone() ) {
            format.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
        }
        return format.format( new Date( millis ) );
    }

    @Override
    protected SearchDataType getSearchDataType() {
        return SearchDataType.Date;
    }

    @Override
    @SuppressWarnings( "unchecked" )
    public Set<FieldOperator> getSupportedOperators() {
        return EnumSet.of( FieldOperator.EQUALS, FieldOperator.NOT_EQUALS, FieldOperator.GREATER, FieldOperator.GREATER_OR_EQUALS, FieldOperator.LESS,
                           FieldOperator.LESS_OR_EQUALS, FieldOperator.IS_EMPTY, FieldOperator.IS_NOT_EMPTY );
    }
}
