// Stand-in for the platform's task planner data entry, written from the program's calls; not the maker's code.
package com.inet.taskplanner.server.api;

import java.net.URL;

/**
 * An entry of a value list in the task planner: a value, a display text, an icon and an indent level.
 */
public class DataEntry {

    private final String value;
    private final String label;
    private final Object icon;
    private final int level;

    /**
     * @param value the value
     * @param label the display text
     * @param icon the icon (URL or name), may be null
     * @param level the indent level
     */
    public DataEntry( String value, String label, Object icon, int level ) {
        this.value = value;
        this.label = label;
        this.icon = icon;
        this.level = level;
    }

    /**
     * @return the value
     */
    public String getValue() {
        return value;
    }

    /**
     * @return the display text
     */
    public String getLabel() {
        return label;
    }
}
