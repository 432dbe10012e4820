/*
 * Prompt editor that lets the user choose a resource from the main tab panel's resource field. It
 * always reports a Double: the key of a chosen entry, a number parsed from typed text, or 0 when
 * neither yields a value.
 */
package com.inet.helpdesk.dialogs.reports.prompt;

import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.viewer.CustomPromptEditor;

import inet.HelpDeskClient;

import info.clearthought.layout.TableLayout;

import java.awt.Component;

import javax.swing.JPanel;

/** Prompt-Editor für die Auswahl einer Ressource.
 */
public class ResourceIdPromptEditor implements CustomPromptEditor {

    private JPanel editor;

    private DbFieldValues resource;

    public ResourceIdPromptEditor(HelpDeskClient instance) {
        // The arguments 1 and -1 are passed to the field as they stand, without further meaning
        // applied here.
        resource = instance.getMainTabPanel().getDataField(HelpDeskDialog.TBLAUF_RES, 1, -1, null);

        editor = new JPanel();
        double col[] = {TableLayout.FILL};
        double row[] = {TableLayout.PREFERRED};
        editor.setLayout(new TableLayout(col, row));

        editor.add(resource.getRightComponent(), "0,0");
    }

    @Override
    public Object getValue() {
        // The field may hold a list entry (a DataObject) or typed text (a String); each case is
        // converted differently below.
        Object selectedResource = resource.getValue();
        if (selectedResource instanceof DataObject) {
            DataObject dao = (DataObject) selectedResource;
            // A chosen entry returns its key value; for example, key 3 becomes 3.0.
            return new Double(dao.getKeyValue());
        } else if (selectedResource instanceof String && ((String) selectedResource).length() > 0) {
            // Freitext als Zahl interpretieren
            try {
                // Typed text such as "15" becomes 15.0; empty text skips parsing and yields 0.
                return Double.valueOf( (String) selectedResource);
            } catch (NumberFormatException exc) {
                // Non-numeric text such as "abc" prints the trace and falls through to return 0.
                exc.printStackTrace();
            }
        }
        // keine gültige Ressource gewählt
        return new Double(0);
    }

    @Override
    public void setValue(Object value) {
        // The value goes straight to the field, which decides how to display it.
        resource.setValue(value);
    }

    @Override
    public Component getComponent() {
        return editor;
    }
}
