/*
 * Report prompt editor for a category value that reuses the category data field of the main tab
 * panel. It places that field's right-hand component alone in a one-cell TableLayout panel and
 * passes getValue and setValue through to the field.
 */
package com.inet.helpdesk.dialogs.reports.prompt;

import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.viewer.CustomPromptEditor;

import inet.HelpDeskClient;

import info.clearthought.layout.TableLayout;

import java.awt.Component;

import javax.swing.JPanel;

/**
 * Editor for kategory to sort out desktop reports
 */
public class KategoriePromptEditor implements CustomPromptEditor
{

    private JPanel editor;

    private DbFieldValues kategorie;

    /**
     * Creates the editor with the category field of the main tab panel
     * 
     * @param instance
     */
    public KategoriePromptEditor( HelpDeskClient instance )
    {
        kategorie = instance.getMainTabPanel().getDataField( HelpDeskDialog.TBLAUF_KATEG, 1, -1, null );
        editor = new JPanel();
        double[] cols = new double[]{-1.0};
        // One fill column and one preferred-height row, so the field spans the full panel width.
        double[] rows = new double[]{-2.0};
        editor.setLayout( new TableLayout( cols, rows ) );
        editor.add( kategorie.getRightComponent(), "0,0" );
    }

    /**
     * {@inheritDoc}
     */
    public Object getValue()
    {
        // Returns the field's string form rather than the object handed to setValue.
        return kategorie.getStringValue();
    }

    /**
     * {@inheritDoc}
     */
    public void setValue( Object value )
    {
        kategorie.setValue( value );
    }

    /**
     * {@inheritDoc}
     */
    public Component getComponent()
    {
        return editor;
    }

}
