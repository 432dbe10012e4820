/*
 * Read-only prompt editor for a location or customer. It fixes the value to the instance's GebID
 * property, shows a label naming that entry, and ignores any value the viewer sets.
 */
package com.inet.helpdesk.dialogs.reports.prompt;

import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.DataObject;
import com.inet.viewer.CustomPromptEditor;

import inet.HelpDeskClient;

import info.clearthought.layout.TableLayout;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class KundenBlocker implements CustomPromptEditor {

    private JPanel editor;
    private Integer value;

    public KundenBlocker(HelpDeskClient instance) {
        // The property is parsed once here; a non-numeric value throws NumberFormatException and
        // the editor is not created.
        value = new Integer(instance.getInstanceProperty("GebID"));
        DataObject kunde = instance.getDataCache().getData(CachedDataDisposer.ORT, false).getDao(value);
        String display;
        // If the cache has no location or customer under this key, the label shows the user's
        // display name instead.
        if (kunde != null) {
            display = kunde.toString();
        } else {
            display = instance.getUserDisplayName();
        }
        editor = new JPanel();
        double col[] = {TableLayout.FILL};
        double row[] = {TableLayout.PREFERRED};
        editor.setLayout(new TableLayout(col, row));

        editor.add(new JLabel(display), "0,0");
    }

    /**
     * Überschrieben von CustomPromptEditor. Der zurückgelieferte Wert ist immer die GebID der Instanz.
     * @return Als double verpackter Wert, der über getInstanceProperty() bezogen wurde.*/
    @Override
    public Object getValue() {
        // The stored key is returned as a Double; for example, GebID "42" yields 42.0.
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
