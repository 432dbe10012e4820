/*
 * A Swing panel where the user enters a new processing step for a ticket: an action from a combo
 * box, a duration in minutes or a start date and time, an end date and time, a text editor, and
 * one row per plugin component. The panel listens to its own action box and to the documents of
 * the minute field and the start-time field. Choosing an action enables or disables the start
 * fields, and typing in the minutes or the start time clears the other. getRealisierung turns the
 * fields into start and end timestamps, runs plausibility checks and builds a ReaStep, then queues
 * setInitialState on the event thread. setActions must fill the box before getRealisierung or
 * newStepProduced read the selected action.
 */
package com.inet.helpdesk.dialogs.subdlgs;

import com.inet.helpdesk.components.DateTimeSelection;
import com.inet.helpdesk.components.LayoutComponent;
import com.inet.helpdesk.components.auftrag.ReaStep;
import com.inet.helpdesk.components.editor.SimpleEditor;
import com.inet.helpdesk.core.TicketVetoException;
import com.inet.helpdesk.core.VetoableTicketActionEvent;
import com.inet.helpdesk.core.control.AdditionalComponentHandler;
import com.inet.helpdesk.core.control.PluginStepEditing;
import com.inet.helpdesk.core.model.ActionModel;
import com.inet.helpdesk.core.model.StatusModel;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.db.FormatInputVerifier;
import com.inet.helpdesk.db.NumberRange;
import com.inet.helpdesk.dialogs.Auftragsbearbeitung;
import com.inet.helpdesk.dialogs.orderdata.TicketController;
import com.inet.helpdesk.dialogs.orderdata.TicketValues;
import com.inet.helpdesk.plugins.process.client.NextTaskCommand;
import com.inet.helpdesk.util.UtilFunctions;
import com.inet.helpdesk.util.UtilSpellAndEditor;
import com.inet.html.handler.PasteFileHandler;

import inet.HelpDeskClient;

import info.clearthought.layout.TableLayout;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.Format;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.InputVerifier;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.NumberFormatter;

public class NeueBearbeitungTab extends JPanel implements ItemListener, DocumentListener {

    private static final long serialVersionUID = 1L;

    /**
     * Upper bound, in minutes, of the range the constructor gives the minute field's
     * FormatInputVerifier; the lower bound is 0.
     */
    private static Long MAX_PROCCESSING_TIME = new Long(2500);

    /**
     * The layout constants
     */
    final static double[] COLUMNS = { -2, -1, -2, -2, -2, -2, -2, -2 };

    /**
     * the box with actions
     */
    private JComboBox aktionen;

    /**
     * the text for description
     */
    private SimpleEditor bearbeitungsText;

    /**
     * the time
     */
    private DateTimeSelection bisZeit;

    /**
     * Start date and time. It is built with false while bisZeit is built with true, and
     * configTimeFields disables it for actions whose resulting status is 150 or 260.
     */
    private DateTimeSelection vonZeit;

    /**
     * the main parent dialog
     */
    private Auftragsbearbeitung parentDlg;

    /**
     * the client instance
     */
    private HelpDeskClient instance;

    /**
     * the field for minutes
     */
    private LayoutComponent minuteField;

    /**
     * The minute field's editor, taken from minuteField by a cast. getRealisierung parses its raw
     * text, while newStepProduced and handleFieldContentChanges read its committed value.
     */
    private JFormattedTextField minuteTextField;

    /**
     * Holds vonZeit's time text field (the start time), not a field of bisZeit; its document is
     * watched together with minutenDocument.
     */
    private JFormattedTextField zeitBisTextField;

    /**
     * Lets the DocumentListener callbacks tell which field changed; any document other than this
     * one is treated as the start-time field.
     */
    private Document minutenDocument;

    /**
     * Resulting status id of the action selected by setActions, 200 until then; newStepProduced
     * counts a selection with a different status as a change.
     */
    private int initialStatus = 200;

    /**
     * True when vonZeit's time formatter renders the current time with more than five characters,
     * e.g. "3:07 PM" (7) against "15:07" (5); checkText then appends an AM or PM suffix.
     */
    private boolean am_pm_Format;

    /**
     * One-shot flag set by suppressCleaningUp; the next setInitialState call resets it and returns
     * without touching any field.
     */
    private boolean supressNextClear = false;

    /**
     * for preset recipient for the mail
     */
    private String autoMailEmpfaenger = null;

    /**
     * Used only to fire the vetoable ticket action event in fireHelpdeskActionEvent.
     */
    private final TicketController controller;

    /**
     * Index of the default action, set by setActions. A different selected index counts as a
     * change in newStepProduced and turns off the empty-step check in getRealisierung.
     */
    private int initialSelectionIndex;

    /**
     * Each handler gets its own layout row between the action row and the editor row. Handlers
     * that are PluginStepEditing take part in step creation, and every handler has its key cleared
     * in setInitialState.
     */
    private List<AdditionalComponentHandler> additinalPluginComponents;

    /**
     * Diagnostic code. newStepProduced sets it to 0 through 6 to record why it reported a change,
     * and the plausibility checks that show a message reset it to 0. getRealisierung prints a
     * stack trace tagged with it when no step results and it is still nonzero.
     */
    private int errorSearchFlag = 0;

    /**
     * Set when getRealisierung has produced a step and cleared by the queued setInitialState;
     * while it is set newStepProduced returns -1.
     */
    private boolean waitForClear = false;

    /**
     * the constructor for the tab. It creates the fields where you can enter
     * a new processing step
     *
     * @param parentDlg - the parent dialog
     * @param instance - the client instance
     */
    public NeueBearbeitungTab(
            Auftragsbearbeitung parentDlg,
            TicketController controller,
            HelpDeskClient instance,
            List<AdditionalComponentHandler> additinalPluginComponents) {

        this.controller = controller;
        this.instance = instance;
        this.parentDlg = parentDlg;
        this.additinalPluginComponents = additinalPluginComponents;

        setBorder(UtilFunctions.DIALOG_CENTER_BORDER);

        // One row for the actions, one per plugin component and one for the editor. All rows take
        // their preferred size (-2) except the last, which fills the rest (-1). With two plugins
        // the rows are {-2, -2, -2, -1}: actions in row 0, plugins in rows 1 and 2, editor in row
        // 3.
        double[] rows = new double[2 + additinalPluginComponents.size()];
        Arrays.fill(rows, -2);
        rows[rows.length - 1] = -1;

        TableLayout tl = new TableLayout(COLUMNS, rows);

        tl.setHGap(10);
        tl.setVGap(20);

        setLayout(tl);

        /*
         * create ACTION GUI
         */
        add(new JLabel(HelpDeskClient.getTranslation("AktBezeichnung") + ':'), "0,0"); //$NON-NLS-1$
        // Column 1 is the only fill column (-1) in COLUMNS, so the combo box takes the free width
        // of the first row.
        add(aktionen = new JComboBox(), "1,0");
        aktionen.setName("cmbAktionen");
        /*
         * create the timing things
         */

        minuteField = createMinuteField(instance);
        // The cast requires createMinuteField to return a component whose field is a
        // JFormattedTextField; an override that returns anything else fails here with a
        // ClassCastException.
        minuteTextField = (JFormattedTextField) minuteField.getField();
        /*
         * set the verfier to have the right range
         */
        InputVerifier inputVerifier = minuteTextField.getInputVerifier();
        // The 0 to MAX_PROCCESSING_TIME range is only applied when the field carries a
        // FormatInputVerifier; with any other verifier the minutes stay unbounded here.
        if (inputVerifier instanceof FormatInputVerifier) {
            FormatInputVerifier fInputVerifier = (FormatInputVerifier) inputVerifier;
            fInputVerifier.setRange(new NumberRange(new Long(
                    0), MAX_PROCCESSING_TIME));
        }
        minutenDocument = minuteTextField.getDocument();
        // Lets typing a duration clear an entered start time through handleFieldContentChanges.
        minutenDocument.addDocumentListener(this);

        minuteField.addComponentsToTableLayOut(3, 0, this, 1);

        add(vonZeit = new DateTimeSelection(false, instance), "5,0");

        add(bisZeit = new DateTimeSelection(true, instance), "7,0");
        bisZeit.setName("bisZeit");


        /*
         * Create text
         */
        bearbeitungsText = createNewSimpleEditor(parentDlg, instance);
        bearbeitungsText.setName("NewStepText");
        // The editor spans columns 0 to 7 of the last row, which is the one sized to fill.
        add(bearbeitungsText, "0," + (rows.length -1) + ",7," + (rows.length -1));

        for (int i = 0; i < additinalPluginComponents.size(); i++) {
            AdditionalComponentHandler handler = additinalPluginComponents.get(i);
            add(handler.getComponent(), "0," + (i + 1) + ",7," + (i + 1));
            // A handler that is also a PasteFileHandler becomes the editor's paste handler; with
            // several such handlers the last one in the list wins.
            if(handler instanceof PasteFileHandler) {
                bearbeitungsText.setCustomPasteHandler((PasteFileHandler)handler);
            }
        }

        /*
         * add listeners
         */
        aktionen.addItemListener(this);

        zeitBisTextField = vonZeit.getTimeTextField();
        // The start-time document reports through the same three DocumentListener methods as the
        // minutes document, so typing a start time can clear the minutes.
        zeitBisTextField.getDocument().addDocumentListener(this);

        // Formats the current time once and measures its length, so the choice between 24-hour and
        // AM/PM handling is fixed for the life of the tab.
        am_pm_Format = vonZeit.getTimeFormatter().format(new Date()).length() > 5;
    }

    /**
     * Asks the user about a conflict if the given deadline lies in the future
     * but before the entered follow-up date.
     *
     * @return true, if the user did not confirm the dialog
     */
    public boolean isWiedervorlageDeadlineConflict(Object deadl) {

        // Reads the end date and time with false as the argument, the same form getBisDatum uses.
        // A conflict needs a deadline that is after the current time but before this end value.
        // Any answer other than Yes, including closing the dialog, counts as a conflict. deadl
        // must be null or a Date, otherwise the cast throws.
        Timestamp wv = bisZeit.getDateTime(false);

        if ((wv != null) && (deadl != null) && (((Date) deadl).before(wv))) {
            if (((Date) deadl).getTime() > System.currentTimeMillis()) {
                if (0 != JOptionPane.showConfirmDialog(this,
                                                       HelpDeskClient.getTranslation("msgDeadlineWiedervorlage"),
                                                       HelpDeskClient.getTranslation("DeadlineZeit"),
                                                       JOptionPane.YES_NO_OPTION)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Called from the constructor, so an override runs before the subclass's own field
     * initialisers have run.
     */
    protected LayoutComponent createMinuteField(HelpDeskClient instance) {
        return new LayoutComponent(false, instance);
    }

    /**
     * Also called from the constructor, with the same limits as createMinuteField; the id "101" is
     * passed through as it stands.
     */
    protected SimpleEditor createNewSimpleEditor(Auftragsbearbeitung parentDlg, HelpDeskClient instance) {
        return new SimpleEditor(instance, "101", parentDlg);
    }

    /**
     * gets the editor for the step text
     *
     * @return the editor
     */
    public SimpleEditor getEditor() {
        return bearbeitungsText;
    }

    public void setPropertiesForRestore(Properties props) {
        // Stores the raw text of every field rather than parsed values, so restoreSettings puts
        // back exactly what was typed, including half-finished input.
        props.setProperty("EDITOR_TEXT", bearbeitungsText.getText());
        props.setProperty("EDITOR_HTML", String.valueOf(bearbeitungsText.isHtml()));

        ActionModel selAktion = (ActionModel) aktionen.getSelectedItem();
        if (selAktion != null) {
            // The action is stored by id and name together; when nothing is selected both keys are
            // left out and restoreSettings falls back to action id 1.
            props.setProperty("AKTIONEN_VALUE", String.valueOf(selAktion.getActionId()));
            props.setProperty("AKTIONEN_NAME", String.valueOf(selAktion.getName()));
        }

        props.setProperty("MINUTEN_TEXT", minuteTextField.getText());
        props.setProperty("BIS_DATE", bisZeit.getDateTextField().getText());
        props.setProperty("BIS_TIME", bisZeit.getTimeTextField().getText());

        props.setProperty("VON_DATE", vonZeit.getDateTextField().getText());
        props.setProperty("VON_TIME", vonZeit.getTimeTextField().getText());
    }

    public void restoreSettings(Properties props) {
        boolean isHtml = "true".equals(props.getProperty("EDITOR_HTML"));
        // The editor text is restored before the action is selected; the action fields are
        // restored after it because selecting an action runs configTimeFields, which can clear the
        // minutes and the start time.
        bearbeitungsText.setText(props.getProperty("EDITOR_TEXT"), isHtml);

        // Deselecting first makes the later setSelectedIndex fire a SELECTED event even when the
        // same entry is chosen again, so configTimeFields runs for the restored action.
        aktionen.setSelectedIndex(-1);
        // A missing action key falls back to action id 1; of the entries with that id, the one with
        // the stored name is taken (a next-task command carries its transition's action id); if no
        // entry matches, the box stays unselected. A malformed key makes parseInt throw.
        int aktionKey = props.getProperty("AKTIONEN_VALUE") != null ? Integer.parseInt(props.getProperty("AKTIONEN_VALUE")) : 1;
        DefaultComboBoxModel<ActionModel> model = (DefaultComboBoxModel) aktionen.getModel();
        for (int i = 0; i < model.getSize(); i++) {
            ActionModel aktion = model.getElementAt(i);
            if (aktion.getActionId() == aktionKey && String.valueOf(aktion.getName()).equals(props.getProperty("AKTIONEN_NAME", String.valueOf(aktion.getName())))) {
                aktionen.setSelectedIndex(i);
                break;
            }
        }

        minuteTextField.setText(props.getProperty("MINUTEN_TEXT"));
        // setText alone leaves the previously committed value in place; setting the value to null
        // makes an empty stored text read as no minutes through getValue.
        if ("".equals(props.getProperty("MINUTEN_TEXT"))) {
            minuteTextField.setValue(null);
        }

        bisZeit.getDateTextField().setText(props.getProperty("BIS_DATE"));
        bisZeit.getTimeTextField().setText(props.getProperty("BIS_TIME"));
        // Called only after both the date and the time text have been set, so the current value
        // passed back includes both parts.
        bisZeit.setInitalValues(bisZeit.getCurrentValue());

        vonZeit.getDateTextField().setText(props.getProperty("VON_DATE"));
        vonZeit.getTimeTextField().setText(props.getProperty("VON_TIME"));
    }


    @Override
    public void itemStateChanged(ItemEvent e) {
        // JComboBox also fires DESELECTED for the previous item; only the newly selected action
        // configures the time fields.
        if (e.getStateChange() == ItemEvent.SELECTED) {
            ActionModel aktion = (ActionModel) e.getItem();
            configTimeFields(aktion);
        }
    }

    private void configTimeFields(ActionModel aktion) {
        // Statuses 150 and 260 are handled as single-time actions: no duration and no start time,
        // only an end. The enabled state of vonZeit is the mode marker, so switching between two
        // actions of the same kind changes nothing here.
        int folgeStatus = aktion.getResultingStatus().getStatusId();

        boolean singleTimeAction = (folgeStatus == 150) || (folgeStatus == 260);

        if (vonZeit.isEnabled() && singleTimeAction) {
            // Clears the minutes only when a value is set, before the field is disabled.
            if (minuteTextField.getValue() != null) {
                minuteTextField.setValue(null);
            }
            minuteField.setEnabled(false);
            vonZeit.clear();
            vonZeit.setEnabled(false);
        } else if (!vonZeit.isEnabled() && !singleTimeAction) {
            minuteField.setEnabled(true);
            vonZeit.setEnabled(true);
        }

        // a single time action gets an offset of one day
        bisZeit.setNewTimeOffset(singleTimeAction ? 86400000L : 0L);
        JFormattedTextField field = bisZeit.getDateTextField();
        // Status 150 starts with an empty end date. Any other action keeps an end date already
        // entered and only fills an empty one with the current minute.
        if (folgeStatus == 150) {
            field.setValue(null);
        } else if (field.getValue() == null) {
            bisZeit.setInitalValues(DateTimeSelection.getMinutesDate());
        }
    }

    /**
     * Collect all the ui informations to create a Realisation object.
     *
     * @param resource
     * @param bunid
     * @param aufID
     * @param userData
     * @param noCheck
     * @param ticket
     * @return may be null
     */
    public ReaStep getRealisierung(DataObject resource, int bunid, int aufID, ResultSet userData, boolean noCheck, TicketValues ticket) {
        // Reads the selected action, so setActions must have left one selected. The end time comes
        // from bisZeit and the start from getVonTimestamp; both are checked by
        // plausibilitaetsCheck. Only when the checks pass is a ReaStep built and a reset of the
        // fields queued. Returns null when a check fails or building throws.
        ReaStep neueRea = null;
        ActionModel aktion = (ActionModel) aktionen.getSelectedItem();
        int status = aktion.getResultingStatus().getStatusId();
        Timestamp bis = bisZeit.getDateTime(status != 150);
        Timestamp von = null;

        // Picking an action other than the default turns off the empty-step check. Example:
        // default index 0, user picks index 2, so noCheck becomes true even if the caller passed
        // false.
        noCheck |= aktionen.getSelectedIndex() != initialSelectionIndex;

        /*
         * get values
         */
        Date timeVon = vonZeit.getTime();
        // Parses the raw text instead of reading getValue, so a number typed but not yet committed
        // still counts. Text that fails to parse leaves minutes null, the same as an empty field.
        String text = minuteTextField.getText();
        Object minutes = null;
        if (text.trim().length() > 0) {
            Format format = ((NumberFormatter) minuteTextField.getFormatter()).getFormat();
            try {
                minutes = format.parseObject(text);
            } catch (Exception e1) {
            }
        }
        // Disabled start fields (single-time actions) count as no time set even if old values
        // remain in them.
        boolean timeSet = vonZeit.isEnabled() && (timeVon != null || minutes != null);
        /*
         * prepare values
         */
        von = getVonTimestamp(bis, timeVon, minutes, timeSet);

        /*
         * do the checking
         */
        boolean textAvailable = UtilSpellAndEditor.containsText(bearbeitungsText);
        // textAvailable decides whether the editor text goes into the step. contentAvailable also
        // accepts what UtilSpellAndEditor.contentAvailable finds in the raw editor text, and only
        // feeds the checks.
        boolean contentAvailable = textAvailable
                || UtilSpellAndEditor.contentAvailable(
                                                       bearbeitungsText.getText(),
                                                       bearbeitungsText.isHtml(),
                                                       true,
                                                       1);

        /*
         * check the entered informations
         */
        if (plausibilitaetsCheck(
                                 ticket,
                                 von,
                                 bis,
                                 minutes,
                                 contentAvailable,
                                 aktion,
                                 timeSet,
                                 noCheck,
                                 status)) {
            /*
             * now do the stuff
             */
            try {
                // Every PluginStepEditing handler gets stepCreation(editor, false) before the step
                // is built. The same handlers are handed to the step as its finished handler
                // together with the editor.
                List<PluginStepEditing> pse = new ArrayList<PluginStepEditing>();
                for (AdditionalComponentHandler handler : additinalPluginComponents) {
                    if (handler instanceof PluginStepEditing) {
                        ((PluginStepEditing) handler).stepCreation(bearbeitungsText, false);
                        pse.add((PluginStepEditing) handler);
                    }
                }
                Object[] pausch = instance.getAktionsPauschale(aktion, -1, userData);
                // A resource is attached when the step spans more than 30000 ms (30 seconds) or
                // the second element of the flat-rate result is not null. Example: 15 minutes is
                // 900000 ms, so resource.key is used; a step whose start equals its end gets id 0
                // and no resource unless that element is set.
                boolean needsResID = bis.getTime()-von.getTime() > 30000 || pausch[1] != null;
                int id = needsResID ? resource.key : 0;
                neueRea = new ReaStep(instance, parentDlg, -1, null,
                                             textAvailable ? bearbeitungsText.getText() : "",
                                             bearbeitungsText.isHtml(), true, true, aktion,
                                             needsResID ? resource : null, von, bis, null, null, autoMailEmpfaenger, null, null,
                                             id, pausch[1]);
                neueRea.setFilterFlag(2);
                neueRea.setFinishedHandler(pse, bearbeitungsText);

                // The reset runs later on the event queue, after the caller has received the step;
                // it passes false, so the editor text is kept. waitForClear is set synchronously
                // so newStepProduced reports no pending step until the reset runs.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            setInitialState(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                waitForClear = true;
                return neueRea;
            } catch (Exception er) {
                // Any exception while building the step is shown to the user and logged, and the
                // method falls through to return null.
                JOptionPane.showMessageDialog(
                                              this,
                                              HelpDeskClient.getTranslation("Fehler") + " " + er.getMessage(), //$NON-NLS-1$ //$NON-NLS-2$
                                              HelpDeskClient.getTranslation("Fehler"), //$NON-NLS-1$
                                              JOptionPane.ERROR_MESSAGE);
                HelpDeskClient.stacktraceOut(er, "NeueBearbeitungTab", instance);
            }
        }
        // The flag can only be nonzero here when a check failed without a message (the empty-step
        // case) after newStepProduced had set it; then a tagged trace is printed for diagnosis.
        if (errorSearchFlag > 0) {
            new Throwable("################### Type: " + errorSearchFlag + " ############################").printStackTrace();
        }
        return null;
    }

    /**
     * Three cases. With minutes, the start is the end minus the minutes: end 10:30 and 45 minutes
     * give 09:45, and 2.5 minutes count as 2. With a start time and no minutes, the start is the
     * start date (or the end date if that is empty) plus the time-of-day milliseconds and the
     * client's zone offset, corrected by handleDst. With no time set, the start equals the end, a
     * step of zero length.
     */
    private Timestamp getVonTimestamp(Timestamp bis, Date timeVon, Object minutes, boolean timeSet) {
        Timestamp von;
        if (timeSet) {
            Date datumVon = vonZeit.getDate();
            if (datumVon == null) {
                datumVon = bisZeit.getDate();
            }
            if (minutes == null) {
                long value = datumVon.getTime() + timeVon.getTime() + HelpDeskClient.getZoneOffset();
                value = vonZeit.handleDst(datumVon, value);
                von = new Timestamp(value);
            } else {
                von = new Timestamp(bis.getTime() - (((Number) minutes).intValue() * 60000L));
            }
        } else {
            von = new Timestamp(bis.getTime());
        }
        return von;
    }

    /**
     * A listener can veto with TicketVetoException, which reaches the caller. The event carries the
     * editor's text as the step's text, empty as in getRealisierung when the editor holds none.
     */
    public void fireHelpdeskActionEvent(TicketValues ticket) throws TicketVetoException {
        controller.fireTicketActionEvent(aktionen.getSelectedItem(),
                                         ticket,
                                         VetoableTicketActionEvent.ActionType.HelpdeskAction,
                                         UtilSpellAndEditor.containsText(bearbeitungsText) ? bearbeitungsText.getText() : "");
    }

    private boolean plausibilitaetsCheck(TicketValues ticket, Timestamp von, Timestamp bis,
                                         Object minuten, boolean inputAvailable, ActionModel aktion, boolean zeiten, boolean noTextRequired, int status) {
        // An empty step is rejected without a message. This applies when checks are on, the
        // resulting status is 200, there is no content, there are no minutes and the start equals
        // the end.
        if (!noTextRequired && (status == 200)) {
            if (!inputAvailable && (minuten == null) && von.equals(bis)) {
                return false;
            }
        }

        // For status 150 the start fields are disabled, so the start equals the end; this
        // effectively requires the end to lie in the future.
        if ((status == 150) && (von.getTime() < System.currentTimeMillis())) {
            // Messages are queued on the event thread so this method returns false first; focus
            // then moves to the field to correct.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    JOptionPane.showMessageDialog(NeueBearbeitungTab.this,
                    HelpDeskClient.getTranslation("errDatumWT"),
                                                  HelpDeskClient.getTranslation("E_Fehler"),
                                                  JOptionPane.ERROR_MESSAGE);
                    bisZeit.getDateTextField().requestFocus();
                }
            });
            errorSearchFlag = 0;
            return false;
        }

        // Text is only mandatory when the action says so; non-text content found in the editor
        // satisfies it as well.
        if (!inputAvailable && aktion.isTextInputNeeded()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    JOptionPane.showMessageDialog(NeueBearbeitungTab.this,
                                                  HelpDeskClient.getTranslation("PflichtTextMsg"),
                                                  HelpDeskClient.getTranslation("PflichtText"),
                                                  JOptionPane.ERROR_MESSAGE);
                    bearbeitungsText.requestFocus();
                }
            });
            errorSearchFlag = 0;
            return false;
        }
        // Single-time actions count as having times, so the mandatory-minutes check at the end
        // never applies to them.
        if ((status == 150) || (status == 260)) {
            zeiten = true;
        }

        if (bis.before(von)) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    JOptionPane.showMessageDialog(NeueBearbeitungTab.this,
                                                  HelpDeskClient.getTranslation("errZeitBis_Vor"),
                                                  HelpDeskClient.getTranslation("E_Fehler"),
                                                  JOptionPane.ERROR_MESSAGE);
                }
            });
            errorSearchFlag = 0;
            return false;
        }
        // 36000000 ms is 10 hours. A longer span, e.g. 11 hours, needs a Yes in a modal
        // confirmation, and the method returns that answer at once, skipping the remaining check.
        if (bis.getTime() - von.getTime() > 36000000L) {
            return JOptionPane.showConfirmDialog(this,
                                                 HelpDeskClient.getTranslation("BestaetigeDatum"),
                                                 HelpDeskClient.getTranslation("Zeitraum"),
                                                 JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
        }

        // Without any time entered, client option 8388608 makes the minutes mandatory and the step
        // is rejected with a message.
        if (!zeiten && instance.isOptionSet(8388608)) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    JOptionPane.showMessageDialog(NeueBearbeitungTab.this,
                                                  HelpDeskClient.getCombinedTranslation(
                                                                                        "msgLeerePflicht",
                                                                                        HelpDeskClient.getTranslation("min")),
                                                  HelpDeskClient.getTranslation("msgLeereAnfSendenTit"),
                                                  JOptionPane.ERROR_MESSAGE);
                    minuteTextField.requestFocus();
                }
            });
            errorSearchFlag = 0;
            return false;
        }
        return true;
    }

    /**
     * Checks whether a new step has been entered.
     *
     * @param testShowing if true and the tab is showing, the status is returned without further checks
     * @return the resulting status of the selected action, or -1 if nothing was changed
     */
    public int newStepProduced(boolean testShowing) {
        // Normalises the typed start time first, then decides whether the tab holds a new step.
        // Returns the selected action's resulting status for a change and -1 for none. An empty
        // box or a pending reset (waitForClear) also gives -1. getValue is used for the minutes
        // here, so uncommitted text does not count.
        errorSearchFlag = 0;
        if (aktionen.getItemCount() != 0 && !waitForClear) {
            checkText(zeitBisTextField, vonZeit.getTimeFormatter());
            ActionModel currentAction = (ActionModel) aktionen.getSelectedItem();
            int eingestellterStatus = currentAction.getResultingStatus().getStatusId();
            // When testShowing is set and the tab is visible, the status is returned at once with
            // flag 1, without checking any field.
            if (testShowing && isShowing()) {
                errorSearchFlag = 1;
                return eingestellterStatus;
            }
            Timestamp bis = bisZeit.getDateTime(eingestellterStatus != 150);
            Date timeVon = vonZeit.getTime();
            Object minutes = minuteTextField.getValue();
            boolean timeSet = vonZeit.isEnabled() && (timeVon != null || minutes != null);
            // Treats the tab as having no time entry when there are no minutes and the start is
            // disabled, has no date, or yields a start equal to the end; any other case returns
            // the status with flag 2.
            if (minuteTextField.getValue() == null && (!vonZeit.isEnabled() || vonZeit.getDate() == null
                    || getVonTimestamp(bis, timeVon, minutes, timeSet).equals(bis))) {
                Timestamp ts = bisZeit.getDate() != null ? bisZeit.getDateTime(eingestellterStatus != 150) : null;
                if (ts != null && bisZeit.getInitialDate() != null) {
                    // An end date moved by a minute or more from its initial value only sets flag
                    // 3; it does not change the result.
                    long dif = bisZeit.getInitialDate().getTime() - ts.getTime();
                    if (dif >= 60000L || dif <= -60000L) {
                        errorSearchFlag = 3;
                    }
                }
                // A change is reported when the status differs from initialStatus (flag 4), the
                // selected index differs from the default (flag 5), or the editor holds content
                // (flag 6). Flags 5 and 6 are only set when no earlier flag was. Example: default
                // action kept and empty editor give -1.
                boolean noChanges = eingestellterStatus == initialStatus;
                if (!noChanges) {
                    errorSearchFlag = 4;
                }
                noChanges = noChanges && aktionen.getSelectedIndex() == initialSelectionIndex;
                if (!noChanges && errorSearchFlag == 0) {
                    errorSearchFlag = 5;
                }
                noChanges = noChanges && !UtilSpellAndEditor.contentAvailable(bearbeitungsText.getText(),
                                                                               bearbeitungsText.isHtml(), true, 1);
                if (!noChanges && errorSearchFlag == 0) {
                    errorSearchFlag = 6;
                }
                return noChanges ? -1 : eingestellterStatus;
            }
            errorSearchFlag = 2;
            return eingestellterStatus;
        }
        return -1;
    }

    public void suppressCleaningUp() {
        // Affects only the next setInitialState call; later calls reset the fields again.
        supressNextClear = true;
    }

    /**
     * Resets the input fields, unless the next clearing was suppressed.
     *
     * @param clearEditor true, if the editor should also be reset
     */
    public void setInitialState(boolean clearEditor) {
        // A suppressed call also leaves waitForClear as it was.
        if (supressNextClear) {
            supressNextClear = false;
            return;
        }
        waitForClear = false;
        ((JFormattedTextField) minuteField.getField()).setValue(null);
        vonZeit.clear();
        // A visible tab gets the current minute as its new end; a hidden tab has its end cleared.
        // The editor is only reset when clearEditor is true, and every plugin handler has its key
        // set to null.
        if (isShowing()) {
            bisZeit.setInitalValues(DateTimeSelection.getMinutesDate());
        } else {
            bisZeit.clear();
        }
        if (clearEditor) {
            UtilSpellAndEditor.setEditorDefaults(instance, bearbeitungsText);
        }
        for (AdditionalComponentHandler handler : additinalPluginComponents) {
            handler.setCurrentKey(null);
        }
    }

    public void selectionNotify() {
        // For actions with status 150 or 260, an end already in the future is kept. In every other
        // case, including no selection, the end is reset to the current minute.
        ActionModel aktion = (ActionModel) aktionen.getSelectedItem();
        if (aktion != null) {
            int status = aktion.getResultingStatus().getStatusId();
            if (status == 150 || status == 260) {
                Timestamp bis = bisZeit.getDateTime(false);
                if (bis.getTime() > System.currentTimeMillis()) {
                    return;
                }
            }
        }
        bisZeit.setInitalValues(DateTimeSelection.getMinutesDate());
    }

    /**
     * used to reset the minutes textfield or the from time, when the other one
     * gets a manual entry
     *
     * @param field
     */
    private void handleFieldContentChanges(JFormattedTextField field, Format format) {
        // Keeps minutes and start time mutually exclusive. When the edited field's text parses
        // with the given format and the other field has a committed value, the other field is
        // cleared; text that fails to parse clears nothing. Only the other field's document is
        // changed, never the one that is notifying. Example: start 09:00 set, typing 30 in the
        // minutes clears the start.
        String str = field.getText();
        str = str.trim();

        try {
            if (((field == minuteTextField) && (zeitBisTextField.getValue() != null)) || ((field == zeitBisTextField) && (minuteTextField.getValue() != null))) {
                if (str.length() > 0) {
                    format.parseObject(str);
                    if (field == minuteTextField) {
                        vonZeit.clear();
                    } else {
                        minuteTextField.setValue(null);
                    }
                }
            }
        } catch (Exception ex) {
            // ignore exceptions
        }
    }

    /**
     * Method that trys to create an appropriet time for the text of the given field
     *
     * @param field the field that should be updated if the time is valid
     * @param format the format used to parse the time
     */
    public void checkText(JFormattedTextField field, Format format) {

        // Turns free-form input into a time of the field's format, or empties the field. Examples:
        // "7" becomes 7:00; "9:5" becomes 9:50; "9:7" becomes 9:07; "930" is cut to "93", which is
        // over 24 hours, so the field is emptied. An empty field is left as it is.
        String str = field.getText();
        str = str.trim();

        if (str.length() == 0) {
            return;
        }

        char[] hours = { '0', '0' };
        char[] minutes = { '0', '0' };

        /*
         * only check if the first char is 0-9
         */
        if ((str.charAt(0) > '9') || (str.charAt(0) < '0')) {
            field.setText("");
            return;
        }

        int doppelPunkt = str.indexOf(':');
        // With more than one colon, everything after the first colon is dropped.
        if (doppelPunkt != str.lastIndexOf(':')) {
            str = str.substring(0, doppelPunkt + 1);
        }
        /*
         * set the stuff to the first 2 digits
         */
        if ((doppelPunkt == -1) || ((doppelPunkt) > 2)) {
            if (str.length() > 2) {
                str = str.substring(0, 2);
                doppelPunkt = -1;
            }
        }

        if (str.length() > 1) {
        /*
         * check for : on position 1
         */
            if (doppelPunkt == 1) {
                hours[1] = str.charAt(0);
            } else {
                hours[0] = str.charAt(0);
                hours[1] = str.charAt(1);
            }

            if ((doppelPunkt > -1) && ((str.length() > (doppelPunkt + 1)))) {
            /*
             * get the minutes
             */
                int rest = str.length() - (doppelPunkt + 1);
                char chA = str.charAt(doppelPunkt + 1);
                // A single minute digit from 0 to 5 is read as tens, and 6 to 9 as units; a 5
                // always takes the first branch, so "9:5" gives 50 and "9:7" gives 07.
                if (rest == 1) {
                /*
                 * only one digit of minutes entered
                 */
                    if ((chA <= '5') && (chA >= '0')) {
                        minutes[0] = chA;
                    } else if ((chA <= '9') && (chA >= '5')) {
                        minutes[1] = chA;
                    }
                } else {
                    minutes[0] = str.charAt(doppelPunkt + 1);
                    minutes[1] = str.charAt(doppelPunkt + 2);
                }
            }
        } else {
            // A single character is the hour on its own, e.g. "7" gives 7:00.
            hours = new char[] { str.charAt(0) };
        }

        /*
         * --- prepare for convertion ---
         */
        int minute = 0;
        // The default of 30 hours makes any parse failure, e.g. "1a", fall into the over-24 case
        // below and empty the field.
        int stunden = 30;
        try {
            minute = Integer.parseInt(new String(minutes));
            stunden = Integer.parseInt(new String(hours));
        } catch (Exception ex) {
            // ignore
        }

        // Minutes from 60 to 99 become 0, e.g. "10:75" gives 10:00.
        if (minute > 59) {
            minute = 0;
        }

        // Hours may reach 24 only as 24:00; 24:01 or 25 empties the field.
        if ((stunden > 24) || ((stunden == 24) && (minute > 0))) {
            field.setText("");
            return;
        }

        String ende = "";

        /*
         * validate hours
         */
        if (am_pm_Format) {
            // 0 gets " AM" and 12 gets " PM". Hours 13 to 24 lose 12 and get " PM", e.g. 14:30
            // becomes "2:30 PM". Hours 1 to 11 take the last three characters of the current time
            // as formatted, so "9" typed in the afternoon becomes "9:00 PM".
            if (stunden == 0) {
                ende = " AM";
            } else if (stunden == 12) {
                ende = " PM";
            } else {
                if (stunden > 12) {
                    stunden -= 12;
                    ende = " PM";
                } else {
                    ende = format.format(new Date());
                    ende = ende.substring(ende.length() - 3);
                }
            }
        }

        StringBuffer buf = new StringBuffer();
        buf.append(stunden).append(':').append(minute < 10 ? "0" + minute : String.valueOf(minute)).append(ende);
        try {
            // The rebuilt text is parsed back through the same format so the field holds a real
            // value; if that fails, the field is emptied.
            field.setValue(format.parseObject(buf.toString()));
        } catch (Exception ex) {
            field.setText("");
        }
    }

    /**
     * Fills the action box with the given actions that can be executed while
     * editing the ticket.
     */
    public void setActions(ActionModel[] allAllowedActions) {
        // Action -34 is kept only when the parent dialog has the "process.processfield" field. A
        // NextTaskCommand is always kept after that. Other actions must be non-internal and
        // executable in Bearbeitung, with ids other than -18, -19 and -36. The default is the
        // first kept action with resulting status 200 that is the same object the data cache holds
        // for its id.
        initialSelectionIndex = -1;
        CachedDataDisposer cache = instance.getDataCache();
        Vector<ActionModel> nowAvailable = new Vector<ActionModel>();
        for (ActionModel act : allAllowedActions) {
            DbFieldValues fieldByCustomId = parentDlg.getFieldByCustomId("process.processfield");
            if (fieldByCustomId != null || act.getActionId() != -34) {
                if (act instanceof NextTaskCommand || (! act.isIntern() && act.isActionExecutableInBearbeitung()
                        && act.getActionId() != -18
                        && act.getActionId() != -19
                        && act.getActionId() != -36)) {
                    if (initialSelectionIndex == -1
                            && act.getResultingStatus().getStatusId() == 200
                            && cache.getAction(act.getActionId()) == act ) {
                        initialSelectionIndex = nowAvailable.size();
                    }
                    nowAvailable.addElement(act);
                }
            }
        }
        /*
         * add to model
         */
        aktionen.setModel(new DefaultComboBoxModel<ActionModel>(nowAvailable));
        // A model built from a non-empty Vector already selects its first element, so index 0
        // needs no explicit selection; with no status-200 match the default falls back to index 0.
        if (initialSelectionIndex > 0) {
            aktionen.setSelectedIndex(initialSelectionIndex);
        } else if (nowAvailable.size() > 0) {
            initialSelectionIndex = 0;
        }
        ActionModel aktion = (ActionModel) aktionen.getSelectedItem();
        if (aktion != null) {
            StatusModel resultingStatus = aktion.getResultingStatus();
            if (resultingStatus != null) {
                initialStatus = resultingStatus.getStatusId();
            }
            // Called directly because the default selection at index 0 is made by the model, not
            // through setSelectedIndex; initialStatus keeps its old value when the action has no
            // resulting status.
            configTimeFields(aktion);
        }
    }

    /**
     * gets the number of actions the should be displayed in a combo box
     */
    public int getNumOfSelectableActions() {
        return aktionen.getItemCount();
    }

    /**
     * Restricts the action box to the given actions that are allowed for a
     * slave ticket.
     */
    public void reduceActionsForSlave(ActionModel[] allAllowedActions) {
        // Keeps non-internal actions executable in Bearbeitung, except id -25, whose resulting
        // status is above 100 and below 300 but not 150, or exactly -100. Example: 200 is kept,
        // while 150 and 300 are dropped. initialSelectionIndex and initialStatus are not
        // recalculated here.
        Vector<ActionModel> nowAvaillable = new Vector<ActionModel>();
        for (ActionModel akt : allAllowedActions) {
            int folgeStatus = akt.getResultingStatus().getStatusId();
            if (!akt.isIntern()
                    && akt.isActionExecutableInBearbeitung()
                    && akt.getActionId() != -25) {
                if (((folgeStatus > 100) && (folgeStatus < 300) && (folgeStatus != 150))
                        || (folgeStatus == -100)) {
                    nowAvaillable.addElement(akt);
                }
            }
        }
        aktionen.setModel(new DefaultComboBoxModel<ActionModel>(nowAvaillable));
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.swing.event.DocumentListener#insertUpdate(javax.swing.event.DocumentEvent)
     */
    public void insertUpdate(DocumentEvent e) {
        // All three DocumentListener methods route the same way: the minutes document to the
        // minute field with its format, and any other document to the start-time field with the
        // time formatter.
        if (e.getDocument() == minutenDocument) {
            handleFieldContentChanges(minuteTextField, minuteField.getFormat());
        } else {
            handleFieldContentChanges(zeitBisTextField, vonZeit.getTimeFormatter());
        }

    }

    /*
     * (non-Javadoc)
     *
     * @see javax.swing.event.DocumentListener#removeUpdate(javax.swing.event.DocumentEvent)
     */
    public void removeUpdate(DocumentEvent e) {
        if (e.getDocument() == minutenDocument) {
            handleFieldContentChanges(minuteTextField, minuteField.getFormat());
        } else {
            handleFieldContentChanges(zeitBisTextField, vonZeit.getTimeFormatter());
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.swing.event.DocumentListener#changedUpdate(javax.swing.event.DocumentEvent)
     */
    public void changedUpdate(DocumentEvent e) {
        if (e.getDocument() == minutenDocument) {
            handleFieldContentChanges(minuteTextField, minuteField.getFormat());
        } else {
            handleFieldContentChanges(zeitBisTextField, vonZeit.getTimeFormatter());
        }
    }

    public void resetActionBox() {
        // Reselects the default action as setActions chose it, or the first entry when the default
        // is 0. The minutes and the start date and time are then cleared.
        if (initialSelectionIndex > 0) {
            aktionen.setSelectedIndex(initialSelectionIndex);
        } else if (aktionen.getItemCount() > 0) {
            aktionen.setSelectedIndex(0);
        }
        minuteTextField.setValue(null);
        vonZeit.setDateTime(null);

    }

    public ActionModel getSelectedAction() {
        return (ActionModel) aktionen.getSelectedItem();
    }

    public Timestamp getBisDatum() {
        // Reads the end with false as the argument, as isWiedervorlageDeadlineConflict does,
        // unlike getRealisierung, which passes true for statuses other than 150.
        return bisZeit.getDateTime(false);
    }

}
