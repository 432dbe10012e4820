/*
 * Edits plain list values as strings, keeping the starting text when the input is left blank.
 */
package com.inet.helpdesk.components.editablelist;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.JTextField;

public class DefaultStringCellEditor extends DefaultListCellEditor {

    private static final long serialVersionUID = 1L;
    private String valueString;

    public DefaultStringCellEditor(JTextField textField)
    {
        super(textField);
    }

    @Override
    public Component getListCellEditorComponent(JList list, Object value, boolean isSelected, int index)
    {
        if(value != null)
        {
            // Kept so that blank input can fall back to it.
            valueString = value.toString();
            delegate.setValue(valueString);
            return editorComponent;
        }
        else
        {
            return null;
        }
    }

    @Override
    public Object getCellEditorValue()
    {
        Object obj = delegate.getCellEditorValue();
        // Only blank input falls back, so "   " returns the starting text. Any other input is
        // returned untrimmed, so "ab " stays "ab ".
        if(obj.toString().trim().length() == 0)
            obj = valueString;
        return obj;
    }
}
