// Stand-in for the platform's reporting engine, written from the program's calls; not the maker's code.
package com.inet.report;

/**
 * A summary of a field.
 */
public class SummaryField extends Field {

    private Field field;

    /**
     * @param name the name
     * @param field the summarized field
     */
    public SummaryField( String name, Field field ) {
        super( name );
        this.field = field;
    }

    /**
     * @return the summarized field
     */
    public Field getField() {
        return field;
    }

    /**
     * @param field the summarized field
     */
    public void setField( FormulaField field ) {
        this.field = field;
    }

    @Override
    public String getPlaceholderName() {
        return "{#" + getName() + "}";
    }
}
