package com.inet.helpdesk.components.editablelist;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Renders the entries of a {@link JListMutable}; the entry that is edited shows no text below its editor.
 */
public class MutableListRenderer extends DefaultListCellRenderer {

    private static final long serialVersionUID = 1L;

    @Override
    public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected, boolean cellHasFocus ) {
        boolean edited = list instanceof JListMutable && ((JListMutable)list).getEditingIndex() == index;
        return super.getListCellRendererComponent( list, edited ? "" : value, index, isSelected, cellHasFocus );
    }
}
