// Stand-in for the platform's reporting engine, written from the program's calls; not the maker's code.
package com.inet.report;

/**
 * An element of a section of a report.
 */
public class Element implements ReferenceHolder {

    private Object parent;

    private Field field;

    /**
     * @return the section that holds the element
     */
    public Object getParent() {
        return parent;
    }

    /**
     * @return the field of the element, or null
     */
    public Field getField() {
        return field;
    }

    /**
     * @param field the field of the element
     */
    public void setField( Field field ) {
        this.field = field;
    }
}
