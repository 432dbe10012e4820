// Stand-in for the platform's setup step priority, written from the program's calls; not the maker's code.
package com.inet.setupwizard.api;

/**
 * The place of a step in the order of the setup: lower values run first.
 */
public class SetupStepPriority implements Comparable<SetupStepPriority> {

    private final int value;

    /**
     * Creates a priority.
     * @param value the value; lower runs first
     */
    public SetupStepPriority( int value ) {
        this.value = value;
    }

    /**
     * @return the value
     */
    public int getValue() {
        return value;
    }

    @Override
    public int compareTo( SetupStepPriority o ) {
        return Integer.compare( value, o.value );
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof SetupStepPriority && ((SetupStepPriority)obj).value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf( value );
    }
}
