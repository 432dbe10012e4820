/*
 * A modal dialog for picking a single date. It shows a description label, a labelled date field
 * prefilled with the given date, and a button panel, laid out in three table rows. The caller
 * builds it, calls showSelection, which blocks until the dialog is disposed, and then reads
 * okOption and getTime. actionPerformed, reached from the button panel, sets ok only for the
 * "BUTTON_OK" command and closes the dialog only in that case. Escape closes it without setting
 * ok, and getTime stays null unless OK was pressed while the field held a non-null value.
 */
package com.inet.helpdesk.components;

import com.inet.helpdesk.core.components.SizesAndPositionFunctions;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.util.EscapeSupport;
import com.inet.helpdesk.util.RegisterKeyFunctions;
import com.inet.helpdesk.util.UtilFunctions;

import inet.HelpDeskClient;

import info.clearthought.layout.TableLayout;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class OneDateSelection extends JDialog implements ActionListener, EscapeSupport
{
    /**
     * Column sizes for TableLayout: the first column takes all remaining width; -3 and -2 are
     * TableLayout's minimum and preferred size constants.
     */
    static final double[] COLUMNS={TableLayout.FILL,-3, -2};
    /**
     * Three rows at preferred height: the description, the date field and the button panel.
     */
    private double[] rows = {-2, -2, -2};

    private Date vonDate;
    private DbFieldValues vonDateField;
    private boolean ok = false;
    private Container parent;
    private ControllerButtonPanel buttonPanel;

    public OneDateSelection( Container parent, String titleLabel, String description, Date vonD)
    {
        super(
                SizesAndPositionFunctions.getFrame( parent ),
                HelpDeskClient.getTranslation( titleLabel ),
                true );
        this.setName( "Zeitraummaske" );
        
        this.parent=parent;
        
        JPanel pane = (JPanel) getContentPane();
        TableLayout tl = new TableLayout(COLUMNS, rows);
        tl.setHGap( 10 );
        tl.setVGap( 10 );
        pane.setLayout( tl );
        pane.setBorder( UtilFunctions.DIALOG_CENTER_BORDER );

        // "0,0,1,0" makes the label span columns 0 to 1 of row 0.
        pane.add( new JLabel( description ), "0,0,1,0" );

        vonDateField = DbFieldValues.getDateFormatedField( HelpDeskClient.getTranslation( "von" ),
                                                           3,
                                                           true,
                                                           true );
        pane.add( vonDateField.getLeftComponent(), "0,1" );
        pane.add( vonDateField.getRightComponent(), "1,1,2,1" );
        vonDateField.setFormatedDate( vonD );
        vonDateField.getRightComponent().setName( "txtFieldVonDatum" );

        // The panel gets this dialog as its listener, so its button commands arrive in
        // actionPerformed.
        buttonPanel = new ControllerButtonPanel( 36, this );
        pane.add( buttonPanel, "1,2,2,2" );
        
        // Registration uses getRegistrationComponent for the key binding and escape for the
        // action.
        RegisterKeyFunctions.registerEscape( this );
    }

    @Override
    public JComponent getRegistrationComponent()
    {
        return (JComponent) getContentPane();
    }

    @Override
    public void escape()
    {
        setVisible( false );
        dispose();
    }

    public void showSelection()
    {
        pack();
        setResizable( false );
        SizesAndPositionFunctions.setRelativeLocation( parent, this );
        ComponentFocusator.assureFocusation( this, vonDateField.getTextField() );
        // The dialog is modal, so this call returns only after actionPerformed or escape has
        // disposed it.
        setVisible( true );
    }

    public boolean okOption()
    {
        return ok;
    }

    public Date getTime()
    {
        return vonDate;
    }

    @Override
    public void actionPerformed( ActionEvent evt )
    {
        // ok is recomputed on every action, so any command other than "BUTTON_OK" resets it to
        // false and leaves the dialog open.
        ok = "BUTTON_OK".equals( evt.getActionCommand() );
        if( ok )
        {
            Date dtV = (Date) vonDateField.getValue();
            // A null field value keeps the earlier vonDate, which is null if no date was taken
            // before.
            if( dtV != null )
            {
                vonDate = dtV;
            }
            setVisible( false );
            dispose();
        }
    }
}
