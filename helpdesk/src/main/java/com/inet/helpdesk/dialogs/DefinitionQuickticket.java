/*
 * Maintains the quick-ticket definitions in a dialog with a list on the left and the fields of the
 * selected definition on the right. The list comes from the cached QUICKYS data, loaded through a
 * DataEditHandler. When an entry loads, the handler calls notice, which fills the two text editors
 * from the result set. The handler asks isAllowed before moving away from an entry with pending
 * changes. New, save and delete run their server calls through the QuickTicketAccess RPC proxy via
 * LockPane.callInPool, then update the list and editors in onSuccess. The relativePosition array
 * is shared by the handler, the move buttons and delete, and aktualisierungsChanges decides
 * whether handleDialogClose reloads the client's quick-ticket list.
 */
package com.inet.helpdesk.dialogs;

import com.inet.editor.HtmlConverter;
import com.inet.guilib.AsyncWorker;
import com.inet.guilib.LockPane;
import com.inet.helpdesk.components.LayoutComponent;
import com.inet.helpdesk.components.editor.SimpleEditor;
import com.inet.helpdesk.core.components.popup.PopupComp;
import com.inet.helpdesk.core.model.ActionModel;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.Changeable;
import com.inet.helpdesk.db.DataEditHandler;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.DbFieldDropDownBox;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.db.DbFieldValuesFactory;
import com.inet.helpdesk.db.FieldUtilFunctions;
import com.inet.helpdesk.dialogs.subdlgs.FieldContainer;
import com.inet.helpdesk.dialogs.subdlgs.NewEntryInputBox;
import com.inet.helpdesk.shared.communication.QuickTicketAccess;
import com.inet.helpdesk.shared.model.QuickTicketDataSet;
import com.inet.helpdesk.util.ChangePermission;
import com.inet.helpdesk.util.ComponentAdjustment;
import com.inet.helpdesk.util.UtilFunctions;
import com.inet.helpdesk.util.UtilSpellAndEditor;

import inet.HelpDeskClient;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

/**
 * Dialog zur Pflege der Quickticketdefinitionen
 */
public class DefinitionQuickticket extends HelpDeskDialog implements ChangePermission {

    private static final long serialVersionUID = 1;

    /**
     * Name der Datenbanktabelle
     */
    public static final String DB_TBLQUICKTICKET = "tblQuickTicket";

    /**
     * Spaltennamen der Tabelle {@value #DB_TBLQUICKTICKET}
     */
    public static final String[] TBLQUICKTICKET_MAIN_KEY = new String[] {DB_TBLQUICKTICKET,
                                                           "QuiID", "Bezeichnung"};
    /**
     * Spaltennamen der Tabelle {@value #DB_TBLQUICKTICKET}
     */
    public static final String[] TBLQUICKTICKET_RES = new String[] {DB_TBLQUICKTICKET,
                                                      "ResID"};
    /**
     * Spaltennamen der Tabelle {@value #DB_TBLQUICKTICKET}
     */
    public static final String[] TBLQUICKTICKET_ITIL = new String[] {DB_TBLQUICKTICKET,
                                                       "ItiID"};
    /**
     * Spaltennamen der Tabelle {@value #DB_TBLQUICKTICKET}
     */
    public static final String[] TBLQUICKTICKET_PRIO = new String[] {DB_TBLQUICKTICKET,
                                                       "PriID"};
    /**
     * Spaltennamen der Tabelle {@value #DB_TBLQUICKTICKET}
     */
    public static final String[] TBLQUICKTICKET_KATEGORIE = new String[] {DB_TBLQUICKTICKET,
                                                            "BetID"};
    /**
     * Spaltennamen der Tabelle {@value #DB_TBLQUICKTICKET}
     */
    public static final String[] TBLQUICKTICKET_BETREFF = new String[] {DB_TBLQUICKTICKET,
                                                          "Betreff"};

    /**
     * Column for the first BunFeld value; save reads all four BunFeld columns as strings.
     */
    public static final String[] TBLQUICKTICKET_BUN1 = new String[] {DB_TBLQUICKTICKET,
                                                       "BunFeld1"};

    public static final String[] TBLQUICKTICKET_BUN2 = new String[] {DB_TBLQUICKTICKET,
                                                       "BunFeld2"};

    public static final String[] TBLQUICKTICKET_BUN3 = new String[] {DB_TBLQUICKTICKET,
                                                       "BunFeld3"};

    public static final String[] TBLQUICKTICKET_BUN4 = new String[] {DB_TBLQUICKTICKET,
                                                       "BunFeld4"};
    /**
     * Spaltennamen der Tabelle {@value #DB_TBLQUICKTICKET}
     */
    public static final String[] TBLQUICKTICKET_KENNUNG = new String[] {DB_TBLQUICKTICKET,
                                                          "spezFeld"};
    /**
     * Spaltennamen der Tabelle {@value #DB_TBLQUICKTICKET}
     */
    public static final String[] TBLQUICKTICKET_KLAS = new String[] {DB_TBLQUICKTICKET,
                                                       "KlaID"};
    /**
     * Spaltennamen der Tabelle {@value #DB_TBLQUICKTICKET}
     */
    public static final String[] TBLQUICKTICKET_AUFWAND = new String[] {DB_TBLQUICKTICKET,
                                                          "Aufwand"};
    /**
     * Spaltennamen der Tabelle {@value #DB_TBLQUICKTICKET}
     */
    public static final String[] TBLQUICKTICKET_DEFAULT_AKTION = new String[] {DB_TBLQUICKTICKET,
                                                                 "DefAktID"};
    /**
     * Spaltennamen der Tabelle {@value #DB_TBLQUICKTICKET}
     */
    public static final String[] TBLQUICKTICKET_AUTOMAIL = new String[] {DB_TBLQUICKTICKET,
                                                           "Automails"};

    /**
     * Feldnamen für den Zugriff aus internen Daten
     */
    private static final String[][] DB_COLUMN_NAMES = new String[][] {
        TBLQUICKTICKET_RES, TBLQUICKTICKET_ITIL, TBLQUICKTICKET_PRIO, TBLQUICKTICKET_KLAS,
        TBLQUICKTICKET_KATEGORIE, TBLQUICKTICKET_BUN1, TBLQUICKTICKET_BUN2, TBLQUICKTICKET_BUN3,
        TBLQUICKTICKET_KENNUNG, TBLQUICKTICKET_BUN4, TBLQUICKTICKET_BETREFF
    };
    // center horizontal split
    private JSplitPane horizontalSplit;
    // right attributes (fields)
    // hauptFelder
    private FieldContainer qtAttribute;
    // Position innerhalb der Daten
    private int[] relativePosition = new int[] {-1, -1};

    /**
     * Ticket text editor: loaded from the Auftrag column, required by plausi when no subject
     * exists, and saved as the ticket text together with its HTML flag.
     */
    private SimpleEditor aufTextEditor;
    /**
     * Processing text editor: updateEditability enables it only for edit-step actions, and save
     * sends an empty processing text while it is disabled.
     */
    private SimpleEditor reaTextEditor;
    /**
     * Created in getAdditionalFields and registered with the data handler in initDialog; they are
     * not part of DB_COLUMN_NAMES, so the FieldContainer does not create them.
     */
    private DbFieldValues aktion, aufwand, automail;

    /**
     * Konstruktor
     *
     * @param parent - übergeordnetes Frame (Client)
     * @param dlgName - Name des Dialoges
     */
    public DefinitionQuickticket(HelpDeskClient parent, String dlgName) {
        // The button value is set before init, and disableComponents(true, ...) later restores the
        // possible actions from the same default.
        setDefaultButtons(71);
        setPossibleActions(getDefaultButtons());
        init(parent, dlgName, true);
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        // Methode derzeit nicht benötigt
    }

    @Override
    public void initDialog() {
        setBorder(UtilFunctions.DIALOG_CENTER_BORDER);
        CachedDataDisposer cache = getStartClass().getDataCache();
        // The list entries are keyed by QuiID and labeled by Bezeichnung from the quick-ticket
        // table.
        setInternDataHandler(new DataEditHandler(getStartClass(), CachedDataDisposer.QUICKYS,
                             TBLQUICKTICKET_MAIN_KEY, this, this));
        // The handler writes into this same array when it moves, so the move buttons,
        // dialogActionImpl and delete all read the live position. An entry of -1 at index 0 means
        // no record is selected.
        getInternDataHandler().setPositionArray(relativePosition);
        getInternDataHandler().getList().addMouseListener(getPopupListener());

        qtAttribute = new FieldContainer(this);
        qtAttribute.setBorder(UtilFunctions.DIALOG_LEFT_BORDER);

        // One state entry per column in DB_COLUMN_NAMES.
        qtAttribute.setStates(getOptions(DB_COLUMN_NAMES.length, true), null, 0);
        qtAttribute.setOptions(true, 1, 0, 4);
        // getAdditionalFields assigns aktion, aufwand and automail. It must run before the
        // addValueField calls below, or those calls would register null fields.
        qtAttribute.addOtherFields(getAdditionalFields(), null);

        qtAttribute.initDataFields(getStartClass(), DB_COLUMN_NAMES, 0);
        qtAttribute.setFieldHandler(getInternDataHandler());

        // additional data fields
        getInternDataHandler().addValueField(aktion);
        getInternDataHandler().addValueField(aufwand);
        getInternDataHandler().addValueField(automail);

        DbFieldValues[] fields = qtAttribute.getFields();
        // The default ITIL and priority entries come from the system properties opt_ItiID and
        // opt_PriID (0 if unset), resolved to data objects through the cache. fields[1] and
        // fields[2] correspond to the ITIL and priority positions in DB_COLUMN_NAMES, so
        // reordering that array changes which fields receive these defaults.
        int itilDefault = getStartClass().getSystemPropertyInt("opt_ItiID", 0);
        fields[1].setDefault(cache.getData(CachedDataDisposer.ITIL, false).getDao(itilDefault), true);
        fields[2].setDefault(cache.getData(CachedDataDisposer.PRIORITAET, false).getDao(
                getStartClass().getSystemPropertyInt("opt_PriID", 0)), true);
        // Finds the category field by its column name BetID. That field is made nullable with
        // default 0, and its popup reverts to that default when focus is lost. The loop stops at
        // the first match.
        for (DbFieldValues field : fields) {
            if (TBLQUICKTICKET_KATEGORIE[1].equals(field.getColumnName())) {
                ((DbFieldDropDownBox)field).setAllowsEmpty(true);
                field.setDefault(0);
                field.setComponentState(0);
                field.setEditable(true);
                ((PopupComp)field.getRightComponent()).setRevertingObjectByFocusLost(field.getDefault());
                break;
            }
        }

        // The list is placed on the left and the field container on the right. A resize weight of
        // 0.25 gives the list a quarter of any extra width.
        horizontalSplit = new JSplitPane();
        horizontalSplit.add(getInternDataHandler().getListScrollPane(), JSplitPane.LEFT);

        horizontalSplit.add(qtAttribute, JSplitPane.RIGHT);
        horizontalSplit.setResizeWeight(0.25);
        add(BorderLayout.CENTER, horizontalSplit);
        // Deferred until current event handling ends, so updateEditability reads the action field
        // only after construction has finished.
        SwingUtilities.invokeLater(() -> updateEditability());
    }

    /**
     * Liefert für die weiteren Felder benötigte Panels zurück
     *
     * @return - Panels und Labels für die Weiteren Felder
     */
    private Object[] getAdditionalFields() {
        // The order of the array is the order passed to addOtherFields: ticket editor, separator
        // row labeled DefaultStep, action field (whose component 1 is the combined row built
        // below), and processing editor.
        Object[] additionalFields = new Object[4];
        additionalFields[0] = this.aufTextEditor = new SimpleEditor(getStartClass(), null, this);
        aufTextEditor.allowImagePaste(false);
        UtilSpellAndEditor.setEditorDefaults(getStartClass(), aufTextEditor);

        // Trenner
        JPanel lpan = new JPanel(new BorderLayout());
        JLabel lab = new JLabel(HelpDeskClient.getTranslation("DefaultStep"));
        lpan.add(lab, BorderLayout.WEST);

        JPanel linePane = new JPanel(new BorderLayout());
        // Padding the top by half the label height lines the separator up with the label's middle;
        // a 16-pixel label gives an 8-pixel top border.
        linePane.setBorder(BorderFactory.createEmptyBorder(lab.getPreferredSize().height / 2, 2, 0, 0));
        linePane.add(new JSeparator());
        lpan.add(linePane, BorderLayout.CENTER);
        additionalFields[1] = lpan;

        additionalFields[2] = this.aktion = DbFieldValuesFactory.createDbFieldValues(0,
                TBLQUICKTICKET_DEFAULT_AKTION, getStartClass(), null, 8, null);

        // The cloned vector is modified here (prepend and removeIf), so the client's list of
        // available actions stays untouched.
        Vector<ActionModel> aktionen = (Vector<ActionModel>)getStartClass().getAvailableActions().clone();
        CachedDataDisposer cache = getStartClass().getDataCache();
        // The cached action with id 5 is placed first in the offered list, ahead of the client's
        // available actions.
        ActionModel auth = cache.getAction(5);
        aktionen.add(0, auth);

        // Aktion mit der ID -36 wird nicht angeboten
        aktionen.removeIf(action -> (action.getActionId() == -36));

        aktion.setComboBoxData(UtilFunctions.getDataObjects(aktionen));

        // Makes the first action whose resulting status id is 300 the default. If no action has
        // that status, no default is set here.
        for(int i=0; i < aktionen.size(); i++) {
            int status = aktionen.elementAt(i).getResultingStatus().getStatusId();
            if(status == 300) {
                aktion.setDefault(aktionen.elementAt(i), true);
                break;
            }
        }

        // The effort field is sized to fit " 00:00 " and labeled with the hh:mm hint. Its label
        // and text field are placed individually in the row below.
        aufwand = DbFieldValuesFactory.createDbFieldValues(0, TBLQUICKTICKET_AUFWAND,
                getStartClass(), null, this);
        ComponentAdjustment.setFieldLength(aufwand.getTextField(), " 00:00 ");
        aufwand.setSecondLabel(new JLabel("Format \"hh:mm\""));
        aufwand
                .setComponent(1, new LayoutComponent(aufwand.getTextField(),
                        aufwand.getSecondLabel(), false));

        automail = DbFieldValuesFactory.createDbFieldValues(0, TBLQUICKTICKET_AUTOMAIL,
                getStartClass(), null, 16, null);

        // Builds one row with the action combo box, 30 px gap, effort label, 10 px gap, effort
        // input, 30 px gap, automail control.
        JPanel pan = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        pan.add(aktion.getComboBox());
        pan.add(Box.createHorizontalStrut(30));
        pan.add(aufwand.getLeftComponent());
        pan.add(Box.createHorizontalStrut(10));
        pan.add(aufwand.getRightComponent());
        pan.add(Box.createHorizontalStrut(30));
        pan.add(automail.getRightComponent());

        // Replacing the action's component 1 with the whole row makes the effort and automail
        // controls appear wherever the action field is laid out.
        aktion.setComponent(1, pan);

        additionalFields[3] = this.reaTextEditor = new SimpleEditor(getStartClass(), null, this);
        reaTextEditor.allowImagePaste(false);
        UtilSpellAndEditor.setEditorDefaults(getStartClass(), reaTextEditor);
        return additionalFields;
    }

    @Override
    public void dialogActionImpl(int typ) {
        // Acts only for type 0 while no record is selected. An empty list disables the fields.
        // Otherwise it selects either the entry handed to the dialog or the first entry, then
        // refreshes editability through fieldValueChanged(aktion).
        if ((typ == 0) && (relativePosition[0] == -1)) {
            horizontalSplit.setDividerLocation(0.2); // Listenansicht
            if (getInternDataHandler().getList().getModel().getSize() == 0) {
                disableComponents(false, 0);
            } else {
                if (getDataObject() != null) { // gibt es ein HD-Element welches bei Start übergeben wurde?
                    // dann dieses anzeigen
                    getInternDataHandler().moveTo(getDataObject());
                } else {
                    getInternDataHandler().moveTo(0); // gehe zum ersten Element
                }
                fieldValueChanged(aktion);
                getInternDataHandler().getList().requestFocusInWindow();
            }
        }
    }

    /**
     * (De-)aktiviert die Felder wenn kein Datensatz vorliegt
     *
     * @param state - true: aktivieren, false: deaktivieren
     * @param selection - Auswahlzustand (derzeit nicht verwendet)
     */
    private void disableComponents(boolean state, int selection) {
        try {
            // With state false, the position is reset to {-1, 0}, so the move buttons and
            // dialogActionImpl see no record, and the possible actions drop to 65. The selection
            // parameter is not read.
            if (state == false) { // leeren der Felder und disablen, sowie löschen unterbinden
                getInternDataHandler().postChange(false);
                relativePosition[0] = -1;
                relativePosition[1] = 0;
                getController().setMoveButtonState(relativePosition);
                setPossibleActions(65);
            } else {
                setPossibleActions(getDefaultButtons());
            }
            getController().setButtonState(getPossibleActions());
            aufTextEditor.setEnabled(state);
            reaTextEditor.setEnabled(state);
            // Image paste is switched off again after every enable or disable, matching the
            // setting made in getAdditionalFields.
            reaTextEditor.allowImagePaste(false);
        } catch (Exception ex) {
            HelpDeskClient.stacktraceOut(ex, "DefinitionQuickticket", getStartClass());
        }
    }

    /**
     * plausibilitätscheck der Daten, insbesondere ob ein Name für die Liste vorliegt, Auftraggeber und Text vorhanden
     * sind
     *
     * @param showMsgBox ob eine Meldung gezeigt werden soll, wenn nichts da war (für save oder save and send), oder
     * leise (wenn nur geschaut wird, ob geschlossen werden darf, oder nicht)
     * @return true: alle daten vorhanden
     */
    private boolean plausi(boolean showMsgBox) {
        // Quickticket-Name
        if (getDataObject().getDisplayString().length() == 0) {
            // Checks run in order: name, then resource, then subject and body. getDataObject must
            // be non-null, which every caller ensures. Even with showMsgBox false, this method can
            // fill in a missing subject or body.
            if (showMsgBox) {
                JOptionPane.showMessageDialog(this, HelpDeskClient.getCombinedTranslation("msgLeereKein", "Quickticket"), HelpDeskClient
                        .getTranslation("msgLeereAnfSendenTit"), JOptionPane.ERROR_MESSAGE);
                getInternDataHandler().getList().requestFocusInWindow();
            }
            return false;
        }
        // Auftraggeber muss gesetzt sein
        Object resource = getInternDataHandler().getField(TBLQUICKTICKET_RES).getValue();
        // The resource value may be a DataObject or a Number, and a non-zero key or value is
        // required. Any other value, including null, goes to the resource error.
        if (((resource instanceof DataObject) && (((DataObject)resource).key != 0))
                || ((resource instanceof Number) && (((Number)resource).intValue() != 0))) {
            // Betreff ist optional. Wenn nicht gesetzt, wird er aus dem Rumpf übernommen, wenn dieser vorhanden ist.

            String subject = getInternDataHandler().getField(TBLQUICKTICKET_BETREFF).getStringValue().trim();
            // For the emptiness check only, an HTML body is converted to plain text and trimmed;
            // the editor content stays unchanged. A plain-text body is not trimmed, so whitespace
            // counts as text.
            String body = aufTextEditor.getText();
            if (aufTextEditor.isHtml()) {
                body = HtmlConverter.html2text(body).trim();
            }

            // Both empty fails. An empty subject is filled from the body, for example body
            // "Printer broken" becomes a subject cut to opt_BetreffZeichen characters by
            // getDefaultBetreff. An empty body gets the subject as its text.
            if (subject.length() == 0 && body.length() == 0) {
                if (showMsgBox) {
                    JOptionPane.showMessageDialog(this, HelpDeskClient.getCombinedTranslation("msgLeereKein", "Quickticket"), HelpDeskClient
                            .getTranslation("msgLeereAnfSendenTit"), JOptionPane.ERROR_MESSAGE);
                    aufTextEditor.requestFocus();
                }
                return false;
            } else if (subject.length() == 0) { // Betreff fehlt, also übernehmen
                getInternDataHandler().getField(TBLQUICKTICKET_BETREFF)
                        .setInternValue(getDefaultBetreff(body, false,
                                getStartClass().getSystemPropertyInt("opt_BetreffZeichen", 0)), false);
            } else if (body.length() == 0) { // kein Text, also setzen
                aufTextEditor.setText(subject, false);
            }

            return true;
        } else {
            if (showMsgBox) {
                JOptionPane.showMessageDialog(this, HelpDeskClient.getCombinedTranslation("msgohneResQuicki", "Quickticket"), HelpDeskClient
                        .getTranslation("msgLeereAnfSendenTit"), JOptionPane.ERROR_MESSAGE);
                getInternDataHandler().getField(TBLQUICKTICKET_RES).requestFocus();
            }
        }
        return false;
    }

    /**
     * Reports a change if either editor changed, if the displayed name differs from the stored
     * value string (a rename, or a new entry whose value string neu sets to ""), or if the handler
     * has changed fields.
     */
    public boolean changes() {
        if (getDataObject() == null) {
            return false;
        }
        if (aufTextEditor.isChanged() || reaTextEditor.isChanged()) {
            return true;
        } else {
            // vergleiche String ob geändert
            return !getDataObject().getDisplayString().equals(getDataObject().getValueString()) || getInternDataHandler()
                    .isChanged();
        }
    }

    @Override
    public void neu() {
        // The current entry must pass plausi, with a message, unless none is selected, and pending
        // changes are saved before the name prompt opens.
        if (getDataObject() == null || plausi(true)) {
            if (changes()) {
                save();
            }
            // A single dummy field from the main tab panel serves as the name input; the input box
            // gets 50 as its size argument.
            final DbFieldValues[] values = new DbFieldValues[]{getStartClass().getMainTabPanel().getDataField(DUMMY_NAME,
                    1, 0, null)};
            NewEntryInputBox nib = new NewEntryInputBox(getController().getDialog(), values, 50);
            if (nib.isOk()) {
                // After an empty list the editors are disabled, so they are re-enabled before a
                // new entry can be edited.
                if (aufTextEditor.isEnabled() == false) {
                    disableComponents(true, 2);
                }
                final String newName = values[0].getStringValue();
                // The server checks the name before anything is added; a taken name shows
                // QTAlreadyExists and leaves the list unchanged.
                LockPane.callInPool(this, new AsyncWorker<Boolean, Void>() {
                    @Override
                    public Boolean call() throws Exception {
                        QuickTicketAccess qtDataWriter = getStartClass().getJsonRpcClient().createRPCProxy(QuickTicketAccess.class);
                        return qtDataWriter.isQuickTicketNameAlreadyTaken(newName);
                    }

                    @Override
                    public void onSuccess(Boolean alreadyExists) {
                        if (alreadyExists) {
                            JOptionPane.showMessageDialog(getController().getDialog(), HelpDeskClient.getTranslation("QTAlreadyExists"), "Error", JOptionPane.ERROR_MESSAGE);
                            return;
                        }

                        // KEY_UNDEFINED marks the entry as unsaved, so save inserts it and delete
                        // removes it without a server call. The empty value string makes changes()
                        // report true, so the next save or confirmed close persists the entry.
                        selectValue(new DataObject(KEY_UNDEFINED, newName, 2,
                                null));
                        getDataObject().setValueString("");
                        getInternDataHandler().addItem(getDataObject());
                        getController().setMoveButtonState(relativePosition);
                        UtilSpellAndEditor.setEditorDefaults(getStartClass(), aufTextEditor);
                        UtilSpellAndEditor.setEditorDefaults(getStartClass(), reaTextEditor);
                        SwingUtilities.invokeLater(() -> updateEditability());
                    }

                    @Override
                    public void onFailure(Throwable caught) {
                        HelpDeskClient.stacktraceOut(caught, "DefinitionQuickticket", getStartClass());
                        JOptionPane.showMessageDialog(DefinitionQuickticket.this, UtilFunctions.getMessageFromError(caught),
                                HelpDeskClient.getTranslation("Fehler"), JOptionPane.ERROR_MESSAGE);
                    }
                });
            }
        }
    }

    @Override
    public void save() {
        // Does nothing, without a message, when there are no changes; if plausi fails, it returns
        // after plausi's error message.
        if(changes() && plausi(true)) {
                // an insert or rename is known before the worker runs, so a close that saves reloads the list too
                aktualisierungsChanges |= !getDataObject().getDisplayString().equals(getDataObject().getValueString());
                LockPane.callInPool(this, new AsyncWorker<QuickTicketDataSet, QuickTicketDataSet>() {
                    @Override
                    public QuickTicketDataSet call() throws Exception {
                        // Waits up to 5000 ms, in 100 ms steps, while the ticket editor is still
                        // loading so getText returns its full content. After the timeout, it
                        // proceeds with whatever text is present.
                        long timeout = System.currentTimeMillis() + 5000;
                        while (System.currentTimeMillis() < timeout && aufTextEditor.isLoading()) {
                            Thread.sleep(100);
                        }
                        DataObject dao = getDataObject();

                        // Storing the displayed name as the value string means changes() no longer
                        // treats the entry as renamed.
                        if (!dao.getDisplayString().equals(getDataObject().getValueString())) {
                            dao.setValueString(dao.getDisplayString());
                            aktualisierungsChanges = true;
                        }
                        QuickTicketDataSet qtData = new  QuickTicketDataSet();

                        qtData.setQuiID(dao.getKeyValue());
                        qtData.setName(dao.getDisplayString());
                        qtData.setSubject(getInternDataHandler().getField(TBLQUICKTICKET_BETREFF).getStringValue());
                        qtData.setResID(getInternDataHandler().getField(TBLQUICKTICKET_RES).getIntValue());
                        qtData.setPriID(getInternDataHandler().getField(TBLQUICKTICKET_PRIO).getIntValue());
                        int betID = getInternDataHandler().getField(TBLQUICKTICKET_KATEGORIE).getIntValue();
                        // The category is sent only when it is 0 or greater; otherwise the data
                        // set keeps its own default for it.
                        if(betID >= 0) {
                            qtData.setBetID(getInternDataHandler().getField(TBLQUICKTICKET_KATEGORIE).getIntValue());
                        }
                        qtData.setItiID(getInternDataHandler().getField(TBLQUICKTICKET_ITIL).getIntValue());
                        qtData.setKlaID(getInternDataHandler().getField(TBLQUICKTICKET_KLAS).getIntValue());
                        qtData.setTicketText(aufTextEditor.getText());
                        qtData.setIshtml(aufTextEditor.isHtml());

                        qtData.setProcessingText(reaTextEditor.isEnabled()?reaTextEditor.getText():"");
                        qtData.setIshtmlPt(reaTextEditor.isHtml());

                        qtData.setAktID(getInternDataHandler().getField(TBLQUICKTICKET_DEFAULT_AKTION).getIntValue());
                        qtData.setAutomailSetting(getInternDataHandler().getField(TBLQUICKTICKET_AUTOMAIL).getIntValue());
                        qtData.setProcessingTime(getInternDataHandler().getField(TBLQUICKTICKET_AUFWAND).getIntValue());
                        qtData.setBunFeld1(getInternDataHandler().getField(TBLQUICKTICKET_BUN1).getStringValue());
                        qtData.setBunFeld2(getInternDataHandler().getField(TBLQUICKTICKET_BUN2).getStringValue());
                        qtData.setBunFeld3(getInternDataHandler().getField(TBLQUICKTICKET_BUN3).getStringValue());
                        qtData.setBunFeld4(getInternDataHandler().getField(TBLQUICKTICKET_BUN4).getStringValue());
                        qtData.setIdentifier(getInternDataHandler().getField(TBLQUICKTICKET_KENNUNG).getStringValue());

                        QuickTicketAccess qtDataWriter = getStartClass().getJsonRpcClient().createRPCProxy(QuickTicketAccess.class);
                        // Unsaved entries are inserted and existing ones updated; both calls
                        // return the stored data set.
                        if(dao.getKeyValue() == KEY_UNDEFINED){
                            return qtDataWriter.insertQuickTicketData(qtData);
                        }
                        return qtDataWriter.updateQuickTicketData(qtData);
                    }

                    @Override
                    public void onFailure(Throwable ex) {
                        HelpDeskClient.stacktraceOut(ex, "DefinitionQuickticket", getStartClass());
                        JOptionPane.showMessageDialog(DefinitionQuickticket.this, UtilFunctions.getMessageFromError(ex),
                                HelpDeskClient.getTranslation("Fehler"), JOptionPane.ERROR_MESSAGE);
                    }

                    @Override
                    public void onSuccess(QuickTicketDataSet data) {
                        DataObject dao = getDataObject();
                        // An entry with a negative key takes the QuiID returned by the server, and
                        // the handler's data handler stores the updated object if present.
                        if(dao.key < 0) {
                            dao.key = data.getQuiID();
                            if(getInternDataHandler().getDataHandler() != null) {
                                getInternDataHandler().getDataHandler().saveDataObject(dao);
                            }

                        }
                        // Resetting the fields and both editors' change flags makes changes()
                        // false until the next edit.
                        getInternDataHandler().resetFields();
                        aufTextEditor.setUnChanged();
                        reaTextEditor.setUnChanged();
                    }
                });
        }
    }

    @Override
    public void delete() {
        // The confirmation dialog is shown inside call(). An unsaved entry (KEY_UNDEFINED) is
        // removed without asking and without a server call. A declined confirmation returns false,
        // so onSuccess leaves the list unchanged.
        LockPane.callInPool(this, new AsyncWorker<Boolean, Void>() {
             @Override
             public Boolean call() throws Exception {
                     boolean deleted = false;
                     DataObject dao = getDataObject();
                     if (dao != null && (dao.key == KEY_UNDEFINED || JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(DefinitionQuickticket.this, HelpDeskClient.getCombinedTranslation("msgLoeschenDas", "Quickticket", dao
                            .getDisplayString()), HelpDeskClient.getCombinedTranslation("msgLoeschenTit", HelpDeskClient.getTranslation("SerienAufgabe")), JOptionPane.YES_NO_OPTION))) {
                        // The flag is set before the server call, so a later close reloads the
                        // client's quick-ticket list even if deleting fails.
                        aktualisierungsChanges = true;
                         if(dao.key != KEY_UNDEFINED){

                             QuickTicketAccess qtDataWriter = getStartClass().getJsonRpcClient().createRPCProxy(QuickTicketAccess.class);
                             qtDataWriter.deleteQuickTicketData(dao.key);

                         }
                         deleted = true;

                     }
                 return deleted;
             }
             @Override
             public void onFailure(Throwable ex) {
                 HelpDeskClient.stacktraceOut(ex, "DefinitionQuickticket", getStartClass());
                 JOptionPane.showMessageDialog(DefinitionQuickticket.this, UtilFunctions.getMessageFromError(ex),
                         HelpDeskClient.getTranslation("Fehler"), JOptionPane.ERROR_MESSAGE);
             }
             @Override
             public void onSuccess(Boolean deleted) {
                 // nur aus der Liste entfernen, wenn wirklich gelöscht wurde
                 if (!Boolean.TRUE.equals(deleted)) {
                     return;
                 }
                 getInternDataHandler().removeFromModelAndGui();
                 // When the second position entry is 0 after removal, the selection is cleared,
                 // the fields are disabled and both editors get their defaults again.
                 if (relativePosition[1] == 0) {
                     selectValue(null);
                     disableComponents(false, 0);
                     UtilSpellAndEditor.setEditorDefaults(getStartClass(), aufTextEditor);
                     UtilSpellAndEditor.setEditorDefaults(getStartClass(), reaTextEditor);
                 }
                 getController().setMoveButtonState(relativePosition);
             }
         });

    }

    @Override
    public void print() {
        // diese Aktion muss für diesen Dialog nicht realisiert werden
    }

    @Override
    public void help() {
        // Opens the help topic howtodefinequicktickets for this dialog.
        getStartClass().showHelp("howtodefinequicktickets", this);
    }

    @Override
    public void handleReConnect() {
    }

    @Override
    public boolean handleDialogClose(boolean cancel, boolean internAction) {

        // On cancel, a new entry that fails the silent plausi check is deleted without
        // confirmation; an incomplete existing entry is kept as stored. Without cancel, a failing
        // plausi keeps the dialog open by returning false, and a complete, changed entry is saved.
        if (getInternDataHandler() != null) {
            if (getDataObject() != null) {
                if (cancel) {
                    // neuer, unvollständiger Eintrag wird verworfen
                    if (plausi(false) == false && getDataObject().key == KEY_UNDEFINED) {
                        delete();
                    }
                } else {
                    // geänderte daten, wenn vollständig speichern
                    if (plausi(true) == false) {
                        return false;
                    }
                    if (changes() && !cancel) {
                        save();
                    }
                }
            }
            // After an insert, rename or delete, the client's quick-ticket list is rebuilt from
            // this handler's list model before the handler closes.
            if (aktualisierungsChanges) {
                getStartClass().resetQuickTickets(getInternDataHandler().getListModel());
            }
            getInternDataHandler().close();
        }
        return true;
    }

    public boolean isAllowed(int changeTyp) {
        // Only moves away from a changed entry are checked, and every other change type is
        // allowed. The entry must first pass plausi. Then the user confirms leaving without
        // saving: yes restores the old name and resets the handler's fields, no blocks the move.
        if (getDataObject() != null && changeTyp == MOVE && changes()) {
            if (plausi(true) == false) {
                return false;
            }
            int opt = JOptionPane.showConfirmDialog(this, HelpDeskClient.getTranslation("msgLeaveWithoutSave"), HelpDeskClient
                    .getTranslation("LeaveWithoutSave"), JOptionPane.YES_NO_OPTION);
            if (opt == JOptionPane.YES_OPTION) {
                DataObject dao = getDataObject();
                // änderungen rückgängig, etc
                if (!dao.getDisplayString().equals(dao.getValueString())) {
                    dao.setDisplayString(dao.getValueString());
                }
                getInternDataHandler().reset();
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    public void notice(int changeTyp, Object source) {

        // DefAktID is read with a fallback of 2; a stored 0 sets the action field to 2. Both
        // editors load their text from Auftrag and BearbeitungsText and switch to HTML when ishtml
        // or ishtmlBT is non-zero.
        if (changeTyp == DATA_LOAD) {
            Number auswahlAktion = (Number)getInternDataHandler().getResultSetObject("DefAktID", 2);

            if(auswahlAktion.intValue() == 0){
                aktion.setValue(2);
            }
            selectValue(getInternDataHandler().getList().getSelectedValue());

            aufTextEditor.setText(getInternDataHandler().getResultSetObject("Auftrag", "").toString(),
                                  getInternDataHandler().getResultSetInt("ishtml", 0) != 0);

            reaTextEditor.setText(getInternDataHandler().getResultSetObject("BearbeitungsText", "").toString(),
                    getInternDataHandler().getResultSetInt("ishtmlBT", 0) != 0);
            getController().setMoveButtonState(relativePosition);
        } else if (changeTyp == ASK_FOR_DELETE) {
            // delete
            delete();
        }
        // Refreshes editability after every notice, deferred so it sees the values loaded above.
        SwingUtilities.invokeLater(() -> updateEditability());
    }

    @Override
    public void fieldValueChanged(Changeable field) {
        // A change of the action refreshes editability. A category change checks the resource
        // field against the new category.
        if (field == aktion) {
            updateEditability();
        }
        else if (field.isDbField(TBLQUICKTICKET_KATEGORIE)) {
            FieldUtilFunctions.checkResourceForCategory(field.getField(), getInternDataHandler().getField(
                    TBLQUICKTICKET_RES));
        }
    }
    /**
     * Passt die Editierbarkeit der Felder je nach ausgewählter Aktion an
     */
    private void updateEditability() {
        // The action field's value is a DataObject whose first object is the ActionModel. It is an
        // edit step when the resulting status is above 100, or exactly 100 for any action other
        // than id 5. Examples: status 300 gives true, status 100 with id 5 gives false, status 100
        // with id 7 gives true, status 50 gives false. Only the effort field and processing editor
        // follow this result.
        DataObject aktDao = (DataObject)aktion.getValue();
        ActionModel hdaction = (ActionModel)aktDao.getObjects()[0];
        int folgeStatus = hdaction.getResultingStatus().getStatusId();
        boolean isEditStep = (folgeStatus > 100 || (folgeStatus == 100 && 5 != hdaction.getActionId()));
        aufwand.setEnabled(isEditStep);
        reaTextEditor.setEnabled(isEditStep);
        reaTextEditor.allowImagePaste(false);
    }

    @Override
    public int[] getMoveButtonPositions() {
        // Returns the shared array itself, so callers see later position changes made by the
        // handler and by disableComponents.
        return relativePosition;
    }
}
