// Stand-in for the platform's task planner date field, written from the program's calls; not the maker's code.
package com.inet.taskplanner.server.api.field;

/**
 * A field for a date.
 */
public class DateField extends Field {

    private FieldType dateType = FieldType.DATE;

    /**
     * @param key the key
     * @param label the label
     */
    public DateField( String key, String label ) {
        super( "DATE", key, label );
    }

    /**
     * @param dateType the kind of date
     */
    public void setType( FieldType dateType ) {
        this.dateType = dateType;
    }
}
