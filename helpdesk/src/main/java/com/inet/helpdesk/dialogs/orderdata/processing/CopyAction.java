package com.inet.helpdesk.dialogs.orderdata.processing;

import com.inet.helpdesk.components.DataObjectSelection;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Copy an Object, if the object is not null, the toString value of this object will be copied
 */
public class CopyAction extends AbstractAction
{

    private static final long serialVersionUID = 1L;
    private String contentString;
    private Component component;

    /**
     * @param value object with toString method
     * @param component source component to access clipboard
     */
    public CopyAction(Object value, Component component)
    {
        // A null value copies an empty string.
        if(value == null)
            contentString = "";
        else
            contentString = value.toString();
        this.component = component;
        // The action is disabled when the text is empty or only whitespace.
        setEnabled(contentString.trim().length() > 0);
    }

    /**
     * Copies the text captured at construction, not the object's current state.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        DataObjectSelection.setClipBoardText(contentString, component);
    }

}
