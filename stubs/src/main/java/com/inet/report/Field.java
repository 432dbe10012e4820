// Stand-in for the platform's reporting engine, written from the program's calls; not the maker's code.
package com.inet.report;

/**
 * A field of a report.
 */
public abstract class Field implements ReferenceHolder {

    private String name;

    /**
     * @param name the name
     */
    protected Field( String name ) {
        this.name = name;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name
     */
    public void setName( String name ) {
        this.name = name;
    }

    /**
     * @return the name used in formulas
     */
    public abstract String getPlaceholderName();
}
