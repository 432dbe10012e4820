// Stand-in for the platform's report viewer, written from the program's calls; not the maker's code.
package com.inet.viewer;

import java.awt.Component;

/**
 * An editor of a report's prompt value that the program supplies.
 */
public interface CustomPromptEditor {

    /**
     * @return the value entered
     */
    Object getValue();

    /**
     * @param value the value to show
     */
    void setValue( Object value );

    /**
     * @return the component that edits the value
     */
    Component getComponent();
}
