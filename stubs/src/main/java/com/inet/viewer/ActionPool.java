// Stand-in for the platform's report viewer, written from the program's calls; not the maker's code.
package com.inet.viewer;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * The actions of a report viewer, by number.
 */
public class ActionPool {

    private final Map<Integer, Action> actions = new HashMap<>();

    /**
     * @param id the number of an action
     * @return the action; the stand-in's actions do nothing
     */
    public Action getViewerAction( int id ) {
        return actions.computeIfAbsent( Integer.valueOf( id ), key -> new AbstractAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed( ActionEvent e ) {
                // no reporting engine
            }
        } );
    }
}
