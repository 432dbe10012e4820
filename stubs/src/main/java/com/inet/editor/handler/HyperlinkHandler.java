// Stand-in for the platform's hyperlink handler of the editor, written from the program's calls; not the maker's code.
package com.inet.editor.handler;

import javax.swing.event.HyperlinkEvent;

/**
 * Gets the hyperlink events of an editor first; returning true means the event is handled.
 */
public interface HyperlinkHandler {

    /**
     * @param event a link was clicked
     * @return true if handled
     */
    boolean processActivated( HyperlinkEvent event );

    /**
     * @param event the mouse entered a link
     * @return true if handled
     */
    boolean processEntered( HyperlinkEvent event );

    /**
     * @param event the mouse left a link
     * @return true if handled
     */
    boolean processExited( HyperlinkEvent event );
}
