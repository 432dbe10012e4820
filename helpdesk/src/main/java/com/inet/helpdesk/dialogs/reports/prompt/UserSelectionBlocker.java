package com.inet.helpdesk.dialogs.reports.prompt;

import com.inet.viewer.CustomPromptEditor;

import inet.HelpDeskClient;

import info.clearthought.layout.TableLayout;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JPanel;

/** Zeigt den eingeloggten Benutzer als nicht änderbares Label an. Als Wert ist immer der eingeloggte User
 * hinterlegt.
 */
public class UserSelectionBlocker implements CustomPromptEditor {

    private JPanel editor;
    private Integer value;

    public UserSelectionBlocker(HelpDeskClient instance) {
        // The session owner's ID is read once here; a later change of session owner is not
        // reflected.
        value = new Integer(instance.getSessionOwner().getUsrId());

        editor = new JPanel();
        double col[] = {TableLayout.FILL};
        double row[] = {TableLayout.PREFERRED};
        editor.setLayout(new TableLayout(col, row));

        // The label shows the display name, not the ID that getValue returns.
        editor.add(new JLabel(instance.getUserDisplayName()), "0,0");
    }

    /**
     * Überschrieben von CustomPromptEditor. Der zurückgelieferte Wert ist immer der eingeloggte Benutzer.
     * @return Als double verpackte ID des Sitzungsinhabers.*/
    @Override
    public Object getValue() {
        // Returned as a Double, e.g. user ID 42 gives 42.0.
        return new Double(value.intValue());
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
