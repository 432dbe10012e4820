/*
 * Builds and runs a window for editing one workflow step. init creates either a non-modal JFrame
 * (style 17) or a modal JDialog. It fills a FieldContainer with database-backed fields from one of
 * two column lists, adds two dependency combo boxes, a text/HTML editor and a button panel, then
 * loads the step's values and shows the window. Field edits arrive through fieldValueChanged and
 * combo changes through itemStateChanged, and both write straight into the shared WorkflowStep,
 * repainting the owner's table when there is an owner. The OK button runs plausibel, which checks
 * mandatory fields and copies text and subject into the step before closing. The step keeps a
 * reference to this editor via setStepEditor, which each of the closing paths shown clears.
 */
package com.inet.helpdesk.dialogs.workflow;

import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.components.ControllerButtonPanel;
import com.inet.helpdesk.components.SharedListModel;
import com.inet.helpdesk.components.editor.SimpleEditor;
import com.inet.helpdesk.core.components.SizesAndPositionFunctions;
import com.inet.helpdesk.db.Changeable;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.db.FieldUtilFunctions;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.helpdesk.dialogs.subdlgs.FieldContainer;
import com.inet.helpdesk.dialogs.subdlgs.MandatoryFieldPanel;
import com.inet.helpdesk.util.ChangePermission;
import com.inet.helpdesk.util.EscapeSupport;
import com.inet.helpdesk.util.RegisterKeyFunctions;
import com.inet.helpdesk.util.UtilFunctions;
import com.inet.helpdesk.util.UtilSpellAndEditor;

import inet.HelpDeskClient;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.WindowConstants;

/**
 * Editier-Panel fuer Workflow-Schritte
 */
public class EditPane implements ActionListener, ChangePermission, ItemListener, EscapeSupport
{

    /** Tabelle - Namen des Schrittes        */
    public static final String DB_TBLWF_DETAILS        = "tblWorkFlowDetails";
    /**
     * Each array names a table followed by column names; getField matches fields against whole
     * arrays, while hasValidValue and fieldValueChanged compare only index 1 with a field's column
     * name.
     */
    public static final String[] TBLWF_DETAILS_MAIN_KEY = {DB_TBLWF_DETAILS, "WfmID", "WFStep"};
    public static final String[] TBLWF_DETAILS_RES    = {DB_TBLWF_DETAILS, "ResID"};
    public static final String[] TBLWF_DETAILS_ITIL   = {DB_TBLWF_DETAILS, "ItiID"};
    public static final String[] TBLWF_DETAILS_PRIO   = {DB_TBLWF_DETAILS, "PriID"};
    public static final String[] TBLWF_DETAILS_KLAS   = {DB_TBLWF_DETAILS, "KlaID"};
    public static final String[] TBLWF_DETAILS_KATE   = {DB_TBLWF_DETAILS, "Betreff"};

    public static final String[] TBLWF_DETAILS_BUN1   = {DB_TBLWF_DETAILS, "BunFeld1"};
    public static final String[] TBLWF_DETAILS_BUN2   = {DB_TBLWF_DETAILS, "BunFeld2"};
    public static final String[] TBLWF_DETAILS_BUN3   = {DB_TBLWF_DETAILS, "BunFeld3"};
    public static final String[] TBLWF_DETAILS_BUN4   = {DB_TBLWF_DETAILS, "BunFeld4"};
    public static final String[] TBLWF_DETAILS_KENNUNG= {DB_TBLWF_DETAILS, "spezFeld"};
    public static final String[] TBLWF_DETAILS_BETREFF  = {DB_TBLWF_DETAILS, "DerBetreff"};
    /**
     * These two use the table name "WF" and appear only in the longer column list, so only editors
     * not using style 5 have date fields.
     */
    public static final String[] TBLWF_SPAETESTENS    = {"WF", "Spaetestens"};
    public static final String[] TBLWF_DEADLINE       = {"WF", "DeadlineZeit"};

    /**
     * Column set used when style is 5; it has no date or time columns, which is why setValues
     * skips those fields for style 5.
     */
    private static final String[][] DB_COLUMN_NAMES = {
      TBLWF_DETAILS_RES,      TBLWF_DETAILS_ITIL, TBLWF_DETAILS_PRIO,
      TBLWF_DETAILS_KLAS,     TBLWF_DETAILS_KATE, TBLWF_DETAILS_BUN2,
      TBLWF_DETAILS_BUN1,     TBLWF_DETAILS_BUN3, TBLWF_DETAILS_KENNUNG,
      TBLWF_DETAILS_BUN4,     TBLWF_DETAILS_BETREFF
    };

    /**
     * Column set for every style other than 5; it adds the two date columns and the time column
     * from HelpDeskDialog to the detail columns.
     */
    private static final String[][] DB_COLUMN_NAMES_AW = {
      TBLWF_SPAETESTENS,      TBLWF_DEADLINE,     TBLWF_DETAILS_RES,
      TBLWF_DETAILS_ITIL,     TBLWF_DETAILS_PRIO, TBLWF_DETAILS_KLAS,
      TBLWF_DETAILS_KATE,     TBLWF_DETAILS_BUN2, TBLWF_DETAILS_BUN1,
      TBLWF_DETAILS_BUN3,     TBLWF_DETAILS_KENNUNG,TBLWF_DETAILS_BUN4,
      HelpDeskDialog.TBLBUN_ZEIT, TBLWF_DETAILS_BETREFF
    };

    /**
     * Set only by the owner constructor; with the other constructor it stays null, so loadSteps
     * reads the supplied step list and no table is repainted.
     */
    private WFAbstract parent;
    private JLabel ref1;
    private JLabel ref2;
    /**
     * Index 0 of both combos is always an empty placeholder, so a selected index of 0 means no
     * dependency.
     */
    private JComboBox firstReferenz;
    private JComboBox secondReferenz;
    private SharedListModel slmFirstRef;
    private SharedListModel slmSecondRef;

    private WorkflowStep step;
    private SimpleEditor textEditor;
    /**
     * Taken from the container after all fields are built; getField searches it linearly.
     */
    private DbFieldValues[] myFields;
    /**
     * Copied from the step: 17 selects the frame and deadline logic, 5 the shorter column list,
     * and 1 and 17 enable the mandatory check.
     */
    private int style;

    /**
     * Either the JFrame or the JDialog; escape, closeForced, the frame's close handler and OK all
     * hide and dispose it.
     */
    private Window wnd;
    private Container dlgpane;

    /**
     * When true, OK appends the step to the owner's table model after closing, so it needs an
     * owner.
     */
    private boolean stepToInsert = false; // soll nach OK ein neuer Schritt eingefuegt werden


    /**
     * Takes the client instance and parent window from the owner and passes no step list, so
     * loadSteps reads earlier steps from the owner's table model.
     */
    public EditPane(  WFAbstract owner, WorkflowStep step )
    {
       parent = owner;
       init( owner.instance, owner.getWorkflowWindow(), step, null );
    }


    /**
     * Without an owner, loadSteps needs listOfSteps unless the step is the first one, which
     * returns before the list is read.
     */
    public EditPane( HelpDeskClient instance, Window window, WorkflowStep step, ArrayList<WorkflowStep> listOfSteps )
    {
        init(instance, window, step, listOfSteps);
    }


    /**
     * Order matters: the editor is registered on the step first, fields exist before loadSteps and
     * setValues run, and setVisible comes last because for the modal dialog it blocks until the
     * dialog is disposed.
     */
    private void init( HelpDeskClient instance, Window window, WorkflowStep step, ArrayList<WorkflowStep> listOfSteps )
    {
        this.step = step;
        style = step.getStyle();
        step.setStepEditor( this );

        // The frame ignores the close button by default, so closing always goes through the
        // listener, which clears the step's editor reference before disposing.
        if( style == 17 )
        {
            // neues Window erzeugen
            JFrame frm = new JFrame( HelpDeskClient.getTranslation("WorkTeilschritt") );
            frm.setDefaultCloseOperation( WindowConstants.DO_NOTHING_ON_CLOSE );
            frm.addWindowListener( new WindowAdapter(){
              public void windowClosing(WindowEvent e)
              {
                  step.setStepEditor( null );
                  wnd.setVisible(false);
                  wnd.dispose();
              }
            });
            dlgpane = frm.getContentPane();
            wnd = frm;
        }
        else
        {
            JDialog dlg;
            // The parent window must be a Frame or a JDialog; any other Window subclass fails the
            // cast.
            if( window instanceof Frame )
                dlg = new JDialog( (Frame)window, HelpDeskClient.getTranslation("WorkTeilschritt"), true );
            else
                dlg = new JDialog( (JDialog)window, HelpDeskClient.getTranslation("WorkTeilschritt"), true );

            dlgpane = dlg.getContentPane();
            wnd = dlg;
        }
        wnd.setName( "WfStepEditor" );

        FieldContainer rightPanel = new FieldContainer(null);

        // The style picks the column list, and the options array gets one entry per chosen column.
        String[][] dbcols = (style == 5) ? DB_COLUMN_NAMES :  DB_COLUMN_NAMES_AW;
        int[] options = new int[dbcols.length];
        for( int i=0; i< options.length; i++ )
            options[i] = 0;
        rightPanel.setStates( options, null, 0 );
        rightPanel.setOptions( true, 3, 1, 3 );

        // row is three rows before the end of the layout; the editor goes there and the buttons
        // two rows lower, e.g. a 10-row layout puts the editor in row 7 and the buttons in row 9.
        TableLayout tbLayout = rightPanel.initDataFields( instance, dbcols, 0 );
        int row = tbLayout.getRow().length -3;

        // Row 0 holds the two dependency labels and combos in columns 0, 2, 4 and 6; both labels
        // use the same translation key.
        rightPanel.add( ref1 = new JLabel( HelpDeskClient.getTranslation("AufAuto")+':'), "0,0" );
        slmFirstRef = new SharedListModel(new Vector<>());
        rightPanel.add( firstReferenz = new JComboBox( slmFirstRef ), "2,0" );
        rightPanel.add( ref2 = new JLabel( HelpDeskClient.getTranslation("AufAuto")+':'), "4,0" );
        slmSecondRef = new SharedListModel( new Vector<>() );
        rightPanel.add( secondReferenz = new JComboBox( slmSecondRef ), "6,0" );

        textEditor = new SimpleEditor( instance, null, null );
        textEditor.setName( "Steptext");
        UtilSpellAndEditor.setEditorDefaults( instance, textEditor );
        textEditor.allowImagePaste(false);
        rightPanel.add( textEditor, "0,"+row+",6,"+row );
        // Fields are fetched after every component is added, and getField relies on this array
        // from now on.
        myFields = rightPanel.getFields();
        row += 2;

        // This editor listens to the buttons, but actionPerformed reacts only to the BUTTON_OK
        // command.
        ControllerButtonPanel buttpane = new ControllerButtonPanel(4, this);
        rightPanel.add( buttpane, "0,"+row+",6,"+row );
        rightPanel.setBorder( UtilFunctions.DIALOG_CENTER_BORDER );
        dlgpane.setLayout( new BorderLayout() );
        dlgpane.add( "Center", rightPanel );
        SizesAndPositionFunctions.calcDialogSizeSmaller( wnd );
        SizesAndPositionFunctions.setRelativeLocation( window, wnd );

        // Fills both combos and preselects the step's dependencies; item listeners are attached
        // only after the preselection, so it does not fire itemStateChanged.
        loadSteps(listOfSteps, step.dependencyA, step.dependencyB);
        // Only styles 17 and 1 relabel button 4; other styles keep the panel's own label.
        if( style == 17 )
            buttpane.getButton(4).setText( HelpDeskClient.getTranslation("Schließen") );
        else if( style == 1 )
            buttpane.getButton(4).setText( HelpDeskClient.getTranslation("Uebernehmen") );
        // Passing true to getField inside setValues registers this editor as change listener on
        // every field it loads.
        setValues();
        RegisterKeyFunctions.registerEscape( this );
        wnd.setVisible( true );
    }



    /**
     * Returns the content pane that RegisterKeyFunctions.registerEscape binds the escape key to.
     */
    public JComponent getRegistrationComponent()
    {
        return (JComponent)dlgpane;
    }

    /**
     * Closes without a plausibility check or commit; field edits were already written into the
     * step by fieldValueChanged and are not undone.
     */
    public void escape()
    {
        step.setStepEditor( null );
        wnd.setVisible(false);
        wnd.dispose();
    }

    /**
     * Same closing steps as escape, callable from other classes in the package, e.g. when the
     * workflow window closes the editor.
     */
    protected void closeForced()
    {
        step.setStepEditor( null );
        wnd.setVisible(false);
        wnd.dispose();
    }

    /**
     * Casts to JFrame, so it can only be called on style 17 editors; a modal dialog editor fails
     * the cast.
     */
    public void showWindow()
    {
        wnd.setVisible( true );
        SizesAndPositionFunctions.showWindow( (JFrame)wnd );
    }


    /**
     * soll nach OK ein Step neu eingefuegt werden
     * @param toInsert
     */
    protected void setToInsert( boolean toInsert )
    {
        stepToInsert = toInsert;
    }


    /**
     * Referenz-Eintraege neu laden, z.B. nach Einfuegen oder Loeschen eines Schrittes
     */
    protected void checkReferences()
    {
        // Listeners are removed first so that clearing and refilling the combos does not fire
        // itemStateChanged and overwrite the step's dependencies; selectStep adds them back. No
        // list is passed, so this relies on the owner's table model.
        firstReferenz.removeItemListener( this );
        secondReferenz.removeItemListener( this );
        firstReferenz.removeAllItems();
        secondReferenz.removeAllItems();
        loadSteps(null, step.dependencyA, step.dependencyB);
    }

    /**
     * Referenz-Eintraege laden
     */
    private void loadSteps(ArrayList<WorkflowStep> listOfSteps, WorkflowStep refWF1, WorkflowStep refWF2 )
    {
        // One placeholder object sits at index 0 of both combos and is shown as a blank entry.
        StepWraper sw;
        StepWraper nullStep = new StepWraper( null, 0 );
        firstReferenz.addItem( nullStep );
        secondReferenz.addItem( nullStep );

        // stepNr is the count of steps before this one: myNumber-1, or for an unnumbered new step
        // the number of existing steps, e.g. step 3 offers steps 1 and 2.
        int stepNr = step.myNumber-1;
        if( stepNr == -1 )
            stepNr = ( listOfSteps != null ) ? listOfSteps.size() : parent.getTableModel().getRowCount();

        // The first step cannot depend on anything; the early return also skips selectStep, so its
        // combos never get an item listener.
        if( stepNr == 0 )
        {
            ref1.setEnabled( false );
            firstReferenz.setEnabled( false );
            ref2.setEnabled( false );
            secondReferenz.setEnabled( false );
            return;
        }
        // With only one earlier step a second dependency would repeat the first, so the second
        // combo is disabled.
        if( stepNr == 1 )
        {
            ref2.setEnabled( false );
            secondReferenz.setEnabled( false );
        }

        if( parent != null )
        {
            // Takes the first stepNr rows of table column 0 and numbers them i+1.
            for( int i=0; i< stepNr; i++ )
            {
                sw = new StepWraper( (WorkflowStep)parent.getTableModel().getValueAt(i,0), i+1 );
                firstReferenz.addItem( sw );
                secondReferenz.addItem( sw );
            }
        }
        else
        {
            // Skips list index 0, adds every later entry regardless of stepNr, and labels each
            // with the step's own number.
            for( int i=1; i< listOfSteps.size(); i++ )
            {
                sw = new StepWraper( listOfSteps.get(i), listOfSteps.get(i).myNumber );
                firstReferenz.addItem( sw );
                secondReferenz.addItem( sw );
            }
        }

        // Normalizes the pair: a lone second dependency moves to the first slot, and a duplicate
        // second is dropped, e.g. (null, s2) becomes (s2, null).
        if( refWF2 != null && refWF1 == null )
            refWF1 = refWF2;
        if( refWF1 == refWF2 )
            refWF2 = null;

        selectStep( firstReferenz, refWF1 );
        selectStep( secondReferenz, refWF2 );
        // A second dependency is only possible once a first is chosen.
        if( firstReferenz.getSelectedIndex() == 0 )
            secondReferenz.setEnabled( false );
    }


    /**
     * den passenden Step in der Combobox auswaehlen
     * @param combo
     * @param toselect
     */
    private void selectStep( JComboBox combo, WorkflowStep toselect )
    {
        // Matches by object identity from index 1, so the placeholder is never compared; if
        // nothing matches, the current selection stays. The listener is added last so the
        // programmatic selection does not trigger it.
        StepWraper sw;
        if( toselect != null )
        {
            for( int i=1; i< combo.getItemCount(); i++ )
            {
                sw = (StepWraper)combo.getItemAt(i);
                if( toselect == sw.step )
                {
                    combo.setSelectedIndex(i);
                    break;
                }
            }
        }
        else
            combo.setSelectedIndex(0);
        combo.addItemListener( this );
    }

    /**
     * Eigenschaft mandatory pruefen
     * @return boolean-Wert
     */
    private boolean mandatoryFieldCheck()
    {
        // Runs only when mandatory fields are configured for context 1; every configured field
        // that hasValidValue reports is handed to a MandatoryFieldPanel.
        if( HelpDeskDialog.hasMandatoryFields( 1 ) )
        {
            ArrayList<DbFieldValues> problems = new ArrayList<DbFieldValues>();
            DbFieldValues feld;
            //Feldpruefung:
            for( int i=0; i< HelpDeskDialog.DB_MANDATORY_FIELD.length; i++ )
            {
                if( HelpDeskDialog.isMandatoryField(i, 1) )
                {
                    if( (feld=hasValidValue(HelpDeskDialog.DB_MANDATORY_FIELD[i])) != null )
                        problems.add( feld );
                }
            }
            if( problems.size() > 0 )
            {
                MandatoryFieldPanel eingabeAuforderung;
                // The panel constructor depends on the window type; the frame variant gets an
                // extra false argument.
                if( wnd instanceof JDialog )
                    eingabeAuforderung = new MandatoryFieldPanel( (JDialog)wnd, wnd, problems );
                else
                    eingabeAuforderung = new MandatoryFieldPanel( (JFrame)wnd, wnd, problems, false );
                // False makes plausibel return 2 and leaves the window open.
                if( !eingabeAuforderung.allValuesSet() )
                    return false;
            }
        }
        return true;
    }


    /**
     * Feldeigenschaften pruefen
     * @param dbColumn
     * @return das Feld ohne gueltigen Wert oder null
     */
    private DbFieldValues hasValidValue( String[] dbColumn )
    {
        // Maps a mandatory column of tblAuftraege or tblBuendel to the matching field here and
        // returns that field when its value is missing; any other column returns null and counts
        // as valid. It only runs for styles 17 and 1, whose longer column list holds every field
        // looked up below.
        DbFieldValues feld;
        //Feldpruefung:
        if( "tblAuftraege".equals(dbColumn[0]) )
        {
            if( HelpDeskDialog.TBLAUF_KATEG[1].equals(dbColumn[1]) )
            {
                feld = getField( TBLWF_DETAILS_KATE, false );
                return( HelpDeskDialog.checkNotEmpty(feld.getStringValue()) ? null : feld );
            }
            else if( HelpDeskDialog.TBLAUF_ITI[1].equals(dbColumn[1]) )
            {
                feld = getField( TBLWF_DETAILS_ITIL, false );
                // The ITIL default key comes from the opt_ItiID system property, falling back to
                // 0; classification and priority use 0.
                return( HelpDeskDialog.checkNonDefaultDao(feld.getValue(), step.instance.getSystemPropertyInt("opt_ItiID", 0)) ? null : feld );
            }
            else if( HelpDeskDialog.TBLAUF_KLA[1].equals(dbColumn[1]) )
            {
                feld = getField( TBLWF_DETAILS_KLAS, false );
                return( HelpDeskDialog.checkNonDefaultDao(feld.getValue(), 0) ? null : feld );
            }
            else if( HelpDeskDialog.TBLAUF_SPEZ[1].equals(dbColumn[1]) )
            {
                feld = getField( TBLWF_DETAILS_KENNUNG, false );
                return( HelpDeskDialog.checkNotEmpty(feld.getStringValue()) ? null : feld );
            }
            else if( HelpDeskDialog.TBLAUF_PRIO[1].equals(dbColumn[1]) )
            {
                feld = getField( TBLWF_DETAILS_PRIO, false );
                return( HelpDeskDialog.checkNonDefaultDao(feld.getValue(), 0) ? null : feld );
            }
        }
        else if( "tblBuendel".equals(dbColumn[0]) )
        {
            if( HelpDeskDialog.TBLBUN_BUN1[1].equals(dbColumn[1]) )
            {
                feld = getField( TBLWF_DETAILS_BUN1, false );
                return( HelpDeskDialog.checkNotEmpty(feld.getStringValue()) ? null : feld );
            }
            else if( HelpDeskDialog.TBLBUN_BUN2[1].equals(dbColumn[1]) )
            {
                feld = getField( TBLWF_DETAILS_BUN2, false );
                return( HelpDeskDialog.checkNotEmpty(feld.getStringValue()) ? null : feld );
            }
            else if( HelpDeskDialog.TBLBUN_BUN3[1].equals(dbColumn[1]) )
            {
                feld = getField( TBLWF_DETAILS_BUN3, false );
                return( HelpDeskDialog.checkNotEmpty(feld.getStringValue()) ? null : feld );
            }
            else if( HelpDeskDialog.TBLBUN_BUN4[1].equals(dbColumn[1]) )
            {
                feld = getField( TBLWF_DETAILS_BUN4, false );
                return( !feld.hasInvalidValue() ? null : feld );
            }
            else if( HelpDeskDialog.TBLBUN_ZEIT[1].equals(dbColumn[1]) )
            {
                feld = getField( HelpDeskDialog.TBLBUN_ZEIT, false );
                Object obj = feld.getValue();
                // A missing value or 0 counts as unset, e.g. 0 returns the field and 15 returns
                // null.
                return( (obj == null || ((Number)obj).intValue() == 0) ? feld : null );
            }
        }
        return null;
    }


    /**
     * pruefe Eingabe
     * Returnwerte:
     *    0 - Eingabe ok
     *    1 - nicht speicherbar -> Hinweis ausgeben
     *    2 - Korrektes Feld vom Anwender vorgeben
     *
     * @return Returncode
     */
    public int plausibel( boolean showMsgBox )
    {
        // Returns 2 only when message boxes are allowed, the style is 17 or 1, and the user leaves
        // mandatory fields incomplete.
        if( showMsgBox && (style == 17 || style == 1) )
            if( !mandatoryFieldCheck() )
                return 2;

        // The order text is cleared first and stored only if its plain text is non-empty, so HTML
        // with no visible text counts as empty; the stored value is the raw editor text, not the
        // converted body.
        step.auftrag = "";
        step.html    = false;
        String body = textEditor.getText();
        if( textEditor.isHtml() )
            body = HtmlConverter.html2text(body).trim();
        if( body.length() > 0 )
        {
           step.auftrag = textEditor.getText();
           step.html    = textEditor.isHtml();
        }

        // With an owner, a new non-empty subject replaces the old one and refreshes the table; if
        // the body is empty the subject also becomes the plain order text.
        String data = getField( TBLWF_DETAILS_BETREFF, false ).getStringValue();
        if( parent != null && data.length() > 0 && ! data.equals(step.betreff) )
        {
            step.betreff = data;
            // derBetreff muss auch erneuert werden:
            step.setData();
            parent.table.repaint();
            if( body.length() == 0 )
            {
               step.auftrag = step.betreff;
               step.html = false;
            }
        }
        else if( (parent != null && (step.betreff == null || step.betreff.length()==0) && body.length() > 0 ) )
        {
            step.betreff = HelpDeskDialog.getDefaultBetreff(body, false, parent.instance.getSystemPropertyInt("opt_BetreffZeichen", 0) );
            // derBetreff muss auch erneuert werden:
            step.setData();
            parent.table.repaint();
        }
        // Saving requires order text and a resource with a non-zero key, e.g. subject "Check",
        // empty body and a chosen resource give 0, while without an owner an empty body always
        // gives 1.
        if( step.auftrag != null && step.auftrag.length() > 0 && ((DataObject)getField(TBLWF_DETAILS_RES, false).getInternValue()).key != 0 )
            return 0;
        return 1;
    }


    /**
     * implements Interface ItemListener
     * <br>benachrichtigt ueber getroffene Aenderung in der Box
     */
    public void itemStateChanged( ItemEvent evt )
    {
        // Deselect events are ignored; each selection change produces a separate SELECTED event.
        if( evt.getStateChange() == ItemEvent.SELECTED )
        {
            int sel1 = firstReferenz.getSelectedIndex();
            int sel2 = secondReferenz.getSelectedIndex();

            boolean majorChange = false;
            // For style 17, choosing any dependency clears myFields[1] when the step already has a
            // deadline.
            if( style == 17 && step.deadline != null && (sel1 + sel2) > 0 )
                myFields[1].setInternValue( null, true );
            else if( style == 17 && (sel1 + sel2) == 0 && step.deadline == null )
            {
            }

            // Keeps the two selections consistent: second-only moves to first (0,3 becomes 3,0),
            // equal non-zero selections clear the second, both empty disables the second, and
            // first-only enables the second when it holds more than two entries, i.e. the
            // placeholder plus at least two steps.
            if( sel1 == 0 && sel2 > 0 )
            {
               sel1 = sel2;
               sel2 = 0;
               majorChange = true;
            }
            else if( sel1 == sel2 )
            {
                if( sel1 == 0 )
                   secondReferenz.setEnabled( false );
                else
                {
                   sel2 = 0;
                   majorChange = true;
                }
            }
            else if( sel1 > 0 && sel2 == 0 )
            {
               secondReferenz.setEnabled( (slmSecondRef.size() > 2) );
            }

            // Listeners are detached while the indices are reset so this method is not re-entered
            // by its own changes.
            if( majorChange )
            {
               firstReferenz.removeItemListener( this );
               secondReferenz.removeItemListener( this );
               firstReferenz.setSelectedIndex(sel1);
               secondReferenz.setSelectedIndex(sel2);
               firstReferenz.addItemListener( this );
               secondReferenz.addItemListener( this );
            }

            // The placeholder's step is null, so an empty slot clears that dependency on the step.
            step.dependencyA = ((StepWraper)firstReferenz.getSelectedItem()).step;
            step.dependencyB = ((StepWraper)secondReferenz.getSelectedItem()).step;
            step.changes = true;

            step.setData();
            if( parent != null )
                parent.table.repaint();
        }
    }


    /**
     * implements Interface ActionListener
     * <br>reagiert auf Buttons
     * @param evt beinhaltet den Button
     */
    public void actionPerformed( ActionEvent evt )
    {
        // Result 0 stores editor text changes, marks the step committed, closes the window,
        // optionally inserts the step into the owner's model, and releases the editor. Result 1
        // shows a warning and keeps the window open. Result 2 only logs, because the mandatory
        // panel already dealt with the user.
        if( "BUTTON_OK".equals(evt.getActionCommand()) )
        {
           int result = plausibel(true);
           if( result == 0 )
           {
              step.checkTextChanges(textEditor);
              step.commited = true;
              wnd.setVisible( false );
              wnd.dispose();
              if( stepToInsert )
                  step.addDataToModel( parent.getTableModel(), -1 );
              step.setStepEditor( null );
           }
           else if( result == 1 )
              JOptionPane.showMessageDialog( wnd,
                                             HelpDeskClient.getTranslation("WorkFlowSave"),
                                             HelpDeskClient.getTranslation("WorkTeilschritt")+" "+HelpDeskClient.getTranslation("Speichern"),
                                             JOptionPane.WARNING_MESSAGE );
           else
               HelpDeskClient.debugOut( this, "Nicht plausibler Workflow Schritt", true );

        }
    }


    /**
     * <br>initiiere den Editierbereich
     */
    private void setValues()
    {
        // Each call registers this editor as change listener on the field while loading the step's
        // value.
        getField( TBLWF_DETAILS_RES,   true ).setValue( step.resource );
        getField( TBLWF_DETAILS_ITIL,  true ).setValue( step.itil );
        getField( TBLWF_DETAILS_PRIO,  true ).setValue( step.prioritaet );
        getField( TBLWF_DETAILS_KLAS,  true ).setValue( step.klassifizierung );
        getField( TBLWF_DETAILS_KATE,  true ).setValue( step.kategorie );

        getField( TBLWF_DETAILS_BUN1, true ).setValue( step.bunFeld1 );
        getField( TBLWF_DETAILS_BUN2, true ).setValue( step.bunFeld2 );
        getField( TBLWF_DETAILS_BUN3, true ).setValue( step.bunFeld3 );
        getField( TBLWF_DETAILS_BUN4, true ).setValue( step.bunFeld4 );
        getField( TBLWF_DETAILS_KENNUNG, true ).setValue( step.kennung );
        getField( TBLWF_DETAILS_BETREFF, true ).setValue( step.betreff );

        // A new step with empty order text gets the editor defaults again; otherwise the stored
        // text is loaded with its HTML flag, so step.auftrag must not be null here.
        if( step.newStep && step.auftrag.length() == 0 )
            UtilSpellAndEditor.setEditorDefaults( step.instance, textEditor );
        else
            textEditor.setText( step.auftrag, step.html );

        // The date and time fields exist only in the longer column list, so style 5 skips them.
        if( style != 5 )
        {
            getField( TBLWF_SPAETESTENS, true ).setValue( step.spaetestens );
            getField( TBLWF_DEADLINE,    true ).setValue( step.deadline );
            getField( HelpDeskDialog.TBLBUN_ZEIT,    true ).setValue( step.sollZeit ); // Number
        }
    }


    /**
     * replace the text in the editor
     */
    protected void relaceOrderText( String txt, boolean html )
    {
        // Changes only the editor; step.auftrag takes the text on the next plausibel call.
        textEditor.setText( txt, html );
    }


    /**
     * get the corresponding Workflow Step
     * @return
     */
    public WorkflowStep getStep()
    {
        return step;
    }



    /**
     * get the corresponding DbFieldValue
     *
     * @param fieldname    id dbTable and DbColumn
     * @param init         is the Changelistener added
     * @return             the DbTFieldValues or null
     */
    protected DbFieldValues getField( String[] fieldname, boolean init )
    {
        // Returns the first matching field and, when init is true, registers this editor as its
        // change listener. It returns null for columns missing from the active list, and the
        // callers here use the result directly, so they only ask for columns that list contains.
        for( int i=0; i< myFields.length; i++ )
        {
           if( myFields[i].isDbField( fieldname ) )
           {
              if( init )
                  myFields[i].setChangeListener( this );
              return myFields[i];
           }
        }
        return null;
    }


    /**
     * are the requested changes allowed
     * @param changeTyp
     */
    public boolean isAllowed( int changeTyp )
    {
        // Every change is allowed, and notice does nothing.
        return true;
    }

    /**
     * notice the user about the requested changes
     * @param changeTyp
     * @param source
     */
    public void notice( int changeTyp, Object source )
    {
    }


    /**
     * the field-value is changed
     * @param changed
     */
    public void fieldValueChanged( Changeable changed )
    {
        // Dispatches by column name and writes the new value straight into the step, which is why
        // escape cannot undo edits.
        DbFieldValues field = changed.getField();
        boolean needRepaint = false;
        boolean deadlinereset = false;
        if( TBLWF_DETAILS_RES[1].equals(field.getColumnName()) )
        {
            step.resource    =  (DataObject)field.getValue();
            // With no dependency selected, a resource or priority change marks the deadline for
            // recalculation.
            deadlinereset = (firstReferenz.getSelectedIndex() == 0 && secondReferenz.getSelectedIndex()==0);
            needRepaint      = true;
        }
        else if( TBLWF_DETAILS_PRIO[1].equals(field.getColumnName()) )
        {
            step.prioritaet  =  (DataObject)field.getValue();
            deadlinereset = (firstReferenz.getSelectedIndex() == 0 && secondReferenz.getSelectedIndex()==0);
        }
        else if( TBLWF_DETAILS_BETREFF[1].equals(field.getColumnName()) )
        {
            // An emptied subject is refused by restoring the step's subject and returning before
            // the change flag is set; with no previous subject the empty value is simply not
            // stored.
            String str = field.getValue().toString();
            if( str.length() > 0 )
            {
                step.betreff = str;
                needRepaint = true;
            }
            else if( step.betreff != null )
            {
                field.setValue( step.betreff );
                return;
            }
        }
        else if( TBLWF_DETAILS_ITIL[1].equals(field.getColumnName()) )
            step.itil    =  (DataObject)field.getValue();
        else if( TBLWF_DETAILS_KLAS[1].equals(field.getColumnName()) )
            step.klassifizierung =  (DataObject)field.getValue();
        else if( TBLWF_DETAILS_KATE[1].equals(field.getColumnName()) )
        {
            step.kategorie =  field.getValue().toString();
            // A category change lets FieldUtilFunctions check the resource field against the new
            // category.
            FieldUtilFunctions.checkResourceForCategory( field, getField(TBLWF_DETAILS_RES, false) );
        }
        else if( TBLWF_DETAILS_BUN1[1].equals(field.getColumnName()) )
            step.bunFeld1 =  field.getValue().toString();
        else if( TBLWF_DETAILS_BUN2[1].equals(field.getColumnName()) )
            step.bunFeld2 =  field.getValue().toString();
        else if( TBLWF_DETAILS_BUN3[1].equals(field.getColumnName()) )
            step.bunFeld3 =  field.getValue().toString();
        else if( TBLWF_DETAILS_BUN4[1].equals(field.getColumnName()) )
            step.bunFeld4 =  field.getValue().toString();
        else if( TBLWF_DETAILS_KENNUNG[1].equals(field.getColumnName()) )
            step.kennung =  field.getValue().toString();
        else if( HelpDeskDialog.TBLBUN_ZEIT[1].equals(field.getColumnName()) )
        {
            Object obj = field.getValue();
            // Any non-number, including null, stores 0.
            step.sollZeit = ( obj instanceof Number ) ? (Number)obj : 0;
        }
        else if( TBLWF_SPAETESTENS[1].equals(field.getColumnName()) ||
                 TBLWF_DEADLINE[1].equals(field.getColumnName()) )
        {
            // Dates in the past are refused: the user gets an error message, the field is cleared
            // without notifying listeners, and the step receives null, e.g. yesterday's date is
            // rejected.
            Date date = (Date)field.getInternValue();
            if( date != null && date.getTime() < System.currentTimeMillis() )
            {
                field.requestFocus();
                JOptionPane.showMessageDialog( wnd, HelpDeskClient.getTranslation("ungueltig"), HelpDeskClient.getTranslation("msgLeereAnfSendenTit"), JOptionPane.ERROR_MESSAGE );
                field.setInternValue( null, false );
                date = null;
            }
            if( TBLWF_SPAETESTENS[1].equals(field.getColumnName()) )
                step.spaetestens = date;
            else
                step.deadline    = date;
        }
        // Set for every handled column, including ones matched by none of the branches above.
        step.changes = true;

        // For style 17 without dependencies the deadline is recomputed from priority and resource
        // and written back into the deadline field.
        if( deadlinereset && style == 17 )
        {
            // deadline muss neu gesetzt werden:
            step.deadline = step.getDeadlineFor( step.prioritaet, step.resource );
            getField( TBLWF_DEADLINE, false ).setValue( step.deadline );
        }

        // Style 17 always refreshes the step's data; style 1 never does here; other styles only
        // after a resource or subject change.
        if( (needRepaint && style != 1) ||
            style == 17 )
        {
           step.setData();
           if( parent != null )
               parent.table.repaint();
        }
    }

    /**
    * nested class to show the step in the dependency combobox
    */
    private class StepWraper
    {
        /**
         * Label shown in the combo; selectStep compares the wrapped step by identity, not by this
         * text.
         */
        private String display;
        private WorkflowStep step;
        StepWraper( WorkflowStep step, int nr )
        {
           this.step = step;
           // Placeholder shows a blank; a step without subject shows its number; subjects over 40
           // characters keep 37 plus "...", e.g. a 50-character subject of step 4 shows "4. " and
           // 37 characters and "...".
           if( step == null )
               display = " ";
           else if( step.betreff == null || step.betreff.length() == 0 )
               display = String.valueOf(nr);
           else
           if( step.betreff.length() > 40 )
              display = nr+". "+step.betreff.substring(0, 37)+"...";
           else
              display = nr+". "+step.betreff;
        }
        /**
         * The combo's default renderer displays this text.
         */
        public String toString()
        {
           return display;
        }
    }

}
