/*
 * Prompt editor that shows the main tab panel's category field as a drop-down that also accepts
 * free text. The viewer writes values into the field and reads its string value back.
 */
package com.inet.helpdesk.dialogs.reports.prompt;

import com.inet.helpdesk.db.DbFieldDropDownBox;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.viewer.CustomPromptEditor;

import inet.HelpDeskClient;

import info.clearthought.layout.TableLayout;

import java.awt.Component;

import javax.swing.JPanel;

public class KategoriePromptEditor implements CustomPromptEditor {

    private JPanel editor;
    private DbFieldValues kategorie;

    public KategoriePromptEditor(HelpDeskClient instance) {
        // The cast assumes the main tab panel returns a DbFieldDropDownBox for this field.
        kategorie = instance.getMainTabPanel().getDataField(HelpDeskDialog.TBLAUF_KATEG, 64, 64, null);
        ((DbFieldDropDownBox) kategorie).setAllowNewValues(true); // freien Text erlauben

        editor = new JPanel();
        // One filling column and one preferred-height row let the field span the panel's full
        // width.
        double col[] = {TableLayout.FILL};
        double row[] = {TableLayout.PREFERRED};
        editor.setLayout(new TableLayout(col, row));

        editor.add(kategorie.getRightComponent(), "0,0");
    }

    @Override
    public Object getValue() {
        // The string value is returned, so free text that is not in the list passes through as
        // typed.
        return kategorie.getStringValue();
    }
    @Override
    public void setValue(Object value) {
        kategorie.setValue(value);
    }

    @Override
    public Component getComponent() {
        return editor;
    }
}
