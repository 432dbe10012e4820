// Stand-in for the platform's reporting engine, written from the program's calls; not the maker's code.
package com.inet.report;

/**
 * A groupGroup of a report by a field.
 */
public class Group implements ReferenceHolder {

    private Field field;

    /**
     * @return the field
     */
    public Field getField() {
        return field;
    }

    /**
     * @param field the field
     */
    public void setField( FormulaField field ) {
        this.field = field;
    }
}
