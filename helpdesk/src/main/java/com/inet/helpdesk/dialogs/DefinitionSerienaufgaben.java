/*
 * Edits recurring task definitions in a dialog with a record list on the left and, on the right,
 * database fields, a body editor, day/week/month interval controls and start, next and end time
 * fields. A DataEditHandler loads each record, and notice(DATA_LOAD) copies its interval columns
 * into the radio buttons, combo boxes and count fields. Edits to those controls reach
 * itemStateChanged or fieldValueChanged, which call calculateNextTime to put the next due time
 * into nextZeit using the shared Calendar cal. save checks input with plausi, writes the body and
 * interval columns through updateTimeChanges, then commits with updateChanges. The loading,
 * donotCheck and itemListener flags stop recalculation, button checks or a second listener
 * registration while the code itself changes controls, and initDialog must run before any other
 * method because it creates every component.
 */
package com.inet.helpdesk.dialogs;

import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.components.ControllerButtonPanel;
import com.inet.helpdesk.components.editor.SimpleEditor;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.Changeable;
import com.inet.helpdesk.db.DataEditHandler;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.DbFieldPanelAdapter;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.db.DbFieldValuesFactory;
import com.inet.helpdesk.db.FieldUtilFunctions;
import com.inet.helpdesk.dialogs.orderdata.model.UserModel;
import com.inet.helpdesk.dialogs.subdlgs.FieldContainer;
import com.inet.helpdesk.dialogs.subdlgs.NewEntryInputBox;
import com.inet.helpdesk.shared.search.rpc.UserListEntry2;
import com.inet.helpdesk.usersearch.DbFieldValuesUserSearchPanelController;
import com.inet.helpdesk.util.ChangePermission;
import com.inet.helpdesk.util.ComponentAdjustment;
import com.inet.helpdesk.util.UserDataUtilities;
import com.inet.helpdesk.util.UtilFunctions;
import com.inet.helpdesk.util.UtilSpellAndEditor;
import com.inet.jj.cli.JJResultSet;

import inet.HelpDeskClient;

import info.clearthought.layout.TableLayout;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.Format;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Registers itself as the listener for radio buttons, combo boxes, the subject document, the count
 * and time fields, and as the change-permission and new-user callback, so every event and handler
 * request comes back to one instance.
 */
public class DefinitionSerienaufgaben extends HelpDeskDialog implements ItemListener, ChangePermission, DocumentListener, DbFieldValuesUserSearchPanelController.NewUserCreator
{
    private static final long serialVersionUID = 1L;

    /* tblSerienaufgaben tblUser, tblResource, tblPriority,
       tblITILstatus tblCategory tblBusiness1-4
       tblSerienaufgaben Kennung, Zeit*/
    /** Referenz auf die Kategorie */
    public static final String[]  TBLSERIEN_KATE          = {"tblSerienaufgaben","Kategorie"};
    /** Referenz auf den Betreff */
    public static final String[]  TBLSERIEN_SUBJ          = {"tblSerienaufgaben","Betreff"};
    /** Referenzen auf dieListe der Datenbankspalten der Tabelle */
    private String[][] dbColumnNames =
    {
        TBLSERIEN_USER,        TBLSERIEN_RES, TBLSERIEN_PRIO,
        TBLSERIEN_ITIL,        TBLSERIEN_KATE,TBLSERIEN_KLAS,
        TBLSERIEN_BUN1,        TBLSERIEN_BUN2,
        TBLSERIEN_BUN3,        TBLSERIEN_BUN4,
        TBLSERIEN_KENNUNG,     TBLSERIEN_SUBJ,
    };
    /**Konstanten für TableLayouts*/
    static final double COLUMNS[] =
    {
        TableLayout.PREFERRED,   30,TableLayout.FILL, 10, TableLayout.FILL, 30,
        TableLayout.PREFERRED,   10, TableLayout.PREFERRED, 10, TableLayout.PREFERRED, 10, TableLayout.PREFERRED,
    };
    /**
     * Row 0 holds the field panel and fills the space; rows 2, 4, 6, 8 and 10 hold the heading,
     * the day, week and month rows and the time panel, and the odd rows are gaps.
     */
    static final double ROWS[] =
    {
        TableLayout.FILL, 10, TableLayout.PREFERRED, 10, TableLayout.PREFERRED, 10, TableLayout.PREFERRED, 10, TableLayout.PREFERRED, 20, TableLayout.PREFERRED,
    };
    /**
     * Columns 0/2, 4/6 and 8/10 take the label and input of the start, next and end time fields;
     * the odd columns are gaps.
     */
    static final double[] COLUMNS_ZEIT =
    {
        TableLayout.PREFERRED,   10, TableLayout.FILL, 30, TableLayout.PREFERRED,   10, TableLayout.FILL, 30, TableLayout.PREFERRED,   10,
        TableLayout.FILL,
    };
    /**
     * The time panel has a single row for all three time fields.
     */
    static final double[] ROWS_ZEIT =
    {
        TableLayout.PREFERRED,
    };
    /** Position in der Liste zur Steuerung der Funktionalen Button wärend der Ladezeit */
    private int[] relativePosition = {-1,-1};

    /** Popupliste gleich für alles nutzen, besonders neuer Eintrag und Speichern! */
    private JPopupMenu listPopup;

    /**
     * Left side holds the handler's list scroll pane, right side the edit panel.
     */
    private JSplitPane horizontalSplit;
    /**
     * One of three radio buttons in a single ButtonGroup; the selected one decides which branch
     * calculateNextTime and updateTimeChanges take.
     */
    private JRadioButton tagAuswahl;
    private JRadioButton wocheAuswahl;
    private JRadioButton monatAuswahl;
    /**
     * When checked in day mode, stepping is one day and weekends are skipped, and the day count
     * field is disabled.
     */
    private JCheckBox moBisFr;
    /**
     * Index 0 is Monday through index 6 Sunday; calculateNextTime adds 2 to get the
     * Calendar.DAY_OF_WEEK value, and the index is stored as DayOption in week mode.
     */
    private JComboBox wochenTage;
    /**
     * Six entries with indices 0 to 5; setMonthObtion treats index 4 as counting back from the
     * month end and index 5 as a fixed day, disabling monatTage.
     */
    private JComboBox monatsOptionen;
    /**
     * Index 0 and 1 are the two fixed entries, indices 2 to 8 are Monday to Sunday, so the index
     * is passed unchanged as the typ argument of findDay.
     */
    private JComboBox monatTage;
    private DbFieldValues subjectField;
    /**
     * The three count fields come from getField(min, max) with ranges 1–7, 1–25 and 1–36; all use
     * the interval column, and updateTimeChanges copies the active one into the result set.
     */
    private DbFieldValues tagAnzahl;
    private DbFieldValues wocheAnzahl;
    private DbFieldValues monatAnzahl;
    /**
     * Start and end fields report to fieldValueChanged; nextZeit is only written by code through
     * setInternValue.
     */
    private DbFieldValues startZeit;
    private DbFieldValues nextZeit;
    private DbFieldValues endZeit;
    /**
     * Set to the first field of the field panel, which is the user field because TBLSERIEN_USER is
     * first in dbColumnNames.
     */
    private DbFieldValues userField;

    /**
     * Holds the task body, saved to the Auftrag column with its ishtml flag.
     */
    private SimpleEditor textEditor;

    private JLabel labTag;
    private JLabel labWoche;
    private JLabel labMonat;
    private JLabel labAlg;

    /**
     * Created on first use and reused; findDay and setMonthObtion work on it and expect
     * calculateNextTime to have set it to the start time first.
     */
    private Calendar cal;
    /**
     * True while notice(DATA_LOAD) sets controls from a record, so the item events this causes do
     * not replace the stored next time.
     */
    private boolean loading = false;
    /**
     * Set by plausi when it fills an empty body with the subject, so changes() reports the record
     * as changed; cleared on each load.
     */
    private boolean textChange = false;
    /**
     * Starts true and is cleared only at the end of a load; a MOVE sets it again, so checkOkButton
     * does nothing while switching records.
     */
    private boolean donotCheck = true;
    /**
     * Tracks whether this dialog is currently registered on monatTage, so add and remove happen
     * once each and events are not delivered twice.
     */
    private boolean itemListener = true;

    /** Konstruktor
     *  @param parent Gestarteter Parent
     *  @param dlgName Name dieses Dialogs
     */
    public DefinitionSerienaufgaben(HelpDeskClient parent, String dlgName)
    {
        // The same button mask becomes the set of possible actions, which checkOkButton later
        // restores through getPossibleActions.
        setDefaultButtons(71);
        setPossibleActions(getDefaultButtons());
        init(parent, dlgName, true);
        setBorder(UtilFunctions.DIALOG_SIDE_BORDER);
    }

    /**
     * Returns the value of the named data field; for TBLUSER_GEB, which has no field here, it
     * looks up the selected user's customer key instead.
     */
    public Object getFieldValue( String[] name )
    {
        DbFieldValues dbf = getField(name);
        if (dbf == null)
        {
            // Compares array identity, so only the TBLUSER_GEB constant itself matches, not
            // another array with the same contents.
            if (name == TBLUSER_GEB)
            {
                DbFieldValues userField = getField(TBLSERIEN_USER);
                Number userKey = (Number)userField.getValue();
                // With no user chosen the method falls through and returns null.
                if (null != userKey)
                {
                    UserModel user = getStartClass().getUserDataObject(userKey, null);
                    return user.getCustomer().getKey();
                }
            }
            return null;
        }
        return dbf.getValue();
    }

    /**
     * Looks up the field in the data handler by its table/column pair.
     */
    public DbFieldValues getField(String[] name)
    {
        return getInternDataHandler().getField(name);
    }

    /** Empfangen der ItemEvents von den Auswahlkomponenten auf den Werten des Intervalls
     * @param evt ItemEvent
     */
    public void itemStateChanged(ItemEvent evt)
    {
        // Most work happens on SELECTED events; a DESELECTED event matters only for the weekday
        // checkbox in day mode, handled at the end.
        if ( evt.getStateChange() == ItemEvent.SELECTED )
        {
            boolean needsRecalculation = false;
            // Switching radio buttons enables only the chosen group: 1 is day, 2 is week, 3 is
            // month, the codes disableComponents expects.
            if ( evt.getSource() == tagAuswahl || evt.getSource() == wocheAuswahl || evt.getSource() == monatAuswahl )
            {
                if      ( tagAuswahl.isSelected() )   disableComponents(true, 1);
                else if ( monatAuswahl.isSelected() ) disableComponents(true, 3);
                else if ( wocheAuswahl.isSelected() ) disableComponents(true, 2);
                needsRecalculation = true;
            }
            else if ( evt.getSource() == moBisFr )
            {
                // Weekdays-only mode ignores the day count, since calculateNextTime then steps one
                // day at a time.
                tagAnzahl.setEnabled( false );
                labTag.setEnabled( false );
                needsRecalculation = true;
            }
            else if ( monatAuswahl.isSelected() && (evt.getSource() == monatsOptionen || evt.getSource() == monatTage) )
            {
                if ( evt.getSource() == monatsOptionen )
                {
                    // Index 5 makes setMonthObtion ignore the day type, so monatTage is reset to 0
                    // and disabled; the listener is removed first so that reset does not fire a
                    // nested itemStateChanged.
                    if ( monatsOptionen.getSelectedIndex() == 5 )
                    {
                        if ( itemListener )
                        {
                            monatTage.removeItemListener( this );
                            itemListener = false;
                        }
                        monatTage.setSelectedIndex( 0 );
                        monatTage.setEnabled( false );
                    }
                    else
                    {
                        // Leaving index 5 enables monatTage again and restores the listener,
                        // guarded by the flag so it is added only once.
                        monatTage.setEnabled( true );
                        if ( !itemListener )
                        {
                            monatTage.addItemListener(this);
                            itemListener = true;
                        }
                    }
                }
                needsRecalculation = true;
            }
            else if ( wocheAuswahl.isSelected() && evt.getSource() == wochenTage )
            {
                needsRecalculation = true;
            }

            if ( needsRecalculation )
                calculateNextTime();
        }
        else if ( evt.getSource() == moBisFr && tagAuswahl.isSelected() )
        {
            tagAnzahl.setEnabled( true );
            labTag.setEnabled( true );
            calculateNextTime();
        }
    }

    /** Wenn sich relevante Werte geändert haben, so muss der Zeit-Wert neu berechnet werden
     * @param field geändertes Feld
     */
    public void fieldValueChanged(Changeable field)
    {
        // Any of the three count fields reports the interval column, so a new count, like a new
        // start time, triggers recalculation.
        if ( TBLSERIEN_INTERVAL[1].equals(field.getColumnName()) || TBLSERIEN_START[1].equals(field.getColumnName()) )
        {
            calculateNextTime();
        }
        else if ( TBLSERIEN_NEXT[1].equals(field.getColumnName()) )
        {
            /* Ein nächster Zeitpunkt in der Vergangenheit wird auf die nächsten
               vollen zehn Minuten korrigiert */
            Date dateNext = (Date)nextZeit.getValue();
            // 600000 ms is ten minutes: at 12:34:56 the division floors to 12:30 and adding one
            // step gives 12:40, boundaries counted from the epoch.
            if ( dateNext != null && dateNext.getTime() < System.currentTimeMillis() )
            {
                long lng = System.currentTimeMillis() / 600000L;
                lng = lng * 600000L + 600000L;
                nextZeit.setInternValue(new java.sql.Timestamp( lng ), false);
            }
        }
        else if ( TBLSERIEN_KATE[1].equals(field.getColumnName()) )
        {
            // Lets the category choice adjust the resource field.
            FieldUtilFunctions.checkResourceForCategory(field.getField(), getField(TBLSERIEN_RES));
        }
        else if ( TBLSERIEN_END[1].equals(field.getColumnName()) )
        {
            /* Hier wird das Endedatum gegen den nächsten Zeitpuntk geprüft
               Wenn nächster Zeitpunkt nach Ende liegt, dann wird dieser auf NUll gesetzt,
               denn der nächste Zeitpunkt wird nicht mehr gebraucht!
             */
            Date dateNext = (Date)nextZeit.getValue();
            // Only when both dates exist is the end compared; a missing next time is instead
            // recomputed, which also honours the end date.
            Date dateEnd = (Date)endZeit.getValue();
            if ( dateEnd != null && dateNext != null )
            {
                if ( dateEnd.before( dateNext ) )
                {
                    // Nächster Zeitpunkt liegt nach dem Ende, dann wird er anulliert
                    nextZeit.setInternValue(null, false );
                }
            }
            else if ( dateNext == null )
            {
                calculateNextTime();
            }
        }
    }

    private void calculateNextTime()
    {
        // Skipped while a record is being loaded, so the next time read from the database stays as
        // stored.
        if ( loading )
            return;
        Date start = (Date)startZeit.getInternValue();
        Date ende = (Date)endZeit.getInternValue();
        // An end date already in the past clears the next time, and nothing else is computed.
        if ( ende != null && ende.getTime() < System.currentTimeMillis() )
        {
            if (nextZeit.getValue() != null)
            {
                nextZeit.setInternValue(null, false);
            }
            return;// die Serie endet und es wird nicht mehr angestoßen.
        }
        Date now = new Date();
        // Without a start time the series is calculated from now.
        if (start == null)
            start = now;

        if (cal == null)
            cal = Calendar.getInstance( HelpDeskClient.getInstanceLocale() );

        // Stepping begins at the start time, so every result keeps its time of day; a start in the
        // future is returned as is in day and week mode because the loops never run.
        cal.setTime( start );

        if ( tagAuswahl.isSelected() ) // Tag einstellung
        {
            // Example: start Monday 09:00, count 3, now Thursday 10:00: Monday, then Thursday
            // 09:00 is still before now, so the result is Sunday 09:00. Counts below 1 become 1.
            int offset = 1;
            if ( !moBisFr.isSelected() )
            {
                offset = tagAnzahl.getIntValue();
                if (offset < 1) offset = 1;
            }

            while ( now.getTime() > cal.getTimeInMillis() )
                cal.add( Calendar.DATE, offset );

            // Weekdays-only steps one day, so a Saturday result moves two days and a Sunday one
            // day, both landing on Monday.
            if (moBisFr.isSelected())
            {
                if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
                {
                    cal.add(Calendar.DATE, 2);
                }
                else if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
                {
                    cal.add(Calendar.DATE, 1);
                }
            }
        }
        else if ( wocheAuswahl.isSelected() ) // Wochen Einstellung
        {
            int index = wochenTage.getSelectedIndex();
            // Calendar.MONDAY is 2, so index 0 (Monday) becomes typ 2; findDay first moves forward
            // from the start to that weekday.
            findDay(index + 2, 1); // Monday = 2 !!!

            int offset = wocheAnzahl.getIntValue();
            // The count is in weeks: 2 gives 14-day steps, and a count below 1 gives 7.
            if (offset < 1) offset = 7; else offset = offset*7;

            while ( now.getTime() > cal.getTimeInMillis() )
                cal.add( Calendar.DATE, offset );

        }
        else if ( monatAuswahl.isSelected() ) // Monats einstellung
        {
            // First places the date in the start's own month; if that day lies before the start,
            // the first run is the next month.
            setMonthObtion(0);
            if (start.getTime() > cal.getTimeInMillis())
                setMonthObtion(1);

            int offset = monatAnzahl.getIntValue();
            if (offset < 1) offset = 1;

            // Then advances by the month count until the date is neither before now nor before the
            // start.
            while ( now.getTime() > cal.getTimeInMillis() || start.getTime() > cal.getTimeInMillis() )
                setMonthObtion(offset);
        }
        // A computed date after the end date leaves no next run.
        if (ende != null && ende.getTime() < cal.getTimeInMillis()) // Enddatum liegt vor dem nächsten Termin
        {
            nextZeit.setInternValue(null, false);
        }
        else
        {
            nextZeit.setInternValue(cal.getTime(), false);
        }
    }

    /** So lange das Kalenderdatum + Inkrement verändern bis der richtige Tag gefunden ist!
     * @param typ Gesuchter Tag
     * @param step Inkrement, CAVE: kann auch -1 sein für Enddatum Berechnungen
     */
    private void findDay(int typ, int step)
    {
        // typ 1 matches any day from Monday to Friday and typ 2 to 8 match Monday to Sunday;
        // callers pass values in 1..8, and no other value ends the loop.
        int tag;
        while (true)
        {
            tag = cal.get( Calendar.DAY_OF_WEEK );
            if (typ==1 && tag != Calendar.SATURDAY && tag != Calendar.SUNDAY )
                break;

            if (typ==2 && cal.get( Calendar.DAY_OF_WEEK ) == Calendar.MONDAY )
                break;
            if (typ==3 && cal.get( Calendar.DAY_OF_WEEK ) == Calendar.TUESDAY )
                break;
            if (typ==4 && cal.get( Calendar.DAY_OF_WEEK ) == Calendar.WEDNESDAY )
                break;
            if (typ==5 && cal.get( Calendar.DAY_OF_WEEK ) == Calendar.THURSDAY )
                break;
            if (typ==6 && cal.get( Calendar.DAY_OF_WEEK ) == Calendar.FRIDAY )
                break;
            if (typ==7 && cal.get( Calendar.DAY_OF_WEEK ) == Calendar.SATURDAY )
                break;
            if (typ==8 && cal.get( Calendar.DAY_OF_WEEK ) == Calendar.SUNDAY )
                break;

            // step is 1 from the month start and -1 from the month end; either way at most seven
            // days are checked before a match for typ 2 to 8.
            cal.add( Calendar.DATE, step );
        }
    }

    /** Setzt den Kalender auf den Termin gemäß der Monatsoptionen
     * @param monthCount Anzahl der Monate, um die weitergeschaltet wird
     */
    private void setMonthObtion(int monthCount)
    {
        int monatsOption = monatsOptionen.getSelectedIndex();
        int monatDayTyp = monatTage.getSelectedIndex();

        // Option 5 ignores the day type and adds 14 days to the first of the month, giving the
        // 15th.
        if (monatsOption == 5)
        {
            monatDayTyp = 0;
            monatsOption = 14;
        }

        // Moving to day 1 before adding months keeps the day from being clamped, for example
        // January 31 plus one month.
        cal.set( Calendar.DATE, 1 );
        if ( monthCount > 0 )
            cal.add( Calendar.MONTH, monthCount );

        // Option 4: one month forward and one day back gives the last day; with a day type,
        // findDay then searches backwards, e.g. typ 1 gives the last weekday.
        if ( monatsOption == 4 ) // fangen mit dem Monat Ende an
        {
            cal.add( Calendar.MONTH, 1 );
            cal.add( Calendar.DATE, -1 );
            if (monatDayTyp > 0)
                findDay( monatDayTyp, -1 );
        }
        else     // Resttage des Monats
        {
            // Otherwise findDay finds the first matching day and option n adds n steps: for
            // Tuesday (typ 3) with option 2 the step is 7 days, giving the third Tuesday; with day
            // type 0 or 1 the step is one day.
            if (monatDayTyp > 0)
                findDay( monatDayTyp, 1 );
            int offset = 1;
            if ( monatDayTyp > 1 )
                offset = 7;

            if (monatsOption > 0)
                cal.add( Calendar.DATE, monatsOption*offset );
        }
    }

    /** Initialisieren des Dialogs und anordnen der GUI-Elemente
     */
    public void initDialog()
    {
        CachedDataDisposer cache = getStartClass().getDataCache();
        // Das Panel wird erzeugt!
        // Beim Initialisieren eines Listeneintrages wird auch gleich das Einstellungsobjekt
        // initialisiert da dieses die Werte aus der Liste übernimmt und somti wichtig für den Dialog ist.
        setInternDataHandler(new DataEditHandler(getStartClass(), CachedDataDisposer.SERIENAFG, TBLSERIEN_MAIN_KEY, this, this));
        // The same array object is handed over, so any position updates the handler writes are
        // seen in relativePosition here.
        getInternDataHandler().setPositionArray(relativePosition);
        getInternDataHandler().getList().addMouseListener(getPopupListener());

        JPanel rightPanel = new JPanel(new TableLayout(COLUMNS, ROWS));
        FieldContainer fieldPanel = new FieldContainer(this);

        // One zero state for each column in dbColumnNames.
        int[] options = new int[dbColumnNames.length];
        for (int i = 0; i < options.length; i++)
        {
            options[i] = 0;
        }
        fieldPanel.setStates(options, null, 0);
        fieldPanel.setOptions(true, 1, 0, 1);
        // The returned layout is used below to put the editor into the panel's last row.
        TableLayout tbLayout = fieldPanel.initDataFields(getStartClass(), dbColumnNames, 0);
        fieldPanel.setFieldHandler(getInternDataHandler());

        DbFieldValues dbf = getInternDataHandler().getField(TBLSERIEN_KATE);
        dbf.setLabelText(getStartClass().getDisplayNameForColumn("xSetx15"));

        dbf = getInternDataHandler().getField(TBLSERIEN_RES);
        // The resource field defaults to key 0.
        dbf.setDefault(0);
        subjectField = getInternDataHandler().getField(TBLSERIEN_SUBJ);
        subjectField.setLabelText(HelpDeskClient.getTranslation("DerBetreff"));
        // Every edit of the subject reaches the document listener methods and rechecks the save
        // button.
        subjectField.getTextField().getDocument().addDocumentListener(this);

        dbf = getInternDataHandler().getField( TBLSERIEN_PRIO );
        // Priority and ITIL status default to the cached entries named by system properties
        // opt_PriID and opt_ItiID, 0 when unset.
        dbf.setDefault( cache.getData( CachedDataDisposer.PRIORITAET, false ).getDao(getStartClass().getSystemPropertyInt( "opt_PriID", 0 ) ), true );

        dbf = getInternDataHandler().getField( TBLSERIEN_ITIL );
        int itilDefault = getStartClass().getSystemPropertyInt( "opt_ItiID", 0 );
        dbf.setDefault(cache.getData(CachedDataDisposer.ITIL, false).getDao(itilDefault), true );

        userField = fieldPanel.getFields()[0];
        // The cast expects the user field to be a DbFieldPanelAdapter with a user search
        // controller; new users it requests come from createNewUser.
        DbFieldValuesUserSearchPanelController controller = (DbFieldValuesUserSearchPanelController)((DbFieldPanelAdapter)userField).getInternalController();
        controller.setTableName("tblSerienaufgaben");
        controller.setNewUserCreator(this);
        userField.setDependentHandler( null );

        int row = tbLayout.getRow().length - 1;
        // The editor spans columns 0 to 6 of the field panel's last row.
        fieldPanel.add(textEditor = new SimpleEditor(getStartClass(), null, this), "0," + row + ",6," + row);
        UtilSpellAndEditor.setEditorDefaults(getStartClass(), textEditor);
        textEditor.allowImagePaste(false);

        rightPanel.add(fieldPanel, "0,0,12,0");

        // Zwischenlniengestalltung
        rightPanel.add(labAlg = new JLabel(HelpDeskClient.getTranslation("ZeitOption")),   "0,2,12,2" );
        tagAuswahl   = new JRadioButton(HelpDeskClient.getTranslation("ZeitOptionTag")+':');
        rightPanel.add(tagAuswahl,   "0,4" );
        moBisFr     = new JCheckBox(HelpDeskClient.getTranslation("Mon")+" - "+HelpDeskClient.getTranslation("Fri"));
        rightPanel.add(moBisFr,      "2,4" );
        tagAnzahl = getField(1, 7);
        rightPanel.add(tagAnzahl.getLeftComponent(), "6,4" );
        rightPanel.add(tagAnzahl.getRightComponent(), "8,4" );
        rightPanel.add(labTag = new JLabel(HelpDeskClient.getTranslation("ZeitOptionTage")),   "10,4" );
        wocheAuswahl = new JRadioButton(HelpDeskClient.getTranslation("ZeitOptionWoche")+':');
        rightPanel.add(wocheAuswahl, "0,6" );
        // Keys 0 to 6 for Monday to Sunday, matching the DayOption stored in week mode.
        rightPanel.add(wochenTage = new JComboBox(getDaysOfWeek(0)), "2,6" );
        wocheAnzahl = getField(1, 25);
        rightPanel.add(wocheAnzahl.getLeftComponent(), "6,6" );
        rightPanel.add(wocheAnzahl.getRightComponent(), "8,6" );
        rightPanel.add(labWoche = new JLabel(HelpDeskClient.getTranslation("ZeitOptionWochen")),  "10,6" );
        monatAuswahl = new JRadioButton(HelpDeskClient.getTranslation("ZeitOptionMonat")+':');
        rightPanel.add(monatAuswahl, "0,8" );
        rightPanel.add(monatsOptionen = new JComboBox(getMonthOptions()), "2,8" );
        // Keys 2 to 8 for the weekdays, preceded by the two fixed entries with keys 0 and 1, so
        // keys equal list indices.
        Vector<DataObject> vec = getDaysOfWeek(2);
        vec.insertElementAt(new DataObject(0,HelpDeskClient.getTranslation("ZeitTag")   ,0,null), 0);
        vec.insertElementAt(new DataObject(1,HelpDeskClient.getTranslation("ZeitWochenTag")   ,0,null), 1);
        rightPanel.add(monatTage = new JComboBox(vec), "4,8" );
        monatAnzahl = getField(1, 36);
        rightPanel.add(monatAnzahl.getLeftComponent(), "6,8" );
        rightPanel.add(monatAnzahl.getRightComponent(), "8,8" );
        rightPanel.add(labMonat = new JLabel(HelpDeskClient.getTranslation("ZeitOptionMonate")),  "10,8" );

        // Grouping makes the three interval modes exclusive.
        ButtonGroup group = new ButtonGroup();
        group.add(tagAuswahl );
        group.add(wocheAuswahl );
        group.add(monatAuswahl );

        // Zwischenlniengestalltung 2
        JPanel zeiten = new JPanel(new TableLayout(COLUMNS_ZEIT, ROWS_ZEIT));
        rightPanel.add(zeiten, "0,10,12,10" );

        // 3 Felder hier für Zeitwerte zur Eingabe
        startZeit = DbFieldValuesFactory.createDbFieldValues(0, TBLSERIEN_START,getStartClass(), getInternDataHandler(), this );
        zeiten.add(startZeit.getLeftComponent(),  "0,0");
        zeiten.add(startZeit.getRightComponent(),  "2,0");

        nextZeit = DbFieldValuesFactory.createDbFieldValues(TBLSERIEN_NEXT,getStartClass(), getInternDataHandler(), 9 );
        zeiten.add(nextZeit.getLeftComponent(),  "4,0");
        zeiten.add(nextZeit.getRightComponent(),  "6,0");

        endZeit = DbFieldValuesFactory.createDbFieldValues(0, TBLSERIEN_END ,getStartClass(), getInternDataHandler(), this );
        zeiten.add(endZeit.getLeftComponent(),  "8,0");
        zeiten.add(endZeit.getRightComponent(),  "10,0");

        horizontalSplit = new JSplitPane();
        horizontalSplit.add(getInternDataHandler().getListScrollPane(),JSplitPane.LEFT);

        // beide Seiten rahmen setzten
        rightPanel.setBorder(UtilFunctions.DIALOG_LEFT_BORDER);
        horizontalSplit.add(rightPanel,JSplitPane.RIGHT);
        // Extra width goes one quarter to the list and three quarters to the edit panel.
        horizontalSplit.setResizeWeight(0.25);
        add("Center",horizontalSplit);

        // Each count defaults to 1.
        wocheAnzahl.setDefault(Integer.valueOf(1), false);
        monatAnzahl.setDefault(Integer.valueOf(1), false);
        tagAnzahl.setDefault(Integer.valueOf(1), false);

        // Listeners are attached only after every component exists, because itemStateChanged and
        // calculateNextTime use all of them.
        tagAuswahl.addItemListener(this);
        wocheAuswahl.addItemListener(this);
        monatAuswahl.addItemListener(this);
        moBisFr.addItemListener( this );
        wochenTage.addItemListener( this );
        monatsOptionen.addItemListener( this );
        monatTage.addItemListener( this );

        // Typing in the body rechecks the save button with the editor content included.
        textEditor.getEditor().addKeyListener(new KeyAdapter()
        {
            public void keyReleased(KeyEvent e)
            {
                checkOkButton( false );
            }
        });
    }


    /** Initialisieren der entsprechenden Liste und markieren des ersten Eintrags als Soursce von DataObject
     */
    public void dialogActionImpl(int typ)
    {
        // Runs only for action 0 while no entry is positioned yet.
        if (typ == 0 && relativePosition[0] == -1)
        {
            // Deferred until the dialog is shown, since a proportional divider location has no
            // effect before the split pane is realized.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    horizontalSplit.setDividerLocation(0.2);
                    // An empty list leaves every edit control disabled until neu creates an entry.
                    if ( getInternDataHandler().getList().getModel().getSize() == 0 )
                    {
                        disableComponents( false, 0 );
                    }
                    else
                    {
                        // Opens the preselected data object if there is one, otherwise the first
                        // list entry.
                        if (getDataObject() != null )
                            getInternDataHandler().moveTo( getDataObject() );
                        else 
                        	getInternDataHandler().moveTo( 0 );
                        getInternDataHandler().getList().requestFocusInWindow();
                    }
                }
            });

        }
    }


    /**
     * Allgemeine Fehler bei Änderungsdaten prüfen
     *
     * @param showMsgBox Mit oder Ohne MSGBox ausführen
     * @param edi zu prüfender Editor
     * @return false = Fehler true = richtig
     */
    private boolean plausi(boolean showMsgBox, SimpleEditor edi)
    {
        // Checks and repairs the entry: an empty subject is filled from the body, an empty body
        // from the subject; returns false only when no subject of at least two characters can be
        // found.
        String subjectStr = subjectField.getStringValue().trim();
        String body = getPlainEditorString(edi);

        if ( subjectStr.length() < 2 )
        {
            // Subject shorter than two characters is derived from the body, limited by the system
            // property opt_BetreffZeichen.
            subjectStr = getDefaultBetreff(body, false, getStartClass().getSystemPropertyInt("opt_BetreffZeichen", 0));
            subjectField.setInternValue(subjectStr, false);
        }

        if ( subjectStr.length() < 2 )
        {
            // kein Betreff vorhanden
            if ( showMsgBox )
            {
                JOptionPane.showMessageDialog(this, HelpDeskClient.getCombinedTranslation("msgLeereKeine", HelpDeskClient.getTranslation("157")), HelpDeskClient.getTranslation("msgLeereAnfSendenTit"), JOptionPane.ERROR_MESSAGE );
                textEditor.requestFocus();
            }
            return false;
        }

        // Because the subject was derived first, an entry with both parts empty fails above
        // instead of being filled from itself.
        if ( body.length() < 2 )
        {
            /** Leerer Text, bekommt im Hintergrund den Betreff als Anmerkung*/
            textChange = true;
            // textChange makes changes() report the filled body even though the user did not type
            // it.
            edi.setText(subjectStr, false);
        }
        return true;
    }

    /** Den OK Buttin Speichern aktivieren
     * @param noEditorCheck true, wenn der Editor nicht auf Inhalte geprüft werden soll
     */
    private void checkOkButton(boolean noEditorCheck)
    {
        // Does nothing while a record is being switched, see notice.
        if ( donotCheck ) return;

        String subjectStr = subjectField.getStringValue().trim();
        ControllerButtonPanel cbp = getController().getButtonPanel();

        // Saving is allowed when the subject has at least two characters and either the editor
        // check is skipped or the editor has text.
        if ( subjectStr.length() > 1 && ( noEditorCheck || UtilSpellAndEditor.containsText(textEditor) ) )
        {
            getController().setButtonState(getPossibleActions());
            cbp.setSaveButtonState(20);
        }
        else
        {
            getController().setButtonState(68);
            // The fallback save state depends on whether relativePosition[1] is above 0.
            cbp.setSaveButtonState(relativePosition[1] > 0 ? 0 : 4 );
        }
    }

    /** Komponenten anhand der Intervallauswahl aktivieren oder deaktivieren
     *
     * @param state Status
     * @param selection Markierte Intervall-Gruppe
     */
    private void disableComponents(boolean state, int selection)
    {
        try
        {
            // Disabling also discards pending changes and resets the positions to -1 and 0, so
            // dialogActionImpl and the move buttons treat the dialog as having no entry.
            if ( !state )
            {
                getInternDataHandler().postChange(false);
                relativePosition[0] = -1;
                relativePosition[1] = 0;

                getController().setMoveButtonState(relativePosition);
                getController().setButtonState(65);
            }

            // Each group is enabled only when state is true and it is the selected group; a
            // disabled group's values are reset, so only the active group keeps values.
            boolean tagState = state && selection == 1;
            moBisFr.setEnabled( tagState );
            if ( !tagState )
            {
                if (moBisFr.isSelected())
                    moBisFr.setSelected( false );
                tagAnzahl.setValue(null);
            }
            // The day count stays disabled while weekdays-only is checked.
            tagAnzahl.setEnabled( tagState && !moBisFr.isSelected() );
            labTag.setEnabled( tagState && !moBisFr.isSelected() );

            boolean wochenState = state && selection == 2;
            wochenTage.setEnabled( wochenState );
            wocheAnzahl.setEnabled( wochenState );
            labWoche.setEnabled( wochenState );

            if ( !wochenState )
            {
                wochenTage.setSelectedIndex(0);
                wocheAnzahl.setValue(null);
            }

            boolean monatState = state && selection == 3;
            monatsOptionen.setEnabled( monatState );
            monatTage.setEnabled( monatState );
            monatAnzahl.setEnabled( monatState );
            labMonat.setEnabled( monatState );

            if ( !monatState )
            {
                monatTage.setSelectedIndex(0);
                monatsOptionen.setSelectedIndex( 0 );
                monatAnzahl.setValue(null);
                // Leaving month mode restores the monatTage listener in case option 5 had removed
                // it.
                if ( !itemListener )
                {
                    monatTage.addItemListener( this );
                    itemListener = true;
                }
            }

            tagAuswahl.setEnabled( state );
            wocheAuswahl.setEnabled( state );
            monatAuswahl.setEnabled( state );
            labAlg.setEnabled( state );

            textEditor.setEnabled( state );
        }
        catch (Exception sq)
        {
            // Any failure is logged and the dialog keeps its remaining state.
            HelpDeskClient.stacktraceOut(sq, "DefinitionSerienaufgaben", getStartClass());
        }
    }

    private String getPlainEditorString(SimpleEditor edi)
    {
        String body = edi.getText();
        // HTML bodies are converted to plain text and trimmed; plain bodies are returned
        // untrimmed.
        if (edi.isHtml())
            body = HtmlConverter.html2text(body).trim();

        return body;
    }

    /**
     * Without an entry nothing counts as changed; otherwise handler field changes, a body filled
     * by plausi or an edited body all count.
     */
    public boolean changes()
    {
        if (getDataObject() == null)
            return false;

        if (getInternDataHandler().isChanged()) return true;

        if ( !textChange && !textEditor.isChanged()) return false;

        return true;
    }

    /** quasi einAnlegen des Eintrags, eine Abfrage des Namens und dann Editiermodus
     */
    public void neu()
    {
        // A new entry is started only when there is no current entry or the current one is valid;
        // pending changes are saved first.
        if ( getDataObject() == null || plausi(true, textEditor) )
        {
            if ( changes() )
            {
                save(true, textEditor);
            }
            try
            {
                // The input box asks for the task name, the subject and the body in its own
                // editor.
                DbFieldValues[] values = new DbFieldValues[3];
                values[0] = getStartClass().getMainTabPanel().getDataField(DUMMY_NAME, 1, 0, null);
                values[0].setLabelText(HelpDeskClient.getTranslation("SerienAufgabe"));

                values[1] = getStartClass().getMainTabPanel().getDataField(TBLAUF_SUBJ, 1, 0, null);

                SimpleEditor edi = new SimpleEditor(getStartClass(), null, this);
                UtilSpellAndEditor.setEditorDefaults(getStartClass(), edi);
                edi.allowImagePaste(false);
                values[2] = DbFieldValuesFactory.createDbFieldValues(null, edi);

                NewEntryInputBox nib = new NewEntryInputBox(getController().getDialog(), values, 50);
                if (nib.isOk())
                {
                    // KEY_UNDEFINED marks the entry as unsaved until save reads the generated key.
                    selectValue(new DataObject(KEY_UNDEFINED, values[0].getStringValue(), 0, null));
                    getInternDataHandler().addItem( getDataObject() );
                    // A new task starts now and gets its next time computed at once.
                    startZeit.setValue( new Timestamp( System.currentTimeMillis() ) );
                    calculateNextTime();
                    textEditor.setText(edi.getText(), edi.isHtml());
                    textEditor.setUnChanged();
                    // The user comes from the result set, or the session owner when that column is
                    // empty.
                    Number userKey = (Number)getInternDataHandler().getResultSetObject(TBLSERIEN_USER[1], null);
                    if( userKey == null)
                        userKey = new Integer(getStartClass().getSessionOwner().getUsrId());
                    UserModel user = getStartClass().getUserDataObject(userKey, null);
                    userField.setInitialValue(user.getUsrId());
                    userField.updateTextForObject(user.getUsername());

                    // A disabled editor means the list was empty and everything was disabled, so
                    // the controls are enabled with week mode chosen.
                    if ( !textEditor.isEnabled() )
                    {
                        disableComponents( true, 2 );
                        wocheAuswahl.setSelected( true );
                    }
                    subjectField.setInternValue( values[1].getStringValue(), false );
                    checkOkButton( true );
                    // Saves at once with the input box editor, whose text the main editor now also
                    // holds.
                    save(true, edi);
                }
            }
            catch (Exception ex)
            {
                JOptionPane.showMessageDialog(this,UtilFunctions.getMessageFromError(ex),HelpDeskClient.getTranslation("Fehler"),JOptionPane.ERROR_MESSAGE );
                HelpDeskClient.stacktraceOut(ex, "DefinitionSerienaufgaben", getStartClass());
            }
        }
    }
    /**
     * Get whether an user can be changed (default false)
     * @return true when an user can be changed otherwise false
     */
    public boolean isUserChangeable()
    {
        return true;
    }
    /**
     * Speichern der verschiedenen Werte einer Serienaufgabe
     */
    public void save()
    {
        save(true, textEditor);
    }

    /**
     * Speichern der verschiedenen Werte einer Serienaufgabe
     */
    private void save(boolean showMesages,  SimpleEditor edi)
    {
        // Nothing is saved without an entry or when plausi rejects it.
        if (getDataObject() == null) return;

        if (!plausi(showMesages, edi))
        {
            HelpDeskClient.debugOut(this, "Speichern nicht plausibler Werte abgebrochen",true);
            return;
        }

        try
        {
            // The name is written when the displayed name differs from the stored one or the entry
            // is new, then both are kept equal.
            boolean newDiaplayName = !getDataObject().getDisplayString().equals(getDataObject().getValueString()) || getDataObject().key == KEY_UNDEFINED;

            if (newDiaplayName)
            {
                getInternDataHandler().updateObject(TBLSERIEN_MAIN_KEY[2], getDataObject().getDisplayString());
                getDataObject().setValueString(getDataObject().getDisplayString());
            }

            String str = getPlainEditorString(edi);
            // An empty body is stored as the subject text with ishtml 0.
            if (str.length() == 0)
            {
                // Wenn das Text Feld einfachnix enthält, egal ob True oder nicht nimm den zugehörigen Betreff.
                getInternDataHandler().updateObject("Auftrag", getInternDataHandler().getField(TBLSERIEN_SUBJ).getStringValue());
                getInternDataHandler().updateObject("ishtml", 0);
            }
            else
            {
                getInternDataHandler().updateObject("Auftrag", edi.getText());
                getInternDataHandler().updateObject("ishtml", edi.isHtml() ? 1 : 0);
            }
            edi.setUnChanged();

            // Interval columns are written before updateChanges commits the row.
            updateTimeChanges();

            getInternDataHandler().updateChanges();

            // A new entry takes its key from the saved row, so later saves update instead of
            // insert.
            if (getDataObject().key == KEY_UNDEFINED)
                getDataObject().key = getInternDataHandler().getResultSetInt(TBLSERIEN_MAIN_KEY[1],0);

        }
        catch (Exception er)
        {
            JOptionPane.showMessageDialog(this,UtilFunctions.getMessageFromError(er),HelpDeskClient.getTranslation("Fehler"),JOptionPane.ERROR_MESSAGE);
            HelpDeskClient.stacktraceOut(er, "DefinitionSerienaufgabe", getStartClass());
        }
    }

    /** Stellt alle zugehörigen Zeit-nahen Werte in der ResultSet ein.
     */
    private void updateTimeChanges() throws SQLException
    {
        // Writes the interval type (1 day, 2 week, 3 month) with DayOption and TypOption, the same
        // columns notice(DATA_LOAD) reads back.
        JJResultSet rs = getInternDataHandler().getResultSet();
        int interval = 1;
        if ( tagAuswahl.isSelected() )
        {
            rs.updateInt(TBLSERIEN_INTERVAL_TYP[1], 1 );
            // In day mode DayOption is the weekdays-only flag; in week mode the weekday index; in
            // month mode the month option index, with TypOption holding the monatTage index.
            rs.updateInt("DayOption", moBisFr.isSelected() ? 1 : 0);
            rs.updateInt("TypOption", 0);
            interval = tagAnzahl.getIntValue();
        }
        else if ( wocheAuswahl.isSelected() )
        {
            rs.updateInt(TBLSERIEN_INTERVAL_TYP[1], 2 );
            rs.updateInt("DayOption", wochenTage.getSelectedIndex() );
            rs.updateInt("TypOption", 0 );
            interval = wocheAnzahl.getIntValue();
        }
        else if ( monatAuswahl.isSelected() )
        {
            rs.updateInt(TBLSERIEN_INTERVAL_TYP[1], 3 );
            rs.updateInt("DayOption", monatsOptionen.getSelectedIndex() );
            rs.updateInt("TypOption", monatTage.getSelectedIndex() );
            interval = monatAnzahl.getIntValue();
        }
        // Counts below 1 are stored as 1; with no mode selected only the interval is written.
        rs.updateInt(TBLSERIEN_INTERVAL[1], interval > 0 ? interval : 1);
    }

    /**
     * Löschen des aktuellen Eintrags
     *
     */
    public void delete()
    {
        // Unsaved entries are removed without asking; saved ones need a Yes in the confirmation.
        if (getDataObject().key == KEY_UNDEFINED || JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this,HelpDeskClient.getCombinedTranslation("msgLoeschenDie",HelpDeskClient.getTranslation("SerienAufgabe"), getDataObject().getDisplayString()),HelpDeskClient.getCombinedTranslation("msgLoeschenTit",HelpDeskClient.getTranslation("SerienAufgabe")),JOptionPane.YES_NO_OPTION))
        {
            getInternDataHandler().loeschen();

            // When relativePosition[1] is 0 afterwards, the selection is cleared and all controls
            // are disabled, as for an empty list.
            if (relativePosition[1] == 0)
            {
                selectValue(null);
                disableComponents( false, 0 );
                UtilSpellAndEditor.setEditorDefaults(getStartClass(), textEditor);
            }
            getController().setMoveButtonState(relativePosition);
        }
    }

    public void print()
    {

    }

    /** Online Hilfe aufrufen
     */
    public void help()
    {
        getStartClass().showHelp("recurringtasks", this);
    }

    /** Aktuelle Liste hinter MouseEvent zeigen
     * @param me Mausevent
     */
    public void handlePopupEvent(MouseEvent me)
    {
        // The popup is built once and reused.
        if (listPopup == null)
            listPopup = getEditPopup();

        // The third popup item is enabled only when the possible actions contain the bit with
        // value 4.
        listPopup.getComponent(2).setEnabled((getPossibleActions() & 4) != 0);
        listPopup.show(me.getComponent(), me.getX(), me.getY());
    }

    public void handleReConnect()
    {
    }

    /** Beim Schließen offene Änderungen speichern und den DataHandler schließen
     * @param cancel ob der Dialog abgebrochen wurde
     * @return immer true
     */
    public boolean handleDialogClose(boolean cancel, boolean internAction)
    {
        // On close, an invalid unsaved entry is deleted, a valid changed entry is saved unless the
        // dialog was cancelled, and the handler is closed in every case.
        if (getInternDataHandler() != null)
        {
            if (getDataObject() != null)
            {
                if (!plausi(false, textEditor))
                {
                    if (getDataObject().key == KEY_UNDEFINED)
                        delete();
                }
                else if (changes() && !cancel)
                    save(false, textEditor);
            }
            getInternDataHandler().close();
        }
        return true;
    }

    /** Prüft ob darf dass man wegmuss wenn der Name blöd ist
     * @param changeTyp Typ des Wechsels
     * @return Erlaubnis
     */
    public boolean isAllowed(int changeTyp)
    {
        // Only changeTyp MOVE with pending changes needs a decision. A new entry that does not
        // validate blocks the change. Yes saves, No restores the old name and allows the change,
        // and closing the dialog blocks it.
        if (getDataObject() != null && changeTyp == MOVE && changes())
        {
            DataObject dao = getDataObject();
            // plausi here shows its message and may already fill the subject or body.
            if (!plausi(true, textEditor) && dao.key == KEY_UNDEFINED)
                return false;

            int opt = JOptionPane.showConfirmDialog(this, HelpDeskClient.getTranslation("msgSave"), HelpDeskClient.getTranslation("Speichern"), JOptionPane.YES_NO_OPTION);
            if (opt != JOptionPane.YES_OPTION)
            {
                if (opt == JOptionPane.NO_OPTION)
                {
                    // Geänderten Namen verwerfen
                    if (!dao.getDisplayString().equals(dao.getValueString()))
                        dao.setDisplayString(dao.getValueString());
                    return true;
                }
                return false;
            }
            // Yes saves before the move is allowed.
            save(true, textEditor);
        }
        return true;
    }

    /** Kommando über DataHandler den ChangePermission holt
     * @param changeTyp typ des Wechsels
     * @param source Kommandoobjekt
     */
    public void notice(int changeTyp, Object source)
    {
        if ( changeTyp == MOVE )
        {
            // changeTyp MOVE disables the save button checks until the next load (changeTyp DATA_LOAD)
            // re-enables them.
            donotCheck = true;
        }
        else if ( changeTyp == DATA_LOAD )
        {
            // Setting the radio buttons and combos below fires item events; loading makes their
            // recalculation return early.
            loading = true;
            selectValue(((DataObject)getInternDataHandler().getList().getSelectedValue()));

            int interValTyp = getInternDataHandler().getResultSetInt(TBLSERIEN_INTERVAL_TYP[1],0);

            // A record without interval type is shown as weekly.
            if (interValTyp == 0)
                interValTyp = 2; // Dass Fehlerhafte Daten auch lesbar sind

            int dayOpt = getInternDataHandler().getResultSetInt("DayOption",0); // Interne Datenbasis lesen
            Object intervalObj = getInternDataHandler().getResultSetObject(TBLSERIEN_INTERVAL[1], null);

            // A stored interval of 0 is shown as an empty count field.
            if (intervalObj != null && ((Number)intervalObj).intValue() == 0)
            {
                intervalObj = null;
            }
            
            Number userKey = (Number)getInternDataHandler().getResultSetObject(TBLSERIEN_USER[1], null);
            if( userKey == null)
                userKey = new Integer(getStartClass().getSessionOwner().getUsrId());

            if (interValTyp == 1)
            {
                // Tag
                tagAuswahl.setSelected( true );
                moBisFr.setSelected( dayOpt != 0 );
                tagAnzahl.setValue(intervalObj);
            }
            else if (interValTyp == 2)
            {
                // Woche
                wocheAuswahl.setSelected( true );
                wochenTage.setSelectedIndex(dayOpt);
                wocheAnzahl.setValue(intervalObj);
            }
            else if (interValTyp == 3)
            {
                // Monat
                monatAuswahl.setSelected( true );
                monatsOptionen.setSelectedIndex(dayOpt);
                monatTage.setSelectedIndex(getInternDataHandler().getResultSetInt("TypOption",0));
                monatAnzahl.setValue(intervalObj);
            }

            // The body is loaded with its stored HTML flag, and textChange is cleared for the new
            // record.
            textEditor.setText(getInternDataHandler().getResultSetObject("Auftrag","").toString(), getInternDataHandler().getResultSetInt("ishtml",0) != 0);
            textChange = false;

            getController().setMoveButtonState(relativePosition);
            // donotCheck must be cleared before checkOkButton, which otherwise returns at once.
            donotCheck = false;
            checkOkButton(true);
            
            UserModel user = getStartClass().getUserDataObject(userKey, null);
            userField.setInitialValue(user.getUsrId());
            userField.updateTextForObject(user.getUsername());

            // Recalculation is allowed again only after all controls hold the record's values.
            loading = false;
        }
        else if ( changeTyp == ASK_FOR_DELETE )
        {
            delete();
        }
    }

    /** Positionierung des aktuellen Eintrags in der Liste
     * @return aktuelle Position
     */
    public int[] getMoveButtonPositions()
    {
        // Returns the same array the handler received, not a copy.
        return relativePosition;
    }


    /**
     * Builds seven entries, Monday to Sunday, with keys counting up from start.
     */
    private Vector<DataObject> getDaysOfWeek(int start)
    {
        Vector<DataObject> vec = new Vector<DataObject>();
        vec.addElement( new DataObject(start++,HelpDeskClient.getTranslation("Mon")	  ,0,null) );
        vec.addElement( new DataObject(start++,HelpDeskClient.getTranslation("Dien")	  ,0,null) );
        vec.addElement( new DataObject(start++,HelpDeskClient.getTranslation("Mi")		  ,0,null) );
        vec.addElement( new DataObject(start++,HelpDeskClient.getTranslation("Do")		  ,0,null) );
        vec.addElement( new DataObject(start++,HelpDeskClient.getTranslation("Fri")	  ,0,null) );
        vec.addElement( new DataObject(start++,HelpDeskClient.getTranslation("Sam")	  ,0,null) );
        vec.addElement( new DataObject(start++,HelpDeskClient.getTranslation("So")		  ,0,null) );

        return vec;
    }

    /**
     * Six entries with keys 0 to 5 and labels from the translation keys ZeitOptionZ1 to
     * ZeitOptionZ6.
     */
    private Vector<DataObject> getMonthOptions()
    {
        Vector<DataObject> vec = new Vector<DataObject>();
        for (int i=1 ; i < 7 ; i++)
            vec.addElement( new DataObject(i-1,HelpDeskClient.getTranslation("ZeitOptionZ"+(i)),0,null) );

        return vec;
    }

    /**
     * Creates an interval count field limited to min..max, sized to fit the formatted number 20,
     * whose changes go to fieldValueChanged.
     */
    private DbFieldValues getField(int min, int max)
    {
        DbFieldValues dbf = DbFieldValuesFactory.createDbFieldValues(TBLSERIEN_INTERVAL, getStartClass(), null, 12);
        dbf.setRange(min, max);

        Format format = HelpDeskClient.getFormatInstance(12);
        ComponentAdjustment.setFieldLength(dbf.getRightComponent(),format.format(new Integer(20)));
        dbf.setChangeListener(this);
        return dbf;
    }

    /** Wir lauschen auf Änderungen der Textfelder in den Eingabemasken
     */
    public void insertUpdate(DocumentEvent e)
    {
        // Each change of the subject text rechecks the save button, including the editor content.
        checkOkButton( false );
    }

    /** Wir lauschen auf Änderungen der Textfelder in den Eingabemasken
     */
    public void removeUpdate(DocumentEvent e)
    {
        // Removing subject text can make the entry invalid, so the button state is checked again.
        checkOkButton( false );
    }

    /** Wir lauschen auf Änderungen der Textfelder in den Eingabemasken
     */
    public void changedUpdate(DocumentEvent e)
    {
        // Attribute changes are handled the same way as text changes.
        checkOkButton( false );
    }

    /* (non-Javadoc)
     * @see com.inet.helpdesk.usersearch.DbFieldValuesUserSearchPanelController.NewUserCreator#createNewUser()
     */
    public UserListEntry2 createNewUser()
    {
        // New users from the user search are created for the user field of this dialog.
        return UserDataUtilities.createNewUser(getStartClass(), null, userField, null, null);
    }
}
