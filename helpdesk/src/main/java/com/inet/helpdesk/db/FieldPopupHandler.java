/*
 * Adds a cut/copy/paste context menu to a form field's text component or combo box, plus an
 * edit-data entry when the field has editable content. The popup is built on the first popup
 * trigger and then reused. Before each showing, preparePopup enables the items from the current
 * text, selection and clipboard, and stores the clipboard text in buffertext, which paste then
 * inserts. A plain mouse release on a text component that is not the main field tells the field's
 * data provider that the field was entered.
 */
package com.inet.helpdesk.db;

import com.inet.helpdesk.components.DataObjectSelection;

import inet.HelpDeskClient;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;

/**
 * Mouse Listener um diverse textfelder
 */
public class FieldPopupHandler extends MouseAdapter
{
    private JMenuItem cutMenu,copyMenu,pasteMenu;
    private JComboBox combo;
    private JTextComponent textfield;
    private DbFieldValues theField; 
    private JPopupMenu popup;
    /**
     * Clipboard text read by preparePopup; paste inserts the value stored when this popup was last
     * prepared.
     */
    private String buffertext;
    /**
     * True for the field's main component; only releases on other components call handleEntering.
     */
    private boolean mainField; 
    
    public FieldPopupHandler(JComboBox combo, JTextComponent textfield, DbFieldValues theField, boolean mainField)
    {
        this.combo = combo;
        this.textfield = textfield;
        this.theField = theField;
        this.mainField = mainField;
    }
    
    
    @Override
	public void mouseReleased(MouseEvent e)
    {
        // Checked on both press and release because the platform decides which of the two is the
        // popup trigger.
        if (e.isPopupTrigger())
        {
            showPopup(e);
        }
        else if (e.getSource() instanceof JTextComponent && !mainField)
        {
            if (theField != null && theField.getDataProvider() != null)
            { // notify the data provider that a field beside the main field was entered
                theField.getDataProvider().handleEntering();
            }
        }
    }
    
    @Override
	public void mousePressed(MouseEvent e)
    {
        if (e.isPopupTrigger())
        {
            showPopup(e);
        }
    }
    
    private void showPopup(MouseEvent e)
    {
        if (popup == null)
        {
            popup = new JPopupMenu();
            popup.add(cutMenu = HelpDeskClient.getMenuItem("cut.gif","Cut",new AbstractAction()
            {
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(ActionEvent e)
                {
                    cut();
                }
            }));
            popup.add(copyMenu = HelpDeskClient.getMenuItem("copy_clipboard_16.gif","Copy",new AbstractAction()
            {
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(ActionEvent e)
                {
                    copy();
                }
            }));
            popup.add(pasteMenu = HelpDeskClient.getMenuItem("paste_content_16.gif","Paste",new AbstractAction()
            {
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(ActionEvent e)
                {
                    paste();
                }
            }));
            // Decided only when the popup is first built; because the popup is reused, a later
            // change in editable content neither adds nor removes this item.
            if (theField != null && theField.hasEditableContent())
            {
                popup.addSeparator();
                popup.add(HelpDeskClient.getMenuItem("DatenBearbeiten", 
                        new AbstractAction(){
					private static final long serialVersionUID = 1L;

					@Override
					public void actionPerformed(ActionEvent e) {
                        theField.editCommand();
                    }
                }));
            }
        }
        
        Component component = ((Component) e.getSource());
        // preparePopup returns true in every case, so the popup shows whenever the event source is
        // a component.
        if (preparePopup() && component != null)
        {
        	popup.show(component, e.getX(), e.getY());
        }
    }
    
    private void paste()
    {
        // Replaces the selection with buffertext and puts the caret after it: "abef" with the
        // caret at 2 and buffer "XY" becomes "abXYef" with the caret at 4.
        String start = textfield.getText().substring(0,textfield.getSelectionStart());
        String ende = textfield.getText().substring(textfield.getSelectionEnd());
        int cursorPos = start.length() + buffertext.length();

        textfield.setText(start + buffertext + ende);
        textfield.setSelectionStart(cursorPos);
        textfield.setSelectionEnd(cursorPos);
    }
    
    private void copy()
    {
        String selectedText;
        if (textfield != null)
        {
            int start = textfield.getSelectionStart(), end = textfield.getSelectionEnd();
            selectedText = textfield.getText();
            // Without a selection, the whole text is copied.
            if (start < end)
                selectedText = selectedText.substring(start, end);
        }
        else
        {
            // Copies the text of the combo's selected item when there is no text component.
            selectedText = combo.getSelectedItem().toString();
        }
        DataObjectSelection.setClipBoardText(selectedText, textfield != null ? textfield : combo);
    }
    
    private void cut()
    {
        // Removes the selection, puts it on the clipboard and collapses the caret to the selection
        // start: "abcdef" with selection 2 to 4 becomes "abef", with "cd" on the clipboard and the
        // caret at 2.
        int cursorPos = textfield.getSelectionStart();
        String start = textfield.getText().substring(0, cursorPos);
        String ende = textfield.getText().substring(textfield.getSelectionEnd());
        String mitte = textfield.getText().substring(cursorPos, textfield.getSelectionEnd());
        textfield.setText(start + ende);
        DataObjectSelection.setClipBoardText(mitte, textfield);
        textfield.setSelectionStart(cursorPos);
        textfield.setSelectionEnd(cursorPos);
    }

    private boolean preparePopup()
    {
        boolean paste = false, copy = false, cut = false;
        // only enable the actions if none of the blocking state flags (0xb) is set
        if (theField == null || 0 == (theField.getComponentState() & 0xb))
        {
            // The text component takes precedence when both are set; a combo box only ever allows
            // copy.
            if (textfield != null)
            {
                copy = textfield.getText().length() > 0;
                // Cut needs a non-empty selection and paste needs non-empty clipboard text, and
                // both require an enabled, editable component.
                if (textfield.isEnabled() && textfield.isEditable())
                {
                    if (textfield.getSelectionStart() < textfield.getSelectionEnd())
                        cut = true;
                    buffertext = DataObjectSelection.getClipBoardText(textfield);
                    if (buffertext.length() > 0)
                        paste = true;
                }
            }
            else if (combo != null)
            {
                copy = combo.getSelectedItem() != null;
            }
        }
        // All three items are set on every showing, so states left from a previous showing are
        // replaced.
        cutMenu.setEnabled(cut);
        copyMenu.setEnabled(copy);
        pasteMenu.setEnabled(paste);
        return true;
    }
}
