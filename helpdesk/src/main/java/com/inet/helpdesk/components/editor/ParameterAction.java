package com.inet.helpdesk.components.editor;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Action that passes a parameter to the editor.
 */
public class ParameterAction extends AbstractAction {

    /**
     * The display value and tag are fixed at construction.
     */
    SimpleEditor  edi;
    String dispalay,tag;

    /**
     * @param toDisplay This appears in the insert-Parameter Menu
     * @param Tag the tag passed to the editor together with the display value
     * @param edi the editor that receives the parameter
     */
    public ParameterAction( String toDisplay, String Tag, SimpleEditor edi) {
        this.edi=edi;
        this.dispalay=toDisplay;
        this.tag=Tag;
    }

    /**
     * Just to display properly.
     */
    public String toString() {
        // Menus and lists that render this action show the display value.
        return dispalay;
    }

    /**
     * The actual action for pressing the insert-Tag-Button .
     */
    public void actionPerformed(ActionEvent e) {
        // Passes both values to the editor unchanged.
        edi.insertParameter(dispalay,tag);
    }

}
