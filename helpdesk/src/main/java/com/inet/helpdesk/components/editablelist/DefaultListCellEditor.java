/*
 * Edits DataObject list entries in a text field, showing a translated placeholder in angle
 * brackets when an entry has no name. getListCellEditorComponent stores the entry being edited,
 * and getCellEditorValue writes the trimmed text back into that same object, so editing must start
 * before the value is read.
 */
package com.inet.helpdesk.components.editablelist;

import com.inet.helpdesk.db.DataObject;

import inet.HelpDeskClient;

import java.awt.Component;
import java.awt.event.KeyEvent;

import javax.swing.DefaultCellEditor;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public class DefaultListCellEditor extends DefaultCellEditor {

    private static final long serialVersionUID = 1L;
    private DataObject ldao;
    private String     defaultString;

    public DefaultListCellEditor(JTextField textField)
    {
        super(textField);
        Border border = textField.getBorder();
        if(border instanceof CompoundBorder)
        {
            textField.setBorder(new CompoundBorder(((CompoundBorder)border).getOutsideBorder(), new EmptyBorder(1, 2, 1, 1)));
        }
        // Mapping Enter to an empty action name replaces the text field's default Enter binding.
        textField.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "");

        // hasText and getCellEditorValue compare against this with equals to tell an untouched
        // placeholder from typed text.
        defaultString = '<' + HelpDeskClient.getTranslation("Bezeichnung") + '>';
    }

    public Component getListCellEditorComponent(JList list, Object value, boolean isSelected, int index)
    {
        // Values that are not DataObjects get no editor component.
        if(!(value instanceof DataObject))
        {
            return null;
        }
        else
        {
            ldao = (DataObject)value;
            if(ldao.getDisplayString().length() == 0)
                delegate.setValue(defaultString);
            else
                delegate.setValue(ldao.getDisplayString());
            return editorComponent;
        }
    }

    /**
     * False for the untouched placeholder or for whitespace only, such as "  ".
     */
    public boolean hasText()
    {
        Object obj = delegate.getCellEditorValue();
        return !defaultString.equals(obj) && obj.toString().trim().length() > 0;
    }

    @Override
    public Object getCellEditorValue()
    {
        Object obj = delegate.getCellEditorValue();
        // An untouched placeholder maps back to the stored name, so the placeholder itself never
        // becomes the name.
        if(defaultString.equals(obj))
            obj = ldao.getDisplayString();
        // Blank text on an entry with a nonzero key leaves the object unchanged and refills the
        // field. Otherwise the trimmed text is stored, so " Mail " becomes "Mail", and blank text
        // on key 0 stores an empty name.
        if(obj.toString().trim().length() <= 0 && ldao.key != 0)
            if(ldao.getDisplayString().trim().length() == 0)
                delegate.setValue(defaultString);
            else
                delegate.setValue(ldao.getDisplayString());
        else
            ldao.setDisplayString(obj.toString().trim());
        return ldao;
    }
}
