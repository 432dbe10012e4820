/*
 * Prompt editor for a location or customer. It starts with the instance's GebID and, depending on
 * the user, either shows it read-only or offers the data field for selection. The constructor flag
 * chooses whether getValue returns the entry's name or its key as a Double. Values set by the
 * viewer are ignored.
 */
package com.inet.helpdesk.dialogs.reports.prompt;

import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.viewer.CustomPromptEditor;

import inet.HelpDeskClient;

import info.clearthought.layout.TableLayout;

import java.awt.Component;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class OrtKundePromptEditor implements CustomPromptEditor {

    private JPanel editor;

    private JComponent displayComponent;

    private DataObject ortKunde;

    private boolean isStringValue;

    public OrtKundePromptEditor(HelpDeskClient instance, boolean isStringValue) {
        DbFieldValues ortKundeAuswahl;
        // The field is preset to the instance's GebID, and that entry becomes the default returned
        // when no other selection is read.
        ortKundeAuswahl = instance.getMainTabPanel().getDataField(HelpDeskDialog.TBLUSER_GEB, 8, 8, null);
        ortKundeAuswahl.setValue(new Integer(instance.getInstanceProperty("GebID")));
        this.ortKunde = (DataObject) ortKundeAuswahl.getValue();

        this.isStringValue = isStringValue;

        // The entry is shown read-only unless isUserOfTyp(12) is true and the filter is not 1.
        // Only in that case is the selectable field shown.
        if (!instance.isUserOfTyp(12) || instance.getFilter() == 1) {
            // nur Anzeige des Standardwerts, keine Auswahl möglich
            displayComponent = new JTextField(this.ortKunde.toString());
            // The disabled text field only displays the preset entry; getValue never reads from
            // it.
            displayComponent.setEnabled(false);

        } else {
            // Auswahl beliebig
            displayComponent = ortKundeAuswahl.getRightComponent();
        }

        editor = new JPanel();
        double col[] = {TableLayout.FILL};
        double row[] = {TableLayout.PREFERRED};
        editor.setLayout(new TableLayout(col, row));

        editor.add(displayComponent, "0,0");
    }

    /** Wenn die Wahl des Ortes/Kunden erlaubt ist, wird der in der Auswahl gewählte Eintrag geliefert.
     * @return Name oder als double verpackter Schlüssel des Ortes/Kunden*/
    @Override
    public Object getValue() {
        // The selection is re-read only when the shown component is a JComboBox. If the field's
        // right component is of another type, the preset entry is returned even when selection is
        // allowed.
        if (displayComponent instanceof JComboBox) {
            // wir haben anscheinend Editierberechtigung.
            ortKunde = (DataObject) ((JComboBox)displayComponent).getSelectedItem();

        }
        // With isStringValue true, the name string is returned; otherwise the key is returned as a
        // Double, so key 7 becomes 7.0.
        if (this.isStringValue) {
            return ortKunde.toString();
        } else {
            return new Double(ortKunde.key);
        }
    }

    /** Nicht implementiert.*/
    @Override
    public void setValue(Object value) {
    }

    @Override
    public Component getComponent() {
        return editor;
    }
}
