// Stand-in for the platform's task planner summary line, written from the program's calls; not the maker's code.
package com.inet.taskplanner.server.api.common;

/**
 * One line of the summary of a task part: a label and a value.
 */
public class SummaryEntry {

    private final String label;
    private final String value;

    /**
     * @param label the label, may be null or empty
     * @param value the value
     */
    public SummaryEntry( String label, String value ) {
        this.label = label;
        this.value = value;
    }

    /**
     * @return the label
     */
    public String getLabel() {
        return label;
    }

    /**
     * @return the value
     */
    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return label == null || label.isEmpty() ? String.valueOf( value ) : label + ": " + value;
    }
}
