// Stand-in for the platform's reporting engine, written from the program's calls; not the maker's code.
package com.inet.report;

import java.util.ArrayList;
import java.util.List;

/**
 * A section of a report.
 */
public class Section {

    private final List<Element> elements = new ArrayList<>();

    /**
     * @param element an element of the section to remove
     */
    public void remove( Element element ) {
        elements.remove( element );
    }
}
