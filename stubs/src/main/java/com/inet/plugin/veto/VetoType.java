// Stand-in for the platform's type of a veto against the server start, written from the program's calls; not the maker's code.
package com.inet.plugin.veto;

/**
 * Type of a veto. Vetoes are processed in the ascending order of their types.
 */
public class VetoType implements Comparable<VetoType> {

    private final String name;

    private final int    order;

    /**
     * Creates a veto type.
     * @param name the name of the type
     * @param order the order; lower orders are processed first
     */
    public VetoType( String name, int order ) {
        this.name = name;
        this.order = order;
    }

    /**
     * @return the name of the type
     */
    public String getName() {
        return name;
    }

    @Override
    public int compareTo( VetoType other ) {
        return Integer.compare( order, other.order );
    }

    @Override
    public String toString() {
        return name + " (" + order + ")";
    }
}
