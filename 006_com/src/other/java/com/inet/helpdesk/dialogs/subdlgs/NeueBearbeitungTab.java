/*
 * Builds the panel where a new processing step is entered for a ticket: an action combo box, a
 * minutes field, a start time (vonZeit), an end date and time (bisZeit), a text editor and any
 * plugin components. The resulting status of the selected action decides which time fields are
 * enabled. getRealisierung reads the inputs, turns minutes or a start time into a start timestamp,
 * checks them in plausibilitaetsCheck and builds a ReaStep, then schedules setInitialState to
 * reset the inputs. newStepProduced reports whether unsaved input is left, and document listeners
 * keep the minutes and start-time entries from both being set.
 */
package com.inet.helpdesk.dialogs.subdlgs;

import com.inet.guilib.AsyncWorker;
import com.inet.helpdesk.components.DateTimeSelection;
import com.inet.helpdesk.components.LayoutComponent;
import com.inet.helpdesk.components.auftrag.ReaStep;
import com.inet.helpdesk.components.editor.SimpleEditor;
import com.inet.helpdesk.core.TicketVetoException;
import com.inet.helpdesk.core.VetoableTicketActionEvent;
import com.inet.helpdesk.core.components.SizesAndPositionFunctions;
import com.inet.helpdesk.core.control.AdditionalComponentHandler;
import com.inet.helpdesk.core.control.PluginStepEditing;
import com.inet.helpdesk.core.model.ActionModel;
import com.inet.helpdesk.core.model.StatusModel;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.FormatInputVerifier;
import com.inet.helpdesk.db.NumberRange;
import com.inet.helpdesk.dialogs.Auftragsbearbeitung;
import com.inet.helpdesk.dialogs.orderdata.TicketController;
import com.inet.helpdesk.dialogs.orderdata.TicketValues;
import com.inet.helpdesk.util.UtilFunctions;
import com.inet.helpdesk.util.UtilSpellAndEditor;
import com.inet.html.handler.PasteFileHandler;

import inet.HelpDeskClient;

import info.clearthought.layout.TableLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.Format;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.InputVerifier;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.NumberFormatter;

/**
 *
 * Ticketbearbeitung.
 */
public class NeueBearbeitungTab extends JPanel implements ItemListener, DocumentListener {

    private static final long serialVersionUID = 1L;

    /**
     * Upper bound of the minutes field's accepted range (0 to 2500), applied in the constructor
     * only when the field's verifier is a FormatInputVerifier.
     */
    private static Long                MAX_PROCCESSING_TIME = new Long( 2500 );

    /**
     * Eight columns: the label in 0, the action combo box in the stretching column 1, the minute
     * field placed from column 3, vonZeit in 5 and bisZeit in 7; the editor and plugin rows span
     * columns 0 to 7.
     */
    final static double[] COLUMNS = { TableLayout.PREFERRED, TableLayout.FILL, TableLayout.PREFERRED,
                        TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED,
                        TableLayout.PREFERRED };

    /**
     * Holds the ActionModel items; its selection drives configTimeFields through itemStateChanged.
     */
    private JComboBox aktionen;

    private SimpleEditor bearbeitungsText;

    /**
     * End date and time of the step; the start timestamp is derived from it when only minutes are
     * entered.
     */
    private DateTimeSelection bisZeit;

    /**
     * Start time of the step, disabled and cleared for actions whose resulting status is 150 or
     * 260.
     */
    private DateTimeSelection vonZeit;

    private Auftragsbearbeitung parentDlg;

    private HelpDeskClient instance;

    private LayoutComponent minuteField;

    private JFormattedTextField minuteTextField;

    /**
     * The time text field of vonZeit, not of bisZeit; document changes on it are routed to
     * handleFieldContentChanges and it is normalized by checkText.
     */
    private JFormattedTextField zeitBisTextField;

    /**
     * Kept so the document listeners can tell events from the minutes field apart from those of
     * the start-time field.
     */
    private Document minutenDocument;

    /**
     * Resulting status of the selected action after setActions; newStepProduced compares the
     * current status against it. Stays 200 when the selection has no resulting status.
     */
    private int initialStatus = 200;

    /**
     * True when the time formatter yields more than five characters for the current time, e.g.
     * "2:30 PM" rather than "14:30"; checkText then appends an AM or PM suffix.
     */
    private boolean am_pm_Format;

    /**
     * One-shot flag set by suppressCleaningUp; the next setInitialState only resets this flag and
     * leaves the inputs as they are.
     */
    private boolean supressNextClear = false;

    private String autoMailEmpfaenger = null;

    private final TicketController controller;

    /**
     * Index of the action treated as the unchanged default, set by setActions; a different
     * selection counts as a change in newStepProduced and forces noCheck in getRealisierung.
     */
    private int initialSelectionIndex;

    private List<AdditionalComponentHandler> additinalPluginComponents;

    /**
     * Records which check in newStepProduced last found pending input (1 to 6); getRealisierung
     * prints it with a stack trace when it returns no step, and the error paths of
     * plausibilitaetsCheck reset it to 0.
     */
    private int errorSearchFlag = 0;

    /**
     * Set after getRealisierung has built a step and cleared by setInitialState; while set,
     * newStepProduced reports no pending step even though the inputs still hold the old values.
     */
    private boolean waitForClear = false;

    /**
     * Konstruktor.
     * 
     * @param parentDlg
     *            Komponente
     * @param controller
     *            TicketController
     * @param instance
     *            HelpDeskClient
     * @param additinalPluginComponents
     *            List
     */
    public NeueBearbeitungTab( Auftragsbearbeitung parentDlg, TicketController controller, HelpDeskClient instance,
                               List<AdditionalComponentHandler> additinalPluginComponents )
    {
        // The plugin list must not be null: its size sets the row count before any component is
        // added.
        this.controller = controller;
        this.instance = instance;
        this.parentDlg = parentDlg;
        this.additinalPluginComponents = additinalPluginComponents;

        setBorder( UtilFunctions.DIALOG_CENTER_BORDER );
        // One row for the action line, one per plugin component and a final stretching row for the
        // editor; with two plugins there are four rows, plugins go to rows 1 and 2 and the editor
        // to row 3.
        double[] rows = new double[2 + additinalPluginComponents.size()];
        Arrays.fill( rows, TableLayout.PREFERRED );
        rows[rows.length - 1] = TableLayout.FILL;
        TableLayout tl = new TableLayout( COLUMNS, rows );

        tl.setHGap( 10 );
        tl.setVGap( 20 );
        setLayout( tl );

        add( new JLabel( instance.getTranslation( "AktBezeichnung" ) + ':' ), "0,0" );
        add( aktionen = new JComboBox(), "1,0" );
        aktionen.setName( "cmbAktionen" );

        // createMinuteField and createNewSimpleEditor are overridable and run from the
        // constructor, so an override sees the fields that are assigned later in the constructor
        // still unset.
        minuteField = createMinuteField( instance );
        minuteTextField = (JFormattedTextField)minuteField.getField();

        // The minutes range is enforced only through the field's own verifier; with any other
        // verifier no range is set here.
        InputVerifier inputVerifier = minuteTextField.getInputVerifier();
        if( inputVerifier instanceof FormatInputVerifier )
        {
            FormatInputVerifier fInputVerifier = (FormatInputVerifier)inputVerifier;
            fInputVerifier.setRange( new NumberRange( new Long( 0 ), MAX_PROCCESSING_TIME ) );
        }
        // The document is kept in a field so insertUpdate, removeUpdate and changedUpdate can tell
        // which field fired.
        minutenDocument = minuteTextField.getDocument();
        minutenDocument.addDocumentListener( this );
        minuteField.addComponentsToTableLayOut( 3, 0, this, 1 );

        add( vonZeit = new DateTimeSelection( false, instance ), "5,0" );
        add( bisZeit = new DateTimeSelection( true, instance ), "7,0" );
        bisZeit.setName( "bisZeit" );

        bearbeitungsText = createNewSimpleEditor( parentDlg, instance );
        bearbeitungsText.setName( "NewStepText" );
        // The editor goes in the last row, which is the only row with FILL height, spanning all
        // eight columns.
        add( bearbeitungsText, "0," + (rows.length - 1) + ",7," + (rows.length - 1) );

        for( int i = 0; i < additinalPluginComponents.size(); i++ )
        {
            AdditionalComponentHandler handler = additinalPluginComponents.get( i );
            add( handler.getComponent(), "0," + (i + 1) + ",7," + (i + 1) );
            // A plugin that is also a PasteFileHandler takes over paste handling in the editor;
            // with several such plugins the last one set wins.
            if( handler instanceof PasteFileHandler )
            {
                bearbeitungsText.setCustomPasteHandler( (PasteFileHandler)handler );
            }
        }
        // The listener is registered after the combo box is laid out but before any model is set;
        // setActions supplies the items later.
        aktionen.addItemListener( this );
        // The popup for editing the action's data is attached only for users holding privilege 1,
        // and to the combo box's first child component rather than the combo box itself.
        if( instance.hasPrivilege( 1 ) )
        {
            aktionen.getComponent( 0 ).addMouseListener( new MouseAdapter()
            {

                public void mousePressed( MouseEvent e )
                {
                    maybeShowPopup( e );
                }

                public void mouseReleased( MouseEvent e )
                {
                    maybeShowPopup( e );
                }
            } );
        }

        // Listens on vonZeit's time field too, so typing a start time clears the minutes and vice
        // versa.
        zeitBisTextField = vonZeit.getTimeTextField();
        zeitBisTextField.getDocument().addDocumentListener( this );

        am_pm_Format = vonZeit.getTimeFormatter().format( new Date() ).length() > 5;
    }

    /**
     * Prueft, ob der Deadline-Zeitpunkt eingehalten wird, abhaengig von der WV-Zeit.
     * 
     * @param deadl Object
     * @return boolean
     */
    public boolean isWiedervorlageDeadlineConflict( Object deadl )
    {
        // Returns true only when both dates are present, the deadline lies before the end time and
        // the user does not answer Yes; closing the dialog also counts as a conflict.
        Timestamp wv = bisZeit.getDateTime( false );
        if( wv != null && deadl != null )
        {
            if( ((Date)deadl).before( wv ) )
            {
                if( 0 != JOptionPane.showConfirmDialog( this,
                                                        instance.getTranslation( "msgDeadlineWiedervorlage" ),
                                                        instance.getTranslation( "DeadlineZeit" ),
                                                        JOptionPane.YES_NO_OPTION ) )
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Erstellt das Feld, wo die Bearbeitungszeit in Minuten eingegeben wird.
     * 
     * @param instance HelpDeskClient
     * 
     * @return LayoutComponent
     */
    protected LayoutComponent createMinuteField( HelpDeskClient instance )
    {

        // Factory for the minutes field; the constructor casts its getField() to
        // JFormattedTextField, so an override must return a component whose field is one.
        return new LayoutComponent( false, instance );

    }

    /**
     * Erzeugt den Editor auf der Bearbeitungsseite.
     * 
     * @param parentDlg Auftragsbearbeitung
     * 
     * @return SimpleEditor
     */
    protected SimpleEditor createNewSimpleEditor( Auftragsbearbeitung parentDlg, HelpDeskClient instance )
    {
        // Factory for the editor, called from the constructor before the plugin paste handlers are
        // attached.
        return new SimpleEditor( instance, "101", parentDlg );
    }

    /**
     * Gives callers direct access to the editor instance used for the step text.
     */
    public SimpleEditor getEditor()
    {
        return bearbeitungsText;
    }

    /**
     * Writes the editor content, the selected action's id, the minutes text and the raw date and
     * time texts of both selections; restoreSettings reads the same keys back.
     */
    public void setPropertiesForRestore( Properties props )
    {
        props.setProperty( "EDITOR_TEXT", bearbeitungsText.getText() );
        props.setProperty( "EDITOR_HTML", String.valueOf( bearbeitungsText.isHtml() ) );

        ActionModel selAktion = (ActionModel)aktionen.getSelectedItem();
        if( selAktion != null )
        {
            props.setProperty( "AKTIONEN_VALUE", String.valueOf( selAktion.getActionId() ) );
        }

        props.setProperty( "MINUTEN_TEXT", minuteTextField.getText() );

        props.setProperty( "BIS_DATE", bisZeit.getDateTextField().getText() );
        props.setProperty( "BIS_TIME", bisZeit.getTimeTextField().getText() );
        props.setProperty( "VON_DATE", vonZeit.getDateTextField().getText() );
        props.setProperty( "VON_TIME", vonZeit.getTimeTextField().getText() );

    }

    /**
     * The properties should come from setPropertiesForRestore; a non-numeric AKTIONEN_VALUE makes
     * Integer.parseInt throw.
     */
    public void restoreSettings( Properties props )
    {
        boolean isHtml = "true".equals( props.getProperty( "EDITOR_HTML" ) );
        bearbeitungsText.setText( props.getProperty( "EDITOR_TEXT" ), isHtml );

        // Clearing the selection first makes the following setSelectedIndex fire a selection
        // event, so configTimeFields runs for the restored action even when it was already
        // selected.
        aktionen.setSelectedIndex( -1 );
        // Without a stored action the action with id 1 is searched; when no item matches, the
        // combo box stays without selection.
        int aktionKey = props.getProperty( "AKTIONEN_VALUE" ) != null
                        ? Integer.parseInt( props.getProperty( "AKTIONEN_VALUE" ) )
                        : 1;
        DefaultComboBoxModel<ActionModel> model = (DefaultComboBoxModel<ActionModel>)aktionen.getModel();
        for( int i = 0; i < model.getSize(); i++ )
        {
            ActionModel aktion = (ActionModel)model.getElementAt( i );
            if( aktion.getActionId() == aktionKey )
            {
                aktionen.setSelectedIndex( i );
                break;
            }
        }
        // Setting the text alone may keep the formatter's old value, so an empty stored text also
        // clears the value that getValue returns.
        minuteTextField.setText( props.getProperty( "MINUTEN_TEXT" ) );
        if( "".equals( props.getProperty( "MINUTEN_TEXT" ) ) )
        {
            minuteTextField.setValue( null );
        }

        // The dates are restored after the action, because configTimeFields may have cleared the
        // end date for status 150; doing it the other way round would lose the restored value.
        bisZeit.getDateTextField().setText( props.getProperty( "BIS_DATE" ) );
        bisZeit.getTimeTextField().setText( props.getProperty( "BIS_TIME" ) );
        // Taking the restored value as the initial value keeps newStepProduced from treating it as
        // a changed end date.
        bisZeit.setInitalValues( bisZeit.getCurrentValue() );

        vonZeit.getDateTextField().setText( props.getProperty( "VON_DATE" ) );
        vonZeit.getTimeTextField().setText( props.getProperty( "VON_TIME" ) );
    }

    /*
     * (non-Javadoc)
     * @see
     * java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
     */
    public void itemStateChanged( ItemEvent e )
    {
        // nur die Selektion (ItemEvent.SELECTED) auswerten
        if( e.getStateChange() == 1 )
            configTimeFields( (ActionModel)e.getItem() );
    }

    /**
     * Switches the time inputs by the action's resulting status: 150 and 260 allow only an end
     * time, so minutes and vonZeit are cleared and disabled; other statuses enable them again.
     */
    private void configTimeFields( ActionModel aktion )
    {
        int folgeStatus = aktion.getResultingStatus().getStatusId();
        // The enabled state of vonZeit marks the current mode, so the branches below only act when
        // the mode really changes.
        boolean singleTimeAction = (folgeStatus == 150
                                    || folgeStatus == 260);
        if( vonZeit.isEnabled() && singleTimeAction )
        {
            if( minuteTextField.getValue() != null )
            {
                minuteTextField.setValue( null );
            }
            minuteField.setEnabled( false );
            vonZeit.clear();
            vonZeit.setEnabled( false );
        }
        else if( !vonZeit.isEnabled() && !singleTimeAction )
        {
            // minuteField and vonZeit are re-enabled together; their values were already cleared
            // when they were disabled.
            minuteField.setEnabled( true );
            vonZeit.setEnabled( true );
        }
        // For the two single-time statuses new end times get an offset of 86400000 ms (one day);
        // all other actions use no offset.
        bisZeit.setNewTimeOffset( singleTimeAction ? 86400000L : 0 );

        JFormattedTextField field = bisZeit.getDateTextField();
        // Status 150 starts with an empty end date; other statuses get the current minute when the
        // end date is empty and keep an existing one.
        if( folgeStatus == 150 )
        {
            field.setValue( null );
        }
        else if( field.getValue() == null )
        {
            // getMinutesDate supplies the value used as the default end time, also in
            // setInitialState and selectionNotify.
            bisZeit.setInitalValues( DateTimeSelection.getMinutesDate() );
        }
    }

    /**
     * Builds and registers a new step from the current inputs, or returns null when the check
     * fails or an exception is caught; it expects a selected action and calls
     * plausibilitaetsCheck, which may show dialogs.
     */
    public ReaStep getRealisierung( DataObject resource, final int bunid, final int aufID,
                                    ResultSet userData, boolean noCheck, TicketValues ticket,
                                    AsyncWorker<?, ?> executingWorker )
    {
        ActionModel aktion = (ActionModel)aktionen.getSelectedItem();
        int status = aktion.getResultingStatus().getStatusId();
        // The argument passed to getDateTime is false only for status 150, the same choice
        // newStepProduced makes.
        final Timestamp bis = bisZeit.getDateTime( status != 150 );

        Timestamp von = null;
        // Choosing an action other than the initial one counts as input, so the empty-input test
        // in plausibilitaetsCheck does not drop the step.
        noCheck |= aktionen.getSelectedIndex() != initialSelectionIndex;
        Date timeVon = vonZeit.getTime();
        String text = minuteTextField.getText();
        Object minutes = null;

        // The minutes are parsed from the text, not read from getValue, so text that has not been
        // committed yet still counts; unparsable text leaves minutes null.
        if( text.trim().length() > 0 )
        {
            Format format = ((NumberFormatter)minuteTextField.getFormatter()).getFormat();
            try
            {
                minutes = format.parseObject( text );
            }
            catch( Exception e1 )
            {
                // ignore
            }
        }

        // A start time or minutes only count while vonZeit is enabled, so for status 150 and 260
        // the start equals the end.
        boolean timeSet = vonZeit.isEnabled() && ( timeVon != null || minutes != null );
        von = getVonTimestamp( bis, timeVon, minutes, timeSet );

        // textAvailable decides whether the editor text is stored in the step; contentAvailable
        // also accepts content found by contentAvailable, e.g. HTML without plain text, and only
        // feeds the checks.
        boolean textAvailable = UtilSpellAndEditor.containsText( bearbeitungsText );
        boolean contentAvailable = textAvailable || UtilSpellAndEditor.contentAvailable( bearbeitungsText.getText(),
                                                                                         bearbeitungsText.isHtml(),
                                                                                         true, 1 );

        // Only after a passing check are plugins, the flat rate and the step touched; on failure
        // nothing is created.
        if( plausibilitaetsCheck( ticket, von, bis, minutes, contentAvailable, aktion, timeSet, noCheck, status ) )
        {
            try
            {
                // PlugIn Ergänzungen
                for( AdditionalComponentHandler handler : additinalPluginComponents )
                {
                    if( handler instanceof PluginStepEditing )
                    {
                        ((PluginStepEditing)handler).stepCreation( bearbeitungsText, false );
                    }
                }

                // Index 0 of the returned array is only tested for null and index 1 is passed on
                // as is to addRealisierung.
                Object[] pausch = instance.getAktionsPauschale( aktion, -1, userData );
                // A resource is attached only when the step lasts more than 30000 ms (30 seconds)
                // or the flat-rate entry at index 1 is set; a 10-minute step gives 600000 ms and
                // gets the resource key.
                boolean needsResID = bis.getTime() - von.getTime() > 30000 || pausch[1] != null;
                int id = needsResID ? resource.key : 0;

                // The editor text is stored only when it holds text; content without text gives an
                // empty string.
                ReaStep step = new ReaStep( instance, parentDlg, -1, null,
                                            (textAvailable ? bearbeitungsText.getText() : ""),
                                            bearbeitungsText.isHtml(), true, true, aktion, (needsResID ? resource
                                                            : null), von, bis, null, null, autoMailEmpfaenger, null,
                                            null, id );
                step.setFilterFlag( 2 );

                // Registers the step with the main tab panel before the plugins are told it is
                // finished, so stepFinished receives the step's id.
                instance.getMainTabPanel().addRealisierung( bunid, aufID, pausch[0] != null, textAvailable, pausch[1],
                                                            step );

                // PlugIn Ergänzungen
                for( AdditionalComponentHandler handler : additinalPluginComponents )
                {
                    if( handler instanceof PluginStepEditing )
                    {
                        ((PluginStepEditing)handler).stepFinished( aufID, step.getReaId(), executingWorker );
                    }
                }

                // The editor text is read again after addRealisierung and the plugin calls, before
                // the reset scheduled below clears the editor.
                step.setWas( bearbeitungsText.getText() );

                // Zurücksetzen der Eingabekomponenten
                SwingUtilities.invokeLater( new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            setInitialState();
                        }
                        catch( Exception e )
                        {
                            e.printStackTrace();
                        }
                    }
                } );
                // Set before returning so newStepProduced ignores the old inputs until the queued
                // setInitialState has run on the event thread.
                waitForClear = true;
                return step;
            }
            catch( Exception er )
            {
                JOptionPane.showMessageDialog( this, instance.getTranslation( "Fehler" ) + " " + er.getMessage(),
                                               instance.getTranslation( "Fehler" ), JOptionPane.ERROR_MESSAGE );
                HelpDeskClient.stacktraceOut( er, "NeueBearbeitungTab", this.instance );
            }
        }

        // Debug output of the last newStepProduced finding when no step was built.
        if( errorSearchFlag > 0 )
        {
            new Throwable( "################### Type: " + errorSearchFlag + " ############################" )
                            .printStackTrace();
        }
        return null;
    }

    /**
     * Derives the start timestamp. With minutes, start = end minus minutes, e.g. end 10:00 and 30
     * minutes give 10:00 minus 1800000 ms = 9:30. Without minutes, the start date (or the end date
     * when empty) plus the time of day plus the zone offset is used, corrected for daylight saving
     * time.
     */
    private Timestamp getVonTimestamp( Timestamp bis, Date timeVon, Object minutes, boolean timeSet )
    {
        Timestamp von;
        // When timeSet is true and minutes is null, timeVon is non-null, because timeSet requires
        // one of the two.
        if( timeSet )
        {
            Date datumVon = vonZeit.getDate();
            if( datumVon == null )
            {
                datumVon = bisZeit.getDate();
            }
            if( minutes == null )
            {
                // The time of day is kept as milliseconds from the epoch, so the zone offset is
                // added to place it on the chosen date.
                long value = datumVon.getTime() + timeVon.getTime() + HelpDeskClient.getZoneOffset();
                // Sommer- und Winterzeitkorrektur
                value = vonZeit.handleDst( datumVon, value );
                von = new Timestamp( value );
            }
            else
            {
                // intValue truncates a fractional minutes value; the factor is a long so large
                // minute counts cannot overflow int.
                von = new Timestamp( bis.getTime() - ( (Number)minutes ).intValue() * 60000L );
            }
        }
        else
        {
            // Without time input the step has zero length, which the empty-input test in
            // plausibilitaetsCheck uses.
            von = new Timestamp( bis.getTime() );
        }
        return von;
    }

    /**
     * Notifies the helpdesk that the selected action is executed.
     * 
     * @param ticket TicketValues
     * @throws TicketVetoException if the action was vetoed
     */
    public void fireHelpdeskActionEvent( TicketValues ticket ) throws TicketVetoException
    {
        // Passes the selected action to the controller, which may veto it with a
        // TicketVetoException before the step is saved.
        controller.fireTicketActionEvent( aktionen.getSelectedItem(),
                                          ticket,
                                          VetoableTicketActionEvent.ActionType.HelpdeskAction );
    }

    /**
     * Prueft die Eingaben fuer einen neuen Bearbeitungsschritt.
     * 
     * @param ticket TicketValues
     * @param von Beginn
     * @param bis Ende
     * @param minuten eingegebene Minuten oder null
     * @param inputAvailable boolean
     * @param aktion gewaehlte Aktion
     * @param zeiten true, wenn eine Zeitangabe gemacht wurde
     * @param noTextRequired boolean
     * @param status Folgestatus der Aktion
     * 
     * @return boolean
     */
    private boolean plausibilitaetsCheck( TicketValues ticket, Timestamp von, Timestamp bis, Object minuten,
                                          boolean inputAvailable, ActionModel aktion, boolean zeiten,
                                          boolean noTextRequired, int status )
    {
        // keine Eingabe -> kein Schritt
        if( !noTextRequired && (status == 200) && !inputAvailable && minuten == null
            && von.equals( bis ) )
        {
            // Silent refusal without a dialog: status 200, no text needed, nothing in the editor,
            // no minutes and zero length means there is no step to create.
            return false;
        }

        // Wiedervorlage Datum vergangen
        if( status == 150 && von.getTime() < System.currentTimeMillis() )
        {
            // Error dialogs are queued with invokeLater so the method returns false at once; focus
            // is moved to the field at fault.
            SwingUtilities.invokeLater( new Runnable()
            {
                public void run()
                {
                    JOptionPane.showMessageDialog( NeueBearbeitungTab.this,
                                                   instance.getTranslation( "errDatumWT" ),
                                                   instance.getTranslation( "E_Fehler" ), JOptionPane.ERROR_MESSAGE );
                    bisZeit.getDateTextField().requestFocus();
                }
            } );
            errorSearchFlag = 0;
            return false;
        }

        // Actions that demand text reject a step without editor content, even when times were
        // entered.
        if( !inputAvailable && aktion.isTextInputNeeded() )
        {
            SwingUtilities.invokeLater( new Runnable()
            {
                public void run()
                {
                    JOptionPane.showMessageDialog( NeueBearbeitungTab.this,
                                                   instance.getTranslation( "PflichtTextMsg" ),
                                                   instance.getTranslation( "PflichtText" ),
                                                   JOptionPane.ERROR_MESSAGE );
                    bearbeitungsText.requestFocus();
                }
            } );
            errorSearchFlag = 0;
            return false;
        }

        // diese Status gelten als Zeitangabe
        if( status == 150 || status == 260 )
        {
            zeiten = true;
        }

        // The order matters: an end before the start is rejected first, a span of more than 10
        // hours (36000000 ms) needs a Yes answer, and only shorter spans reach the option check
        // below.
        if( bis.before( von ) )
        {
            SwingUtilities.invokeLater( new Runnable()
            {
                public void run()
                {
                    JOptionPane.showMessageDialog( NeueBearbeitungTab.this,
                                                   instance.getTranslation( "errZeitBis_Vor" ),
                                                   instance.getTranslation( "E_Fehler" ), JOptionPane.ERROR_MESSAGE );
                }
            } );
            errorSearchFlag = 0;
            return false;
        }
        else if( (bis.getTime() - von.getTime()) > 10 * 60 * 60 * 1000 )
        {
            // The long-span confirmation is shown synchronously and its answer is the result, so
            // the option check below is skipped for such spans.
            return JOptionPane.showConfirmDialog( this, instance.getTranslation( "BestaetigeDatum" ),
                                                  instance.getTranslation( "Zeitraum" ),
                                                  JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION;
        }
        else
        {
            // With option 8388608 set, a step without any time input is refused; statuses 150 and
            // 260 count as time input through the assignment above.
            if( !zeiten && instance.isOptionSet( 8388608 ) )
            {
                SwingUtilities.invokeLater( new Runnable()
                {
                    public void run()
                    {
                        JOptionPane.showMessageDialog( NeueBearbeitungTab.this,
                                                       instance.getCombinedTranslation( "msgLeerePflicht",
                                                                                        instance.getTranslation( "min" ) ),
                                                       instance.getTranslation( "msgLeereAnfSendenTit" ),
                                                       JOptionPane.ERROR_MESSAGE );
                        minuteTextField.requestFocus();
                    }
                } );
                errorSearchFlag = 0;
                return false;
            }
        }
        return true;
    }

    /**
     * Prüft, ob noch nicht gültige Bearbeitungsschritte vorliegen - z.B. weil der Benutzer noch einen Text
     * eingetragen hat, die Bearbeitungszeit nicht geleert hat oder die Aktion geändert hat.
     * 
     * @param testShowing boolean true, wenn bei sichtbarem Tab immer der eingestellte Status geliefert werden soll
     * @return int Status der eingestellten Aktion oder -1 falls kein eingestellter Schritt
     */
    public int newStepProduced( boolean testShowing )
    {
        // Returns the resulting status of the selected action when unsaved input is found,
        // otherwise -1; errorSearchFlag records which check found it.
        errorSearchFlag = 0;
        // Without actions there can be no step, and after getRealisierung the old inputs are
        // ignored until setInitialState runs.
        if( aktionen.getItemCount() == 0 || waitForClear )
        {
            return -1;
        }

        // Zeiteingabe normalisieren
        checkText( zeitBisTextField, vonZeit.getTimeFormatter() );

        // Normalizes the start-time text first so the checks below read a parsed value.
        ActionModel currentAction = (ActionModel)aktionen.getSelectedItem();
        int eingestellterStatus = currentAction.getResultingStatus().getStatusId();
        // When the caller asks for it, a visible tab always counts as pending input.
        if( testShowing && isShowing() )
        {
            errorSearchFlag = 1;
            return eingestellterStatus;
        }

        // Same end time as getRealisierung uses, so the start-equals-end test matches what would
        // be saved.
        Timestamp bis = bisZeit.getDateTime( eingestellterStatus != 150 );
        Date timeVon = vonZeit.getTime();
        Object minutes = minuteTextField.getValue();
        // Minuteneingabfeld leer und Beginndatum gleich Enddatum -> Kein Eintrag
        boolean timeSet = vonZeit.isEnabled() && ( timeVon != null || minutes != null );
        // Any minutes value, or a start date whose derived start differs from the end, means time
        // was entered.
        if( (minuteTextField.getValue() != null)
            || (vonZeit.isEnabled() && (vonZeit.getDate() != null)
                && !getVonTimestamp( bis, timeVon, minutes, timeSet ).equals( bis )) )
        {
            errorSearchFlag = 2;
            return eingestellterStatus;
        }
        // Abweichung des Enddatums vom Ausgangswert
        Timestamp ts = bisZeit.getDate() != null ? bisZeit.getDateTime( eingestellterStatus != 150 )
                        : null;

        // An end date moved by one minute or more from its initial value sets flag 3; the flag is
        // overwritten by 4 when the status also differs.
        if( ts != null && bisZeit.getInitialDate() != null )
        {
            long dif = bisZeit.getInitialDate().getTime() - ts.getTime();

            // The difference is in milliseconds, so 60000 is one minute in either direction.
            if( dif >= 60000 || dif <= -60000 )
            {
                errorSearchFlag = 3;
            }
        }

        // An action with a different resulting status than the one selected by setActions counts
        // as a change.
        boolean noChanges = (eingestellterStatus == initialStatus);
        if( !noChanges )
        {
            errorSearchFlag = 4;
        }

        // Abbruchbedingung nur wenn nichts geändert vorliegt
        noChanges = noChanges && aktionen.getSelectedIndex() == initialSelectionIndex;
        // Flags 5 and 6 are only set when no earlier check set a flag, so the first finding is
        // kept.
        if( !noChanges && errorSearchFlag == 0 )
        {
            errorSearchFlag = 5;
        }

        // Editor content is the last check; with the same action and no content nothing is
        // pending.
        noChanges = noChanges
                    && !UtilSpellAndEditor.contentAvailable( bearbeitungsText.getText(), bearbeitungsText.isHtml(),
                                                             true, 1 );
        if( !noChanges && errorSearchFlag == 0 )
        {
            errorSearchFlag = 6;
        }

        // noChanges is false whenever the status, the selection or the editor content differ,
        // giving the current status.
        return noChanges ? -1 : eingestellterStatus;
    }

    /**
     * Diese Funktion bewirkt, dass der Bearbeitungstab beim nächsten Aufruf von setInitialState nicht auf den
     * Ausgangszustand zurückgesetzt wird.
     */
    public void suppressCleaningUp()
    {
        // Affects only the next call of setInitialState, which resets the flag.
        supressNextClear = true;
    }

    /**
     * Setzt die Eingabekomponenten auf den Ausgangszustand zurück, sofern dies nicht einmalig unterdrückt wurde.
     */
    public void setInitialState()
    {
        // A suppressed reset keeps waitForClear set as well, so newStepProduced keeps ignoring the
        // inputs.
        if( supressNextClear )
        {
            supressNextClear = false;
        }
        else
        {
            // Resets minutes, start time, editor and plugin keys; the selected action is left as
            // it is.
            waitForClear = false;
            ((JFormattedTextField)minuteField.getField()).setValue( null );
            vonZeit.clear();
            // A visible tab gets the current minute as end time; a hidden one gets an empty end
            // field.
            if( isShowing() )
            {
                bisZeit.setInitalValues( DateTimeSelection.getMinutesDate() );
            }
            else
            {
                bisZeit.clear();
            }
            // Editor defaults are set through UtilSpellAndEditor, not by clearing the editor text
            // directly.
            UtilSpellAndEditor.setEditorDefaults( instance, bearbeitungsText );
            // Each plugin gets a null key so no state from the previous step remains.
            for( AdditionalComponentHandler handler : additinalPluginComponents )
            {
                handler.setCurrentKey( null );
            }
        }
    }

    /**
     * Tasks, when the parent component or tab is selected.
     */
    public void selectionNotify()
    {
        // Expects a selected action; for status 150 and 260 the end time must also be set, since
        // getDateTime's result is used without a null test.
        ActionModel aktion = (ActionModel)aktionen.getSelectedItem();
        int status = aktion.getResultingStatus().getStatusId();
        // A future end time of these statuses is kept when the tab is shown again; a past one is
        // replaced by the current minute.
        if( status == 150 || status == 260 )
        {
            Timestamp bis = bisZeit.getDateTime( false );
            if( bis.getTime() > System.currentTimeMillis() )
            {
                return;
            }
        }
        bisZeit.setInitalValues( DateTimeSelection.getMinutesDate() );
    }

    /**
     * Keeps minutes and start time mutually exclusive: typing a parsable entry in one field clears
     * the other when it holds a value, e.g. entering 15 minutes while vonZeit has 9:00 clears
     * vonZeit.
     */
    private void handleFieldContentChanges( JFormattedTextField field, Format format )
    {
        String str = field.getText();
        str = str.trim();
        try
        {
            // Only acts when the other field already has a value, which also stops the clearing
            // from bouncing back through the listener.
            if( (field == minuteTextField && zeitBisTextField.getValue() != null)
                || (field == zeitBisTextField && minuteTextField.getValue() != null) )
            {
                if( str.length() > 0 )
                {
                    // parseObject throws on text the format cannot read, so the other field is
                    // only cleared for usable input.
                    format.parseObject( str );
                    if( field == minuteTextField )
                    {
                        vonZeit.clear();
                    }
                    else
                    {
                        minuteTextField.setValue( null );
                    }
                }
            }
        }
        catch( Exception e )
        {
            // ignore
        }
    }

    /**
     * Normalizes a loosely typed time to the formatter's form and clears the field when it cannot
     * be a time. "9:5" becomes 9:50, "9:7" becomes 9:07, "1" becomes 1:00 and "930" is cut to "93"
     * and cleared; with AM/PM, "14:30" becomes "2:30 PM".
     */
    public void checkText( JFormattedTextField field, Format format )
    {
        String str = field.getText();
        str = str.trim();
        // Empty text is left untouched, so an empty field stays empty.
        if( str.length() == 0 )
        {
            return;
        }

        char[] hours = { '0', '0' };
        char[] minutes = { '0', '0' };

        // Text not starting with a digit is cleared rather than parsed.
        if( str.charAt( 0 ) > '9' || str.charAt( 0 ) < '0' )
        {
            field.setText( "" );
            return;
        }

        // With a second colon everything after the first colon is dropped, so no minutes remain
        // and they default to 00.
        int doppelPunkt = str.indexOf( ':' );
        if( doppelPunkt != str.lastIndexOf( ':' ) )
        {
            // 2 x Doppelpunkt -> erster Doppelpunkt soll gelten
            str = str.substring( 0, doppelPunkt + 1 );
        }

        // Mehr als 2 Stellen ohne Doppelpunkt an passender Stelle -> auf 2 Stellen kuerzen
        if( (doppelPunkt == -1 || doppelPunkt > 2) && str.length() > 2 )
        {
            // Only the first two characters are kept as hours, e.g. "1230" becomes "12" and gives
            // 12:00.
            str = str.substring( 0, 2 );
            doppelPunkt = -1;
        }
        // A single character is an hour with no minutes; two or more are split at the colon.
        if( str.length() > 1 )
        {
            // A colon at index 1 means a one-digit hour, stored as the second hour digit with a
            // leading 0.
            if( doppelPunkt == 1 )
            {
                hours[1] = str.charAt( 0 );
            }
            else
            {
                hours[0] = str.charAt( 0 );
                hours[1] = str.charAt( 1 );
            }
            // Minutes are read only when something follows the colon; more than two minute
            // characters are ignored.
            if( doppelPunkt > -1 && str.length() > doppelPunkt + 1 )
            {
                int rest = str.length() - (doppelPunkt + 1);
                char chA = str.charAt( doppelPunkt + 1 );
                // A single minute digit from 0 to 5 is taken as tens (":3" gives 30); 6 to 9 as
                // units (":7" gives 07). 5 falls into the first branch.
                if( rest == 1 )
                {
                    if( chA <= '5' && chA >= '0' )
                    {
                        minutes[0] = chA;
                    }
                    else if( chA <= '9' && chA >= '5' )
                    {
                        minutes[1] = chA;
                    }
                }
                else
                {
                    minutes[0] = str.charAt( doppelPunkt + 1 );
                    minutes[1] = str.charAt( doppelPunkt + 2 );
                }
            }
        }
        else
        {
            // A single character replaces the two-digit hour array, e.g. "7" gives 7.
            hours = new char[] { str.charAt( 0 ) };
        }
        // stunden starts at 30 so a parse failure of the hours falls into the range check below
        // and clears the field; when the minutes fail first, both stay at their start values.
        int minute = 0, stunden = 30;
        try
        {
            minute = Integer.parseInt( new String( minutes ) );
            stunden = Integer.parseInt( new String( hours ) );
        }
        catch( Exception e )
        {
            // ignore
        }
        // Minutes over 59 are dropped to 0 instead of clearing the field.
        if( minute > 59 )
        {
            minute = 0;
        }
        // 24:00 is still accepted; anything after it, or above 24 hours, clears the field.
        if( stunden > 24 || (stunden == 24 && minute > 0) )
        {
            field.setText( "" );
            return;
        }

        // Normalisieren auf HH:MM
        String ende = "";
        // In the 12-hour format 0 gets AM, 12 and 13 to 23 get PM, and hours 1 to 11 take the
        // suffix of the current time.
        if( am_pm_Format )
        {
            if( stunden == 0 )
            {
                ende = " AM";
            }
            else if( stunden == 12 )
            {
                ende = " PM";
            }
            else if( stunden > 12 )
            {
                stunden -= 12;
                ende = " PM";
            }
            else
            {
                // Formats the current time and keeps its last three characters, i.e. the space and
                // the AM or PM marker.
                ende = format.format( new Date() );
                ende = ende.substring( ende.length() - 3 );
            }
        }
        StringBuffer buf = new StringBuffer();
        // Builds H:MM plus the suffix; the hour keeps no leading zero, e.g. 9:05.
        buf.append( stunden ).append( ':' ).append( minute < 10 ? "0" + minute : String.valueOf( minute ) ).append( ende );
        try
        {
            // Setting the parsed value lets the formatter redisplay the time; a string the format
            // rejects clears the field.
            field.setValue( format.parseObject( buf.toString() ) );
        }
        catch( Exception ex )
        {
            field.setText( "" );
        }
    }

    /**
     * 
     * @param allAllowedActions ActionModel[]
     */
    public void setActions( ActionModel[] allAllowedActions )
    {
        // Fills the combo box with the non-internal actions and picks as initial selection the
        // first one whose resulting status is 200 and which is the same instance the data cache
        // returns for its id.
        initialSelectionIndex = -1;
        CachedDataDisposer cache = instance.getDataCache();

        Vector<ActionModel> nowAvailable = new Vector<ActionModel>();
        for( int i = 0; i < allAllowedActions.length; i++ )
        {
            if( !allAllowedActions[i].isIntern() )
            {
                ActionModel act = allAllowedActions[i];
                // Compares with == against the cache entry, so an equal but distinct object is not
                // chosen.
                if( initialSelectionIndex == -1 && act.getResultingStatus().getStatusId() == 200
                    && cache.getAction( act.getActionId() ) == act )
                {
                    initialSelectionIndex = nowAvailable.size();
                }
                nowAvailable.addElement( act );
            }
        }
        // A new DefaultComboBoxModel built from a non-empty vector selects its first element.
        aktionen.setModel( new DefaultComboBoxModel<ActionModel>( nowAvailable ) );
        // Index 0 needs no explicit selection because the new model already selects the first
        // item; when no action matched, index 0 becomes the initial index.
        if( initialSelectionIndex > 0 )
        {
            aktionen.setSelectedIndex( initialSelectionIndex );
        }
        else if( nowAvailable.size() > 0 )
        {
            initialSelectionIndex = 0;
        }

        // Null only when no non-internal action was given; initialStatus then keeps its previous
        // value.
        ActionModel aktion = (ActionModel)aktionen.getSelectedItem();
        if( aktion != null )
        {
            StatusModel resultingStatus = aktion.getResultingStatus();
            if( resultingStatus != null )
            {
                initialStatus = resultingStatus.getStatusId();
            }

            // Called explicitly so the time fields match the selected action even if no selection
            // event was fired.
            configTimeFields( aktion );
        }
    }

    /**
     * Reduces the currently available actions to the actions a slave/acceptor is allowed to trigger.
     * 
     * @param allAllowedActions Array
     */
    public void reduceActionsForSlave( ActionModel[] allAllowedActions )
    {
        // Keeps only non-internal actions whose resulting status lies between 100 and 300
        // exclusive, leaving out 150; e.g. 200 and 260 stay, 100, 150 and 300 are dropped.
        Vector<ActionModel> nowAvaillable = new Vector<ActionModel>();
        ActionModel akt;
        int folgeStatus;
        for( int i = 0; i < allAllowedActions.length; i++ )
        {
            akt = allAllowedActions[i];
            folgeStatus = akt.getResultingStatus().getStatusId();
            if( !akt.isIntern() && folgeStatus > 100)
            {
                if( folgeStatus < 300 )
                {
                    if(folgeStatus != 150)
                    {
                        nowAvaillable.addElement( allAllowedActions[i] );
                    }
                }
            }
        }
        // Only the model is replaced; initialSelectionIndex and initialStatus still refer to the
        // list set by setActions.
        aktionen.setModel( new DefaultComboBoxModel<ActionModel>( nowAvaillable ) );
    }

    /*
     * (non-Javadoc)
     * @see javax.swing.event.DocumentListener#insertUpdate(javax.swing.event.DocumentEvent)
     */
    public void insertUpdate( DocumentEvent e )
    {
        // Every event not from the minutes document comes from vonZeit's time field, the only
        // other document this listener is added to.
        if( e.getDocument() == minutenDocument )
        {
            handleFieldContentChanges( minuteTextField, minuteField.getFormat() );
        }
        else
        {
            handleFieldContentChanges( zeitBisTextField, vonZeit.getTimeFormatter() );

        }
    }

    /*
     * (non-Javadoc)
     * @see javax.swing.event.DocumentListener#removeUpdate(javax.swing.event.DocumentEvent)
     */
    public void removeUpdate( DocumentEvent e )
    {
        // Deletions are handled like insertions, so clearing text follows the same rules as
        // typing.
        if( e.getDocument() == minutenDocument )
        {
            handleFieldContentChanges( minuteTextField, minuteField.getFormat() );
        }
        else
        {
            handleFieldContentChanges( zeitBisTextField, vonZeit.getTimeFormatter() );
        }
    }

    /*
     * (non-Javadoc)
     * @see javax.swing.event.DocumentListener#changedUpdate(javax.swing.event.DocumentEvent)
     */
    public void changedUpdate( DocumentEvent e )
    {
        // Attribute changes take the same path as text changes.
        if( e.getDocument() == minutenDocument )
        {
            handleFieldContentChanges( minuteTextField, minuteField.getFormat() );
        }
        else
        {
            handleFieldContentChanges( zeitBisTextField, vonZeit.getTimeFormatter() );
        }
    }

    /**
     * Called on both press and release because platforms differ on which mouse event is the popup
     * trigger.
     */
    private void maybeShowPopup( MouseEvent e )
    {
        // Builds a new popup with one item each time the trigger occurs.
        if( e.isPopupTrigger() )
        {
            JPopupMenu pm = new JPopupMenu();
            pm.add( new JMenuItem( new OptionsShowAction( instance.getTranslation( "DatenBearbeiten" ) ) ) );
            pm.show( e.getComponent(), e.getX(), e.getY() );
        }
    }

    /**
     * Zeigt den Optionsdialog zur gewaehlten Aktion.
     */
    private class OptionsShowAction extends AbstractAction
    {

        /**
         * Opens the option dialog for the action selected at the moment the menu item is used.
         */
        private static final long serialVersionUID = 1L;

        /**
         * 
         * Creates a new instance of OptionsShowAction
         * 
         * @param lab Beschriftung
         */
        public OptionsShowAction( String lab )
        {
            super( lab );
        }

        /*
         * (non-Javadoc)
         * @see
         * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent
         * )
         */
        public void actionPerformed( ActionEvent e )
        {
            // These two values are passed unchanged to showOptionDialog.
            String[] str = new String[] { "256", "255" };
            ActionModel akt = (ActionModel)aktionen.getSelectedItem();
            // The action's name is used for both name arguments of the DataObject.
            DataObject dao = new DataObject( akt.getActionId(), akt.getName(), akt.getName(),
                                             1, null, true );
            // Slot 0 of the DataObject's object array holds the action itself, so the dialog gets
            // the full ActionModel.
            dao.getObjects()[0] = akt;
            // The dialog is shown over the frame that contains this panel.
            instance.showOptionDialog( null, SizesAndPositionFunctions.getFrame( NeueBearbeitungTab.this ), str, dao );
        }
    }

    /**
     * Reset the selected action to the initial settings for enabling another ticket processing.
     */
    public void resetActionBox()
    {
        // Index 0 also covers the case where no default action was found; selecting fires
        // configTimeFields when the selection changes.
        if( initialSelectionIndex > 0 )
        {
            aktionen.setSelectedIndex( initialSelectionIndex );
        }
        else
        {
            aktionen.setSelectedIndex( 0 );
        }

        // Clears the minutes value and the start date and time, leaving the end time and the
        // editor as they are.
        minuteTextField.setValue( null );
        vonZeit.setDateTime( null );
    }
}
