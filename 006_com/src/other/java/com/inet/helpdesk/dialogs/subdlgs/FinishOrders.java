/*
 * Modal dialog that gathers what is needed to finish one or more requests: a closing text, an
 * action, optionally a resource, minutes spent, an automail toggle and any plugin components. The
 * constructor builds the whole TableLayout form and sizes it, and actionPerformed validates on OK
 * before closing. Callers show the dialog, then read okOption() and, only when it is true, use
 * getFinishAction, getResource, getEditor, getMinutes and mailOptionChanged. When the parent is an
 * AnfragenListe, the minute field and automail checkbox are never created, so getMinutes stays 0
 * and mailOptionChanged reports false.
 */
package com.inet.helpdesk.dialogs.subdlgs;

import com.inet.helpdesk.components.ControllerButtonPanel;
import com.inet.helpdesk.components.LayoutComponent;
import com.inet.helpdesk.components.editor.SimpleEditor;
import com.inet.helpdesk.core.components.SizesAndPositionFunctions;
import com.inet.helpdesk.core.control.AdditionalComponentHandler;
import com.inet.helpdesk.core.model.ActionModel;
import com.inet.helpdesk.core.model.Resource;
import com.inet.helpdesk.dialogs.AnfragenListe;
import com.inet.helpdesk.dialogs.AuftragsListe;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.helpdesk.dialogs.orderdata.model.ResourceModel;
import com.inet.helpdesk.util.EscapeSupport;
import com.inet.helpdesk.util.RegisterKeyFunctions;
import com.inet.helpdesk.util.UtilFunctions;
import com.inet.helpdesk.util.UtilSpellAndEditor;
import com.inet.helpdesk.util.WindowSizePersist;

import inet.HelpDeskClient;

import info.clearthought.layout.TableLayout;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Dialog zur Auswahl einer Antwort fuer mehrere Anfragen zusammen
 */
public class FinishOrders extends JDialog implements ActionListener, EscapeSupport
{
    private static final long serialVersionUID = 1L;

    /**
     * Key under which the dialog size is persisted; the OK handler writes it as user option
     * "SIZEFinish".
     */
    private static final String DLG_KEY = "Finish";

    /**
     * TableLayout column sizes are preferred, fill, preferred, so the middle column takes any
     * extra width.
     */
    static final double[] COLUMNS = {-2.0, -1.0, -2.0};

    /**
     * Set only by actionPerformed; it stays false on escape, on cancel and after a failed
     * validation.
     */
    private boolean ok;

    private HelpDeskClient instance;

    private SimpleEditor bearbeitungsText;

    private JComboBox aktionen;

    private Vector<ActionModel> actions;

    private JComboBox resourcen;

    private LayoutComponent minuteField;

    /**
     * Copied from the minute field only on a valid OK; it remains 0 when the field was empty or
     * never created.
     */
    private int minuten;

    private JCheckBox mailFinish;

    /**
     * Initial automail state, read from instance property mail.beenden.user; mailOptionChanged
     * compares the checkbox against it.
     */
    private boolean mailFinishOption;

    public FinishOrders( HelpDeskClient instance, HelpDeskDialog dlg, boolean resourceNeeded, String id,
                            Vector<ActionModel> actions, List<AdditionalComponentHandler> additinalPluginComponents,
                            String textBausteinKey, String titleKey )
    {
        super( SizesAndPositionFunctions.getFrame( dlg ), HelpDeskClient.getTranslation( titleKey ), true );
        this.setName( "FinishOrders" );
        this.instance = instance;
        this.actions = actions;
        mailFinishOption = "true".equals( instance.getInstanceProperty( "mail.beenden.user" ) );

        // Four base rows: header, editor, an empty spacer row and the button row. Each optional
        // block below adds one row.
        int rowCount = 4;
        if( resourceNeeded )
        {
            rowCount++;
        }
        if( additinalPluginComponents != null )
        {
            rowCount += additinalPluginComponents.size();
        }
        if( actions.size() > 1 )
        {
            rowCount++;
        }
        double[] rows = new double[rowCount];

        Arrays.fill( rows, -2 );
        // The third row from the end is the editor row, which gets FILL (-1) so it absorbs extra
        // height. Example: resourceNeeded, one plugin and two actions give 7 rows, the editor
        // lands in row 4, row 5 stays empty and the buttons sit in row 6.
        rows[rows.length - 3] = -1;
        // content des dialogs
        JPanel pane = (JPanel)getContentPane();
        TableLayout tl = new TableLayout( COLUMNS, rows );
        tl.setHGap( 10 );
        tl.setVGap( 10 );
        pane.setLayout( tl );
        pane.setBorder( UtilFunctions.DIALOG_CENTER_BORDER );
        String labText = HelpDeskClient.getCombinedTranslation( titleKey + "Text", id );
        // if the message is to big, it must be split to 2 rows
        if( !( dlg instanceof AnfragenListe ) )
        {
            // the header
            if( labText.length() > 150 )
            {
                // Headers over 150 characters are broken with <br> and wrapped in HTML so the
                // JLabel renders them on several lines.
                labText = "<html>" + AuftragsListe.splitString( labText, "<br>" ) + "</html>";
            }
            pane.add( new JLabel( labText ), "0,0" );
            // minutes spend
            minuteField = new LayoutComponent( true, instance );
            // A comma in id switches the field label to the per-ticket minutes text.
            if( id.indexOf( ',' ) > -1 )
            {
                minuteField.setLabelText( HelpDeskClient.getTranslation( "minProTicket" ) + ':' );
            }
            minuteField.add( Box.createHorizontalStrut( 10 ) );
            pane.add( minuteField, "1,0" );
            // option for automail
            mailFinish = new JCheckBox( HelpDeskClient.getTranslation( "Automails" ), null, mailFinishOption );
            // Disabled without SMTP, and mailOptionChanged then reports no change whatever the
            // checkbox state.
            mailFinish.setEnabled( instance.isSmtpAvailable() );
            pane.add( mailFinish, "2,0" );
        }
        else
        {
            // AnfragenListe parents get only a full-width header, so minuteField and mailFinish
            // stay null.
            pane.add( new JLabel( labText ), "0,0,2,0" );
        }

        int row = 1;
        if( resourceNeeded )
        {
            List<Resource> ressis = instance.getDataCache().getAllResources();
            Vector<ResourceModel> allResouces = new Vector<ResourceModel>();
            for( Resource resouce : ressis )
            {
                // Only resources that are not deleted and pass isEditable(100, id) are offered,
                // and each must be a ResourceModel or the cast fails.
                if( !resouce.isDeleted()
                    && instance.isEditable( 100, resouce.getResourceId() ) )
                {
                    allResouces.add( (ResourceModel)resouce );
                }
            }
            pane.add( new JLabel( HelpDeskClient.getTranslation( "ResID" ) + ':' ), "0," + row );
            resourcen = new JComboBox<>( allResouces );
            pane.add( resourcen, "1," + row + ",2," + row );
            row++;
        }
        // A single action gets no combo box, and getFinishAction then falls back to
        // actions.get(0).
        if( actions.size() > 1 )
        {
            pane.add( new JLabel( HelpDeskClient.getTranslation( "AktBezeichnung" ) + ':' ), "0," + row );
            pane.add( aktionen = new JComboBox( actions ), "1," + row + ",2," + row );
            row++;
        }
        if( additinalPluginComponents != null )
        {
            for( AdditionalComponentHandler handler : additinalPluginComponents )
            {
                pane.add( handler.getComponent(), "0," + row + ",2," + row );
                row++;
            }
        }
        // text for the edior
        bearbeitungsText = new SimpleEditor( instance, textBausteinKey, dlg );
        bearbeitungsText.setName( "AuftragEndeText" );
        UtilSpellAndEditor.setEditorDefaults( instance, bearbeitungsText );
        pane.add( bearbeitungsText, "0," + row + ",2," + row );
        // Skips the empty spacer row so the button panel lands in the last row.
        row += 2;
        ControllerButtonPanel cbp = new ControllerButtonPanel( 100, this );
        pane.add( cbp, "1," + row + ",2," + row );
        // calculate the max size
        this.pack();
        this.setResizable( true );
        SizesAndPositionFunctions.calcPreferredDialogSize( this, true );

        boolean sizeChanged = false;
        Dimension dim = null;
        // A stored size is applied by getLastDialogsSize; a default size is computed here only
        // when it reports false.
        if( !WindowSizePersist.getLastDialogsSize( instance, this, DLG_KEY ) )
        {
            // With bit 1 of opt_UsePlaintext clear, the packed preferred size is clamped to at
            // most 700 x 500, so 820 x 430 becomes 700 x 430. With the bit set, the minimum size
            // is used.
            if( ( instance.getSystemPropertyInt( "opt_UsePlaintext", 0 ) & 1 ) == 0 )
            {
                dim = getPreferredSize();
                if( dim.width > 700 )
                {
                    dim.width = 700;
                    sizeChanged = true;
                }
                if( dim.height > 500 )
                {
                    dim.height = 500;
                    sizeChanged = true;
                }
            }
            else
            {
                sizeChanged = true;
                dim = getMinimumSize();
            }
            if( sizeChanged )
            {
                this.setPreferredSize( dim );
                this.setSize( dim );
            }
        }
        SizesAndPositionFunctions.setRelativeLocation( dlg, this );
        RegisterKeyFunctions.registerEscape( this );
        // Button 4 of the panel is bound as the OK command for the root pane and as the focus
        // target from the editor.
        RegisterKeyFunctions.registerOkCommand( rootPane, cbp.getButton( 4 ) );
        RegisterKeyFunctions.registerFocusChange( bearbeitungsText.getEditor(),
                                                  cbp.getButton( 4 ) );
    }

    /**
     * {@inheritDoc}
     */
    public JComponent getRegistrationComponent()
    {
        return rootPane;
    }

    /**
     * {@inheritDoc}
     */
    public void escape()
    {
        // Closes without touching ok, so escape behaves like cancel.
        close();
    }

    private void close()
    {
        setVisible( false );
        dispose();
    }

    /**
     * Gibt an ob Dialog korrekt quittiert wurde
     * 
     * @return boolean
     */
    public boolean okOption()
    {
        return ok;
    }

    /**
     * Gibt die gewaehlte AktionModel zurueck
     * 
     * @return ActionModel
     */
    public ActionModel getFinishAction()
    {
        // Precondition: actions holds at least one entry.
        if( aktionen == null )
        {
            return actions.get( 0 );
        }
        return (ActionModel)aktionen.getSelectedItem();
    }

    /**
     * Gibt die gewaehlte Resource zurueck
     * 
     * @return Resource
     */
    public ResourceModel getResource()
    {
        // Only usable when the dialog was built with resourceNeeded; otherwise resourcen is null.
        return (ResourceModel)resourcen.getSelectedItem();
    }

    /**
     * @return the SimpleEditor with the text
     */
    public SimpleEditor getEditor()
    {
        return bearbeitungsText;
    }

    /**
     * Um wieviele Minuten ging die Bearbeitung der Anfrage
     * 
     * @return int
     */
    public int getMinutes()
    {
        return minuten;
    }

    /**
     * one option to click
     * 
     * @return true, if option was changed.
     */
    public boolean mailOptionChanged()
    {
        // True only if the checkbox exists, is enabled and now differs from the initial property
        // value.
        return mailFinish != null && mailFinish.isEnabled() && mailFinish.isSelected() != mailFinishOption;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed( ActionEvent evt )
    {
        String acc = evt.getActionCommand();
        // Help shows the help page and leaves the dialog open with ok unchanged.
        if( "BUTTON_HELP".equals( acc ) )
        {
            this.instance.showHelp( "finishorders", this );
            return;
        }
        ok = "BUTTON_OK".equals( acc );
        if( ok )
        {
            // The size is saved as "width;height", for example "640;480", before validation, so it
            // is stored even when a check below keeps the dialog open.
            Dimension dim = this.getSize();
            instance.setUserOption( "SIZE" + DLG_KEY, String.valueOf( dim.width ) + ';' + String.valueOf( dim.height ) );
        }
        // Commands other than OK, cancel and help leave the dialog open with ok false.
        if( ok || "BUTTON_CANCEL".equals( acc ) )
        {
            // All three checks below, including the required-text check, run only when the minute
            // field exists.
            if( ok && minuteField != null )
            {
                ActionModel akt = getFinishAction();
                Number num = (Number)( (JFormattedTextField)minuteField.getField() ).getValue();
                // An empty minute field is rejected only when option 8388608 is set. The dialog
                // stays open and ok is reset.
                if( num == null && instance.isOptionSet( 8388608 ) )
                {
                    JOptionPane.showMessageDialog( FinishOrders.this, HelpDeskClient.getCombinedTranslation(
                        "msgLeerePflicht", HelpDeskClient.getTranslation( "min" ) ),
                                                   HelpDeskClient.getTranslation( "msgLeereAnfSendenTit" ),
                                                   JOptionPane.ERROR_MESSAGE );
                    minuteField.getField().requestFocusInWindow();
                    ok = false;
                    return;
                }
                // Negative minutes are always rejected; zero is accepted.
                if( num != null && num.intValue() < 0 )
                {
                    JOptionPane.showMessageDialog( FinishOrders.this,
                                                   HelpDeskClient.getTranslation( "ungueltig" ),
                                                   HelpDeskClient.getTranslation( "msgLeereAnfSendenTit" ),
                                                   JOptionPane.ERROR_MESSAGE );
                    minuteField.getField().requestFocusInWindow();
                    ok = false;
                    return;
                }
                // Actions flagged isTextInputNeeded require non-empty editor text.
                if( akt.isTextInputNeeded() && !UtilSpellAndEditor.containsText( bearbeitungsText ) )
                {
                    JOptionPane.showMessageDialog( FinishOrders.this,
                                                   HelpDeskClient.getTranslation( "PflichtTextMsg" ),
                                                   HelpDeskClient.getTranslation( "PflichtText" ),
                                                   JOptionPane.ERROR_MESSAGE );
                    bearbeitungsText.requestFocus();
                    ok = false;
                    return;
                }
                // A null value passes when the option is off and leaves minuten unchanged.
                if( num != null )
                {
                    minuten = num.intValue();
                }
            }
            close();
        }
    }
}
