/*
 * Shows a modal dialog where the user builds a search over requests, and turns the entries into an
 * SQL condition for the AuftragsListe that opened it. The constructor lays out label/field pairs
 * two to a row through the CurPos cursor. It restores earlier entries from the caller's values map
 * the first time the window opens. OK or Enter checks the date range, copies the entries back into
 * that map and hides the dialog; both OK and cancel report to the list through an ActionEvent.
 * getWhere then reads the live fields into a chain of clauses, using getAufIDsql for order
 * numbers, addToWhere for text and multi-selection columns, and a wildcard match over category
 * paths; a node restriction needs setAdditionalSQL called first.
 */
package com.inet.helpdesk.dialogs.subdlgs;

import com.inet.helpdesk.components.ControllerButtonPanel;
import com.inet.helpdesk.components.TextButtonField;
import com.inet.helpdesk.core.components.SizesAndPositionFunctions;
import com.inet.helpdesk.core.model.CategoryModel;
import com.inet.helpdesk.core.model.StatusModel;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.DataHandler;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.DbFieldDropDownBox;
import com.inet.helpdesk.db.DbFieldPanelAdapter;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.db.DbFieldValuesFactory;
import com.inet.helpdesk.db.FieldValueProvider;
import com.inet.helpdesk.dialogs.AuftragsListe;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.helpdesk.dialogs.orderdata.model.UserModel;
import com.inet.helpdesk.util.EscapeSupport;
import com.inet.helpdesk.util.RegisterKeyFunctions;
import com.inet.helpdesk.util.UtilFunctions;

import inet.HelpDeskClient;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Acts as its own listener for the button panel and the user selection button, and as its own
 * EscapeSupport so Escape closes it as a cancel.
 */
public class AuftragsSuchmaske extends JDialog implements ActionListener, EscapeSupport {

    private static final long serialVersionUID = 1L;

    /**
     * Columns 0 and 1 hold the left label and field, 3 and 4 the right ones (see CurPos). Column 2
     * gets no component of its own and is only covered by the spans of the top two rows and the
     * button row.
     */
    final static double[] COLUMNS = { TableLayout.MINIMUM, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.MINIMUM, TableLayout.PREFERRED };
    /**
     * Thirteen rows leave room for the search row, the options row, an unused row 2, field rows
     * from 3 on, and the button row below the last field row, whose index depends on how many
     * extra free fields exist.
     */
    final static double[] ROWS = {
        TableLayout.PREFERRED,
        TableLayout.PREFERRED,
        TableLayout.PREFERRED,
        TableLayout.PREFERRED,
        TableLayout.PREFERRED,
        TableLayout.PREFERRED,
        TableLayout.PREFERRED,
        TableLayout.PREFERRED,
        TableLayout.PREFERRED,
        TableLayout.PREFERRED,
        TableLayout.PREFERRED,
        TableLayout.PREFERRED,
        TableLayout.PREFERRED };

    /**
     * Checkboxes sit in columns 0, 2 and 4, with the FILL columns spreading them across the width.
     */
    final static double[] OPTIO_COLUMNS = { TableLayout.PREFERRED, TableLayout.FILL, TableLayout.PREFERRED, TableLayout.FILL, TableLayout.PREFERRED };
    /**
     * Row 0 holds the three text-area checkboxes, row 1 is a fixed 5 pixel gap, and row 2 holds
     * the node checkbox.
     */
    final static double[] OPTIO_ROWS = { TableLayout.PREFERRED, 5, TableLayout.PREFERRED };

    /**
     * Map owned by the caller, keyed by field name. setValues reads it on first opening,
     * readValues fills it on a successful close, and the reset button clears it.
     */
    private HashMap<String, Object> values;
    /**
     * Receives the EXECUTE_SEARCH or CANCEL_SEARCH event from close.
     */
    private AuftragsListe liste; // for setting the new values in the AuftagsListe

    /** Field with search-keywords */
    private DbFieldValues suchTextFeld;
    /**
     * The date range is checked for order in hasValidValues and becomes a date clause in getWhere.
     */
    private DbFieldValues vonDateField;
    private DbFieldValues bisDateField;
    private DbFieldValues kategorieField;
    private DbFieldValues aufNrFeld;
    private DbFieldValues spezFeld;

    private DbFieldValues usernameFeld;
    private DbFieldValues nachnameFeld;
    private DbFieldValues emailFeld;

    /**
     * Matched against tblBuendel.BunFeld1 to BunFeld3 in getWhere, as multi-selection lists when
     * their provider says so.
     */
    private DbFieldValues frei1Field, frei2Field, frei3Field;

    // additional free fields (BunFeld4, BunFeld5) that are available for searching
    private ArrayList<DbFieldValues> possibleFields = new ArrayList<>();
    /**
     * Their states add up to the location digit that getSuchText appends: 1, 2 and 4.
     */
    private JCheckBox aufText, betreffText, reaText; // here you can select the fields to search
    private JCheckBox imKnoten; // if set the search is restricted to the marked node
    /**
     * statusAuswahl has four fixed entries whose index picks a status clause in getWhere.
     * klasseAuswahl and itilAuswahl come from getDropDown with an "all" entry at index 0.
     */
    private JComboBox statusAuswahl, klasseAuswahl, itilAuswahl;

    /**
     * SQL condition of the marked node. getAdditionals rewrites it in place, and getWhere needs it
     * set whenever imKnoten is ticked.
     */
    private String additional;
    /**
     * -1 means no user was picked. Otherwise it holds the id from the user selection dialog and
     * adds a tblUser.UsrID clause in getWhere.
     */
    private int chosenUserUID = -1;
    private HelpDeskClient instance;

    /**
     * Cursor through the two-column grid, giving TableLayout cell strings for the label and field
     * of the current slot.
     */
    private static class CurPos {

        /**
         * Starts at 0, but the constructor moves it to 3 before the first field pair.
         */
        private int currentRow = 0;
        /** if it is left or right Column */
        private boolean left = true;

        /**
         * Label cell: column 0 on the left side, column 3 on the right side, e.g. "3,5" for the
         * right slot of row 5.
         */
        private String layout0() {
            if (left) {
                return "0," + currentRow;
            } else {
                return "3," + currentRow;
            }
        }

        /**
         * Field cell: column 1 on the left side, column 4 on the right side.
         */
        private String layout1() {
            if (left) {
                return "1," + currentRow;
            } else {
                return "4," + currentRow;
            }
        }

        /**
         * Left slot goes to the right slot of the same row; right slot goes to the left slot of
         * the next row. From row 3 left, two calls give row 3 right and then row 4 left.
         */
        private void nextPos() {
            if (!left) {
                currentRow++;
            }
            left = !left;
        }
    }

    /**
     * @param values
     * HashMap wherein the entered search values are stored and restored from.
     */
    public AuftragsSuchmaske(AuftragsListe parent, HelpDeskClient instance, HashMap<String, Object> values) {
        // Modal, owned by the client frame, so the caller blocks while the dialog is shown.
        super(instance.getFrame(), HelpDeskClient.getTranslation("Suchen"), true);

        this.instance = instance;
        this.values = values;
        setName("AuftragsSuchmaske");
        liste = parent;
        final JPanel pane = (JPanel)getContentPane();
        pane.setBorder(UtilFunctions.DIALOG_CENTER_BORDER);
        final TableLayout tl = new TableLayout(COLUMNS, ROWS);
        tl.setVGap(10);
        tl.setHGap(10);
        pane.setLayout(tl);
        // Search text field spanning columns 1 to 4 of row 0, so it is as wide as both field
        // columns together.
        suchTextFeld = getDataField(HelpDeskDialog.EMPTY_VALUE);
        suchTextFeld.setLabelText(HelpDeskClient.getTranslation("Suchen_nach"));
        String layout0 = "0,0";
        String layout1 = "1,0,4,0";
        pane.add(suchTextFeld.getLeftComponent(), layout0);
        pane.add(suchTextFeld.getRightComponent(), layout1);
        suchTextFeld.getRightComponent().setName("suchTextFeld");
        // initialize options for Data which to search
        final JPanel optionPan = new JPanel(new TableLayout(OPTIO_COLUMNS, OPTIO_ROWS));
        optionPan.add(aufText = new JCheckBox(HelpDeskClient.getTranslation("Anfrage"), true), "0,0");
        optionPan.add(betreffText = new JCheckBox(HelpDeskClient.getTranslation("DerBetreff"), true), "2,0");
        optionPan.add(reaText = new JCheckBox(HelpDeskClient.getTranslation("Bearbeiten"), true), "4,0");
        // The node checkbox spans columns 2 to 4 of the options row below the other three, and
        // starts unticked while the others start ticked.
        optionPan.add(imKnoten = new JCheckBox(HelpDeskClient.getTranslation("markedNode"), false), "2,2,4,2");
        // wrap label in own panel
        pane.add(wrapInPanel(new JLabel(HelpDeskClient.getTranslation("Suchen_in") + ':')), "0,1");
        pane.add(optionPan, "1,1,4,1");

        // start adding fields to search
        final CurPos p = new CurPos();
        // Field pairs start at row 3, leaving row 2 of the main grid empty.
        p.currentRow = 3;
        aufNrFeld = getDataField(HelpDeskDialog.EMPTY_VALUE);
        aufNrFeld.getTextField().setName("AufNrSuchfeld");
        aufNrFeld.setLabelText(HelpDeskClient.getTranslation("AufID"));
        // ensure that dropdownbox is as big as a normal editfield
        Dimension dim = aufNrFeld.getRightComponent().getPreferredSize();
        dim = new Dimension(250, dim.height);
        aufNrFeld.getRightComponent().setPreferredSize(dim);
        pane.add(aufNrFeld.getLeftComponent(), p.layout0());
        pane.add(aufNrFeld.getRightComponent(), p.layout1());

        spezFeld = getDataField(HelpDeskDialog.TBLAUF_SPEZ);
        handleMultiSelectionFields(spezFeld);
        p.nextPos();
        pane.add(spezFeld.getLeftComponent(), p.layout0());
        pane.add(spezFeld.getRightComponent(), p.layout1());

        // Category field comes from the main tab panel with other sizes than getDataField uses.
        // getWhere and readValues read its typed text, not a chosen entry.
        kategorieField = instance.getMainTabPanel().getDataField(HelpDeskDialog.TBLAUF_KATEG, 64, 64, null);
        ((DbFieldDropDownBox)kategorieField).setAllowNewValues(true);
        p.nextPos();
        pane.add(kategorieField.getLeftComponent(), p.layout0());
        pane.add(kategorieField.getRightComponent(), p.layout1());

        emailFeld = getDataField(HelpDeskDialog.TBLUSER_EMAIL);
        p.nextPos();
        emailFeld.getRightComponent().setPreferredSize(dim);
        pane.add(emailFeld.getLeftComponent(), p.layout0());
        pane.add(emailFeld.getRightComponent(), p.layout1());

        // The user name text field is disabled, so a value only arrives through its selection
        // button, whose events this dialog handles in actionPerformed.
        usernameFeld = DbFieldValuesFactory.createDbFieldValues(0, HelpDeskDialog.TBLUSER_NAME, instance, null, 32, null);
        p.nextPos();
        pane.add(usernameFeld.getLeftComponent(), p.layout0());
        pane.add(usernameFeld.getRightComponent(), p.layout1());
        ((TextButtonField)usernameFeld.getRightComponent()).getField().setEnabled(false);
        JButton button = usernameFeld.getButton();
        if (button != null) {
            button.addActionListener(this);
        }

        nachnameFeld = getDataField(HelpDeskDialog.TBLUSER_NACH);
        p.nextPos();
        pane.add(nachnameFeld.getLeftComponent(), p.layout0());
        pane.add(nachnameFeld.getRightComponent(), p.layout1());

        vonDateField = DbFieldValues.getDateFormatedField(HelpDeskClient.getTranslation("von"), 4, false, true);
        p.nextPos();
        pane.add(vonDateField.getLeftComponent(), p.layout0());
        pane.add(vonDateField.getRightComponent(), p.layout1());
        bisDateField = DbFieldValues.getDateFormatedField(HelpDeskClient.getTranslation("bis"), 4, false, true);
        p.nextPos();
        pane.add(bisDateField.getLeftComponent(), p.layout0());
        pane.add(bisDateField.getRightComponent(), p.layout1());

        frei1Field = getDataField(HelpDeskDialog.TBLBUN_BUN1);
        handleMultiSelectionFields(frei1Field);
        p.nextPos();
        pane.add(frei1Field.getLeftComponent(), p.layout0());
        pane.add(frei1Field.getRightComponent(), p.layout1());
        frei2Field = getDataField(HelpDeskDialog.TBLBUN_BUN2);
        handleMultiSelectionFields(frei2Field);
        p.nextPos();
        pane.add(frei2Field.getLeftComponent(), p.layout0());
        pane.add(frei2Field.getRightComponent(), p.layout1());
        frei3Field = getDataField(HelpDeskDialog.TBLBUN_BUN3);
        handleMultiSelectionFields(frei3Field);
        p.nextPos();
        pane.add(frei3Field.getLeftComponent(), p.layout0());
        pane.add(frei3Field.getRightComponent(), p.layout1());

        // BunFeld4 is offered only when the main tab panel returns a real field and not a
        // DbFieldPanelAdapter. BunFeld5 is offered only when the instance property BunFeld5 is
        // set.
        DbFieldValues testField = getDataField(HelpDeskDialog.TBLBUN_BUN4);
        if (!(testField instanceof DbFieldPanelAdapter)) {
            possibleFields.add(testField);
        }
        if (instance.getInstanceProperty("BunFeld5") != null) {
            possibleFields.add(getDataField(HelpDeskDialog.TBLBUN_BUN5));
        }
        // if there are more fields than 3 we can add them from the possibles
        if (possibleFields.size() > 0) {
            DbFieldValues insertField = possibleFields.get(0);
            handleMultiSelectionFields(insertField);
            p.nextPos();
            pane.add(insertField.getLeftComponent(), p.layout0());
            pane.add(insertField.getRightComponent(), p.layout1());
        }
        if (possibleFields.size() > 1) {
            DbFieldValues insertField = possibleFields.get(1);
            handleMultiSelectionFields(insertField);
            p.nextPos();
            pane.add(insertField.getLeftComponent(), p.layout0());
            pane.add(insertField.getRightComponent(), p.layout1());
        }

        p.nextPos();
        pane.add(new JLabel("Status:"), p.layout0());
        final CachedDataDisposer cache = instance.getDataCache();
        // The entry order must match the switch in getWhere: 0 all, 1 open, 2 the status with id
        // 150 (shown by its cached name), 3 closed.
        StatusModel wvStatus = cache.getStatus(150);
        String[] posibs = {
            HelpDeskClient.getTranslation("Alle"),
            HelpDeskClient.getTranslation("OffAnfr"),
            wvStatus.getName(),
            HelpDeskClient.getTranslation("ErlAnfr") };
        statusAuswahl = new JComboBox(posibs);
        statusAuswahl.setName("statusAuswahl");
        pane.add(statusAuswahl, p.layout1());

        p.nextPos();
        pane.add(new JLabel(instance.getInstanceProperty("xSetx29") + ':'), p.layout0());
        // Labels come from instance properties and lists from the data cache; each list gets a
        // leading "all" entry from getDropDown.
        pane.add(itilAuswahl = getDropDown(cache.getData(7, false).getDataVector()), p.layout1());

        p.nextPos();
        pane.add(new JLabel(instance.getInstanceProperty("xSetx25") + ':'), p.layout0());
        pane.add(klasseAuswahl = getDropDown(cache.getData(3, false).getDataVector()), p.layout1());

        // ok / cancel buttons
        final ControllerButtonPanel cbp = new ControllerButtonPanel(116, this);
        cbp.getButton(16).setText(HelpDeskClient.getTranslation("Filterloeschen"));
        // Buttons go one row below the last field row, spanning all five columns. With no extra
        // free fields the last field row is 9, so the buttons land in row 10.
        pane.add(cbp, "0," + (p.currentRow + 1) + ",4," + (p.currentRow + 1));
        // Enter anywhere in the window runs the same validation and success close as the OK
        // button.
        final InputMap inputMap = pane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "submit");
        final ActionMap actionMap = pane.getActionMap();
        actionMap.put("submit", new AbstractAction() {

            private static final long serialVersionUID = 0L;

            @Override
            public void actionPerformed(ActionEvent e) {
                if (hasValidValues()) {
                    close(true);
                }
            }
        });
        // Escape ends up in escape(), which closes without reading values.
        RegisterKeyFunctions.registerEscape(this);

        pack();
        setResizable(false);
        SizesAndPositionFunctions.setRelativeLocation(parent, this);
        // windowOpened fires only the first time the window becomes visible, so entries are
        // restored from the map once per dialog instance.
        addWindowListener(new WindowAdapter() {

            @Override
            public void windowOpened(WindowEvent e) {
                super.windowOpened(e);
                setValues();
            }
        });
    }

    /**
     * Puts the component at the top of a BorderLayout panel so it does not stretch to the cell
     * height.
     */
    private Component wrapInPanel(JComponent c) {
        JPanel p = new JPanel(new BorderLayout());
        p.add(c, BorderLayout.NORTH);
        return p;
    }

    /**
     * Root pane used as the component on which key bindings are registered.
     */
    public JComponent getRegistrationComponent() {
        return rootPane;
    }

    /**
     * Escape counts as cancel: the map keeps its contents and the list gets CANCEL_SEARCH.
     */
    public void escape() {
        close(false);
    }

    /**
     * Standard search field from the main tab panel, built with the same parameters for every
     * plain field of this dialog.
     */
    private DbFieldValues getDataField(String[] name) {
        DbFieldValues dfv = instance.getMainTabPanel().getDataField(name, 1, -1, null);
        return dfv;
    }

    /**
     * Clones the cached vector so the inserted "all" entry does not end up in the shared cache
     * data. Vector.clone copies the list, not the DataObjects.
     */
    private JComboBox<DataObject> getDropDown(Vector<DataObject> values) {
        Vector<DataObject> vec = (Vector<DataObject>)values.clone();
        // Key -1 at index 0. getWhere skips the class and ITIL clauses whenever index 0 is
        // selected.
        vec.insertElementAt(new DataObject(-1, HelpDeskClient.getTranslation("Alle"), 0), 0);
        return new JComboBox<>(vec);
    }

    /**
     * Dispatches on the action command of the button panel and the user selection button.
     */
    public void actionPerformed(ActionEvent evt) {
        String acc = evt.getActionCommand();
        Object source = evt.getSource();
        // Clear-filter branch: puts every control back to its start state and empties the shared
        // map. A following cancel therefore leaves the map empty too.
        if ("BUTTON_COMMIT".equals(acc)) { // reset fields to blank values
            chosenUserUID = -1;
            if (statusAuswahl.getSelectedIndex() > 0) statusAuswahl.setSelectedIndex(0);
            if (klasseAuswahl.getSelectedIndex() > 0) klasseAuswahl.setSelectedIndex(0);
            if (itilAuswahl.getSelectedIndex() > 0) itilAuswahl.setSelectedIndex(0);

            aufText.setSelected(true);
            betreffText.setSelected(true);
            reaText.setSelected(true);
            imKnoten.setSelected(false);

            suchTextFeld.setDefault();
            aufNrFeld.setDefault();
            emailFeld.setDefault();
            nachnameFeld.setDefault();
            vonDateField.setDefault();
            bisDateField.setDefault();
            kategorieField.setValue("");
            spezFeld.setValue("");
            usernameFeld.setDefault();
            frei1Field.setValue("");
            frei2Field.setValue("");
            frei3Field.setValue("");
            values.clear();
            suchTextFeld.requestFocus();
            for (DbFieldValues f : possibleFields) {
                f.setDefault();
            }
        } else if ("BUTTON_OK".equals(acc) || "BUTTON_CANCEL".equals(acc)) {
            // Only OK is validated; cancel closes even with a reversed date range.
            if ("BUTTON_OK".equals(acc) && !hasValidValues()) {
                return;
            }
            close("BUTTON_OK".equals(acc));
        } else if ("BUTTON_HELP".equals(acc)) {
            instance.showHelp("orderbuttonsearchorder", this);
        } else if ("SELECTION_Username".equals(acc)) {
            // Opens a user search; the chosen user sets both the shown name and chosenUserUID.
            UserSearchSelectionDialog userauswahl = new UserSearchSelectionDialog(this.instance, SwingUtilities.getWindowAncestor(this), instance.getJsonRpcClient());
            userauswahl.showUsersDialog("SearchUser", "", false);
            // If no user was chosen, the previous name and id stay as they were.
            UserModel user = userauswahl.getSelectedUser();
            if (user != null) {
                usernameFeld.setValue(user.getUsername());
                chosenUserUID = user.getUsrId(); // forget about old one
            }
        } else {
            HelpDeskClient.debugOut(AuftragsSuchmaske.this, acc + ' ' + source, false);
        }
    }

    /**
     * Rejects a range whose end day lies before its start day and shows an error message. Equal
     * days pass, since Date.before is strict.
     */
    private boolean hasValidValues() {
        Object vonvalue = vonDateField.getValue();
        Object bisvalue = bisDateField.getValue();
        // The instanceof checks already rule out null, so the range is only checked when both
        // fields hold a Date; a single date always passes.
        if (vonvalue instanceof Date && bisvalue instanceof Date && vonvalue != null && bisvalue != null) {
            Date vonDate = (Date)vonvalue;
            Date bisDate = (Date)bisvalue;
            if (bisDate.before(vonDate)) {
                JOptionPane.showMessageDialog(this, HelpDeskClient.getTranslation("errZeitBis_Vor"), HelpDeskClient.getTranslation("Fehler"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
        return true;
    }

    /**
     * Values are read only on success, so a cancel leaves the map as the last successful search
     * left it. The dialog is hidden before the list is told, and the event's command tells the
     * list which case it is.
     */
    private void close(boolean success) {
        if (success) {
            readValues();
        }
        setVisible(false);
        liste.actionPerformed(new ActionEvent(this, 1, success ? "EXECUTE_SEARCH" : "CANCEL_SEARCH"));
    }

    /** @return the search text with one appended digit telling where to search:
     * 1 for the request, 2 for the subject and 4 for the processing texts, added up.
     * An empty string if there is no search text or no option selected. */
    public String getSuchText() {
        String suchText = suchTextFeld.getStringValue().trim();
        int searchIn = 0;
        if (aufText.isSelected()) {
            searchIn = 1;
        }
        if (betreffText.isSelected()) {
            searchIn += 2;
        }
        if (reaText.isSelected()) {
            searchIn += 4;
        }
        // With "printer" and only the request and subject boxes ticked, searchIn is 1 + 2 = 3 and
        // the result is "printer3". With no box ticked the text is dropped entirely.
        if (searchIn == 0 || suchText.length() < 1) {
            return "";
        } else {
            return suchText + searchIn;
        }
    }

    /**
     * The trimmed search text without the location digit that getSuchText appends.
     */
    public String getSuchInputText() {
        return suchTextFeld.getStringValue().trim();
    }

    /**
     * Restores only when a search text was stored. readFromField stores that key whenever the
     * field gives a non-null value, so the other keys are read from the same earlier save.
     */
    private void setValues() {
        if (values.get("suchTextFeld") != null) {
            suchTextFeld.setValue(values.get("suchTextFeld"));
            suchTextFeld.getTextField().selectAll();
            aufNrFeld.setValue(values.get("aufNrFeld"));
            emailFeld.setValue(values.get("emailFeld"));
            nachnameFeld.setValue(values.get("nachnameFeld"));
            statusAuswahl.setSelectedItem(values.get("statusAuswahl"));
            klasseAuswahl.setSelectedItem(values.get("klasseAuswahl"));
            itilAuswahl.setSelectedItem(values.get("itilAuswahl"));
            // Checkbox states are kept as the strings "true" and "false", so a missing key
            // restores an unticked box.
            aufText.setSelected("true".equals(values.get("aufText")));
            betreffText.setSelected("true".equals(values.get("betreffText")));
            reaText.setSelected("true".equals(values.get("reaText")));
            imKnoten.setSelected("true".equals(values.get("imKnoten")));

            vonDateField.setValue(values.get("vonDateField"));
            bisDateField.setValue(values.get("bisDateField"));
            Object kategorie = values.get("kategorieField");
            // The category text goes straight into the combo box's text field, because a typed
            // path pattern need not be one of its entries.
            if (kategorie != null) { // kategorieField is a Combobox
                kategorieField.getTextField().setText(kategorie.toString());
            }
            setValue(spezFeld, values.get("spezFeld"));
            usernameFeld.setValue(values.get("usernameFeld"));
            // The user id is stored as a string; a missing key restores -1, meaning no user.
            Object chosenUserUIDObj = values.get("chosenUserUID");
            if (chosenUserUIDObj == null) {
                chosenUserUIDObj = "-1";
            }
            chosenUserUID = Integer.valueOf((String)chosenUserUIDObj);

            setValue(frei1Field, values.get("frei1Field"));
            setValue(frei2Field, values.get("frei2Field"));
            setValue(frei3Field, values.get("frei3Field"));

            // The extra fields use the same x1Field and x2Field keys that readValues writes.
            if (possibleFields.size() > 0) {
                setValue(possibleFields.get(0), values.get("x1Field"));
            }
            if (possibleFields.size() > 1) {
                setValue(possibleFields.get(1), values.get("x2Field"));
            }
        }
    }

    /**
     * Writes every entry under the key setValues reads. Combo boxes store their selected item
     * objects, and setSelectedItem restores them later.
     */
    private void readValues() {
        readFromField("suchTextFeld", suchTextFeld);
        readFromField("aufNrFeld", aufNrFeld);
        readFromField("emailFeld", emailFeld);
        readFromField("nachnameFeld", nachnameFeld);

        values.put("statusAuswahl", statusAuswahl.getSelectedItem());
        values.put("klasseAuswahl", klasseAuswahl.getSelectedItem());
        values.put("itilAuswahl", itilAuswahl.getSelectedItem());
        values.put("aufText", String.valueOf(aufText.isSelected()));
        values.put("betreffText", String.valueOf(betreffText.isSelected()));
        values.put("reaText", String.valueOf(reaText.isSelected()));
        values.put("imKnoten", String.valueOf(imKnoten.isSelected()));
        readFromField("vonDateField", vonDateField);
        readFromField("bisDateField", bisDateField);
        // The category is stored as raw text, even when empty.
        Object value = kategorieField.getTextField().getText();
        values.put("kategorieField", value);
        readFromField("spezFeld", spezFeld);
        readFromField("usernameFeld", usernameFeld);
        values.put("chosenUserUID", "" + chosenUserUID);
        readFromField("frei1Field", frei1Field);
        readFromField("frei2Field", frei2Field);
        readFromField("frei3Field", frei3Field);
        if (possibleFields.size() > 0) {
            readFromField("x1Field", possibleFields.get(0));
        }
        if (possibleFields.size() > 1) {
            readFromField("x2Field", possibleFields.get(1));
        }
    }

    /**
     * A null value removes the key, so a field emptied since the last search cannot bring back its
     * older value.
     */
    private void readFromField(String key, DbFieldValues feld) {
        Object feldWert = feld.getValue();
        if (feldWert != null) {
            values.put(key, feldWert);
        } else {
            values.remove(key);
        }
    }

    /**
     * Removes every dot, so "1.234" becomes "1234". Text without a dot is returned as the same
     * string.
     */
    public static String getTextWithoutDots(String in) {
        if (in.indexOf('.') > -1) {
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < in.length(); i++) {
                if (in.charAt(i) != '.') {
                    buf.append(in.charAt(i));
                }
            }
            return buf.toString();
        } else {
            return in;
        }
    }

    /**
     * Builds the condition from the current field states, not from the stored map. Clauses are
     * appended with trailing spaces; the result is "error" when the order number field holds a
     * character outside digits, comma, dash and space.
     */
    public String getWhere() {
        // Dots are stripped from both texts first, so order numbers written with thousand
        // separators still parse as numbers.
        String testStr = getTextWithoutDots(suchTextFeld.getStringValue().trim());
        String where = getTextWithoutDots(aufNrFeld.getStringValue().trim());
        // A search text made only of digits, commas, dashes and spaces is also read as order
        // numbers, but only when the order number field is empty.
        if (testStr.length() > 0 && where.length() == 0) {
            boolean wrongSign = false;
            for (int i = 0; i < testStr.length(); i++) {
                char testChar = testStr.charAt(i);
                // Parsed as testChar > '9' OR (testChar < '0' and not one of the three
                // separators). Comma, dash and space all lie below '0', so only they are allowed
                // besides digits.
                if (testChar > '9' || testChar < '0' && testChar != ',' && testChar != '-' && testChar != ' ') {
                    wrongSign = true;
                    break;
                }
            }
            if (!wrongSign) {
                // The OR form is used here, and each of its results carries one more closing
                // parenthesis than the AND form.
                testStr = getAufIDsql(testStr, true);
                // Any real ID clause is longer than 10 characters, while the catch result "AND 1 =
                // 0" has 9, so a failed parse leaves where empty.
                if (testStr.length() > 10) {
                    where = testStr;
                }
            }
        } else if (where.length() > 0) {
            // Unlike the search-text path, an invalid character in the order number field stops
            // the whole build and returns "error".
            for (int i = 0; i < where.length(); i++) {
                char testChar = where.charAt(i);
                if (testChar > '9' || testChar < '0' && testChar != ',' && testChar != '-' && testChar != ' ') {
                    return "error";
                }
            }
            where = getAufIDsql(where, false);
        }

        // With the node box ticked, the node's own condition is appended after its column names
        // are qualified.
        if (imKnoten.isSelected()) {
            where += getAdditionals();
        }
        // The picked user is matched by id, while a typed surname or e-mail goes through LIKE via
        // addToWhere.
        if (chosenUserUID != -1) {
            where += "AND tblUser.UsrID = " + chosenUserUID + ' ';
        }
        where = addToWhere(where, "tblUser.Nachname", nachnameFeld.getStringValue().trim());
        where = addToWhere(where, "tblUser.Email", emailFeld.getStringValue().trim());
        where = addToWhere(where, "tblAuftraege.spezFeld", spezFeld);
        where = addToWhere(where, "tblBuendel.BunFeld1", frei1Field);
        where = addToWhere(where, "tblBuendel.BunFeld2", frei2Field);
        where = addToWhere(where, "tblBuendel.BunFeld3", frei3Field);
        if (possibleFields.size() > 0) {
            where = addToWhere(where, possibleFields.get(0).getTableName() + '.' + possibleFields.get(0).getColumnName(), possibleFields.get(0));
        }
        if (possibleFields.size() > 1) {
            where = addToWhere(where, possibleFields.get(1).getTableName() + '.' + possibleFields.get(1).getColumnName(), possibleFields.get(1));
        }

        // Index order matches the posibs array. Open is status 0 to 299, the third entry is
        // exactly 150, and closed is 300 to 399.
        switch (statusAuswahl.getSelectedIndex()) {
            case 0:
                where += "AND tblBuendel.Status >= 0 ";
                break;
            case 1:
                where += "AND tblBuendel.Status >= 0 AND tblBuendel.Status < 300 ";
                break;
            case 2:
                where += "AND tblBuendel.Status = 150 ";
                break;
            case 3:
                where += "AND tblBuendel.Status > 299 AND tblBuendel.Status < 400 ";
                break;
            default:
                break;
        }
        // don't search in non autorized requests unless they are closed
        where += "AND (tblAuftraege.AutorisierenReaID is not null OR tblBuendel.Status >= 300) ";

        // The category text is a path pattern, matched against every category's full path.
        // Matching ids go into an IN list, e.g. "AND tblAuftraege.BetID IN (4,7) ".
        String kategory = kategorieField.getTextField().getText();
        if (!kategory.isEmpty()) {
            int[] ids = this.getIdsForSearchPath(kategory);
            final StringBuilder s = new StringBuilder("(");
            if (ids.length > 0) {
                for (int catID : ids) {
                    if (s.length() > 1) {
                        s.append(',');
                    }
                    s.append(catID);
                }
            } else {
                // With no matching category, "IN (-1)" keeps the condition present but lets no row
                // match, instead of silently dropping the filter.
                s.append("-1");
            }
            s.append(')');

            where += "AND tblAuftraege.BetID IN " + s.toString() + ' ';
        }

        // Index 0 is the "all" entry from getDropDown; any other entry filters by its DataObject
        // key.
        if (itilAuswahl.getSelectedIndex() > 0) {
            where += "AND tblAuftraege.ItiID = " + ((DataObject)itilAuswahl.getSelectedItem()).key + ' ';
        }
        if (klasseAuswahl.getSelectedIndex() > 0) {
            where += "AND tblAuftraege.KlaID = " + ((DataObject)klasseAuswahl.getSelectedItem()).key + ' ';
        }

        Object vomWert = vonDateField.getValue();
        Object bisWert = bisDateField.getValue();
        // The end date is moved on by one day (86,400,000 ms), so an end day D compares against
        // D+1 and requests from all of day D are included.
        if (bisWert != null) {
            bisWert = new java.util.Date(((java.util.Date)bisWert).getTime() + 24 * 60 * 60 * 1000);
        }
        // Both bounds: either the processing date or the request date must fall in the range,
        // written as JDBC date escapes in yyyy-MM-dd.
        if (vomWert != null && bisWert != null) {
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            where += "AND ((tblBuendel.BearbeitungsDatum Between {d '" + df.format(vomWert) + "'} AND {d '" + df.format(bisWert) +
                    "'}) OR (tblBuendel.AnfrageDatum Between {d '" + df.format(vomWert) + "'} AND {d '" +
                    df.format(bisWert) + "'})) ";
        } else if (bisWert != null) {

            // End only: either date before the day after the end day.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd");

            where += "AND (tblBuendel.BearbeitungsDatum < {d '" + df.format(bisWert) + "'} OR tblBuendel.AnfrageDatum < {d '" + df.format(bisWert) +
                    "'}) ";
        } else if (vomWert != null) {
            // Start only: either date after the start day.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            where += "AND (tblBuendel.BearbeitungsDatum > {d '" + df.format(vomWert) + "'} OR tblBuendel.AnfrageDatum > {d '" + df.format(vomWert) +
                    "'}) ";
        }
        if (suchTextFeld.getStringValue().trim().length() < 1) {
            if (where.equals("AND tblBuendel.Status > 99 ")) { // nichts eingestellt!
                where = "AND 0 = 1 ";
            }
        }
        System.out.println(where);
        return where;
    }

    /** @param aaaID
     * String hat Format wie z.B. 112 oder 112,234,345 oder 1-12 oder 123,160-166
     * @param orCase
     * Folge nicht direkt 'AND' sondern 'OR'?
     * @return
     * Folge SQL-String, z.B. "AND tblAuftraege.AufID IN(112,234,345) " */
    public static String getAufIDsql(String aaaID, boolean orCase) {
        // Stays null until a single value is found, which tells the mixed branch whether to open
        // an IN list.
        String ret = null;
        try {
            Vector<String> bereiche;
            StringTokenizer st;
            String teil = null;
            StringBuffer buf;
            boolean gotNumber;

            // Comma list without ranges goes in unchanged: "112,234" becomes "AND
            // tblAuftraege.AufID IN(112,234) ".
            if (aaaID.indexOf(',') > -1 && aaaID.indexOf('-') == -1) {
                if (orCase) {
                    ret = "OR tblAuftraege.AufID IN(" + aaaID + "))";
                } else {
                    ret = "AND tblAuftraege.AufID IN(" + aaaID + ")";
                }
            } else if (aaaID.indexOf(',') > -1 && aaaID.indexOf('-') != -1) {
                // Format 1-3,5-6
                bereiche = new Vector<>();
                // Mixed list: single values are joined into ret, ranges collected in bereiche. For
                // "1-3,5,7-9", ret becomes "5" and bereiche holds "1-3" and "7-9".
                st = new StringTokenizer(aaaID, ",");
                teil = null;
                while (st.hasMoreTokens()) {
                    teil = st.nextToken();
                    // The first single value starts the list; later ones are appended after a
                    // comma.
                    if (ret == null && teil.indexOf('-') == -1) {
                        ret = teil;
                    } else if (teil.indexOf('-') == -1) {
                        ret = ret + ',' + teil;
                    } else {
                        bereiche.addElement(teil);
                    }
                }
                // Without single values the clause is only an opening parenthesis followed by the
                // ranges.
                if (ret == null) {
                    if (orCase) {
                        ret = "OR (";
                    } else {
                        ret = "AND (";
                    }
                } else {
                    if (orCase) {
                        ret = "OR (tblAuftraege.AufID IN(" + ret + ") OR ";
                    } else {
                        ret = "AND (tblAuftraege.AufID IN(" + ret + ") OR ";
                    }
                }

                // Each range becomes a >= / <= pair split at its first dash. "1-3,5,7-9" gives
                // "AND (tblAuftraege.AufID IN(5) OR (... >= 1 AND ... <= 3) OR (... >= 7 AND ...
                // <= 9)) ".
                for (int i = 0; i < bereiche.size(); i++) {
                    teil = bereiche.elementAt(i);
                    if (i == 0) {
                        ret += "(tblAuftraege.AufID >= " + teil.substring(0, teil.indexOf('-')) + " AND tblAuftraege.AufID <= " +
                                teil.substring(teil.indexOf('-') + 1) + ')';
                    } else {
                        ret += " OR (tblAuftraege.AufID >= " + teil.substring(0, teil.indexOf('-')) + " AND tblAuftraege.AufID <= " +
                                teil.substring(teil.indexOf('-') + 1) + ')';
                    }
                }
                if (orCase) {
                    ret += "))";
                } else {
                    ret += ')';
                }
            } else if (aaaID.indexOf('-') > -1) {
                if (orCase) {
                    ret = "OR tblAuftraege.AufID >= " + aaaID.substring(0, aaaID.indexOf('-')) + " AND tblAuftraege.AufID <= " +
                            aaaID.substring(aaaID.indexOf('-') + 1) + ')';
                } else {
                    ret = "AND tblAuftraege.AufID >= " + aaaID.substring(0, aaaID.indexOf('-')) + " AND tblAuftraege.AufID <= " +
                            aaaID.substring(aaaID.indexOf('-') + 1);
                }
            } else if (aaaID.indexOf(' ') > -1) {
                // Format 1 2 3 4
                gotNumber = false;
                // Space-separated numbers: the first space after each number turns into a comma,
                // so "1 2 3" becomes "IN(1,2,3)". Further spaces are copied as they are.
                if (orCase) {
                    buf = new StringBuffer("OR tblAuftraege.AufID IN(");
                } else {
                    buf = new StringBuffer("AND tblAuftraege.AufID IN(");
                }
                for (int i = 0; i < aaaID.length(); i++) {
                    char ch = aaaID.charAt(i);
                    // The bounds '/' and ':' are the neighbours of '0' and '9', so this tests for
                    // a decimal digit.
                    if (ch > '/' && ch < ':') {
                        gotNumber = true;
                    } else if (gotNumber) {
                        if (ch == ' ') {
                            ch = ',';
                        }
                        gotNumber = false;
                    }
                    buf.append(ch);
                }
                buf.append(')');
                if (orCase) {
                    buf.append(')');
                }
                ret = buf.toString();
            } else { // nur ein Wert
                if (orCase) {
                    ret = "OR tblAuftraege.AufID = " + aaaID + ')';
                } else {
                    ret = "AND tblAuftraege.AufID = " + aaaID;
                }
            }
        } catch (Throwable e) {
            // Any failure gives the always-false "AND 1 = 0", without the trailing space the
            // normal path adds.
            e.printStackTrace();
            return "AND 1 = 0";
        }

        return ret + ' ';
    }

    /**
     * Uppercases the pattern, loads every category key from the cache, looks up each category
     * model and keeps the ids whose full path matches. An empty array means no match.
     */
    private int[] getIdsForSearchPath(String searchPath) {
        String searchValue = searchPath.toUpperCase();

        CachedDataDisposer dataCache = this.instance.getDataCache();
        DataHandler dataHandler = dataCache.getData(4, false);

        Vector<CategoryModel> categoryModels = new Vector<>();
        Vector<DataObject> dataObjects = dataHandler.getDataVector();
        for (DataObject dataObject : dataObjects) {
            categoryModels.add(dataCache.getCategory(Integer.valueOf(dataObject.getKeyValue())));
        }

        // Both sides are uppercased here, and the match itself is case-insensitive as well.
        List<CategoryModel> result = categoryModels.stream().filter(c -> wildcardEqualsWithSubs(searchValue, c.getFullPath().toUpperCase())).collect(Collectors.toList());
        int[] ids = result.stream().mapToInt(c -> c.getCategoryId()).toArray();

        return ids;
    }

    /**
     * Turns a pattern with '*' wildcards into a regex that must match the whole path. "HW*DRUCK"
     * becomes quoted "HW", then ".*", then quoted "DRUCK". Without a '*' only the exact path
     * matches; '?' is taken literally.
     */
    private boolean wildcardEqualsWithSubs(String searchPath, String categoryPath) {
        final StringBuilder searchQuery = new StringBuilder();
        final String[] terms = searchPath.split("\\*");
        for (String string : terms) {
            // A leading '*' splits off an empty first term, which gets its ".*" here; every later
            // term is preceded by ".*".
            if (searchQuery.length() > 0 || string.isEmpty()) {
                searchQuery.append(".*");
            }
            searchQuery.append(Pattern.quote(string));
        }
        // split drops trailing empty terms, so a trailing '*' has to be appended explicitly.
        if (searchPath.endsWith("*")) {
            searchQuery.append(".*");
        }
        // String.matches anchors the regex to the full path, and "(?i)" makes it case-insensitive.
        return categoryPath.matches("(?i)" + searchQuery.toString());
    }

    /**
     * Handles <code>dbField</code> as special <b>multi</b> selection field.
     * <p>
     * A mouse click on the textfield makes it editable. As soon as it loses the focus it becomes
     * non-editable again and its selection button is disabled if the text contains wildcards ('*' or '?').
     */
    private void handleMultiSelectionFields(DbFieldValues dbField) {
        // Fields without a multi-selection provider are left untouched.
        if (isMultiSelectionField(dbField)) {
            final JTextField tf = dbField.getTextField();
            final JButton btn = dbField.getButton();
            tf.addMouseListener(new MouseAdapter() {

                @Override
                public void mouseClicked(MouseEvent e) {
                    tf.setEditable(true);
                }
            });
            // Acts only while the field is still editable, so ordinary focus changes of the
            // read-only field leave the button state alone.
            tf.addFocusListener(new FocusAdapter() {

                @Override
                public void focusLost(FocusEvent e) {
                    super.focusLost(e);
                    if (tf.isEditable()) {
                        tf.setEditable(false);
                        btn.setEnabled(noWildcards(tf.getText()));
                    }
                }
            });
        }
    }

    /**
     * Gives a restored wildcard text the same disabled button that focusLost would give it. It
     * only disables the button and never enables it.
     */
    private void setValue(DbFieldValues field, Object value) {
        field.setValue(value);
        if (isMultiSelectionField(field) && !noWildcards(value.toString())) {
            field.getButton().setEnabled(false);
        }
    }

    /**
     * True when the text has neither '*' nor '?'.
     */
    private boolean noWildcards(String text) {
        return text.indexOf('*') <= -1 && text.indexOf('?') <= -1;
    }

    /**
     * A field counts as multi-selection only when it has a data provider and that provider reports
     * multi-selection.
     */
    private boolean isMultiSelectionField(DbFieldValues field) {
        FieldValueProvider fvp = field.getDataProvider();
        return fvp != null && fvp.isMultiSelektion();
    }

    /**
     * A filled multi-selection field without wildcards is matched as a ';'-separated list;
     * anything else goes to the plain text version below.
     */
    private String addToWhere(String where, String dbColumnname, DbFieldValues field) {
        String value = field.getStringValue().trim();
        if (value.length() > 0 && noWildcards(value) && isMultiSelectionField(field)) {
            StringBuffer buf = new StringBuffer(where);
            String[] userAddrs = UtilFunctions.getStrings(value, ';');
            // Each selected value gets its own parenthesised group joined by AND, so a row must
            // contain all selected values.
            for (int i = 0; i < userAddrs.length; i++) {
                value = userAddrs[i];
                buf.append("AND (");
                // A single value "a" may equal the column or stand first, in the middle or last in
                // a ';' list. With several values, the first may stand first or in the middle, the
                // last in the middle or last, and any others only in the middle.
                if (i == 0) {
                    if (userAddrs.length == 1) {
                        instance.getUtilInstance().addLike(buf, dbColumnname, value);
                        buf.append("OR ");
                    }
                    instance.getUtilInstance().addLike(buf, dbColumnname, value + ";%");
                    buf.append("OR ");
                }
                instance.getUtilInstance().addLike(buf, dbColumnname, "%;" + value + ";%");
                if (i == userAddrs.length - 1) {
                    buf.append("OR ");
                    instance.getUtilInstance().addLike(buf, dbColumnname, "%;" + value);
                }
                buf.append(") ");
            }
            return buf.toString();
        } else {
            // Plain text, or a list that contains wildcards, falls back to a single LIKE on the
            // whole trimmed text.
            return addToWhere(where, dbColumnname, value);
        }
    }

    /**
     * Empty text adds nothing. Otherwise one "And " clause with the LIKE condition built by the
     * client's addLike helper.
     */
    private String addToWhere(String where, String feld, String wert) {
        if (wert.length() > 0) {
            // Collapses runs of '*', so "**Mei**" becomes "*Mei*".
            while (wert.contains("**")) {
                wert = wert.replace("**", "*");
            }
            // A lone '*' would match anything, so no clause is added for it.
            if ("*".equals(wert)) {
                return where;
            }
            StringBuffer buf = new StringBuffer(where);
            buf.append("And ");
            instance.getUtilInstance().addLike(buf, feld, wert);
            return buf.toString();
        } else {
            return where;
        }
    }

    /** @param text
     * SQL condition of the marked node, appended to the search
     * if the search is restricted to the marked node */
    public void setAdditionalSQL(String text) {
        additional = text;
    }

    /**
     * Prefixes the first bare ResID and PriID with "tblAuftraege." and GebID and BgrID with
     * "tblUser.". The result is stored back into additional, so the contains checks stop a second
     * prefix on later calls.
     */
    private String getAdditionals() {
        int pos;
        // Example: "ResID = 5" becomes "tblAuftraege.ResID = 5". If a qualified form already
        // appears anywhere, nothing is changed for that column.
        if (!additional.contains("tblAuftraege.ResID") && (pos = additional.indexOf("ResID")) > -1) {
            additional = additional.substring(0, pos) + "tblAuftraege." + additional.substring(pos);
        }
        int pos1;
        if (!additional.contains("tblUser.GebID") && (pos1 = additional.indexOf("GebID")) > -1) {
            additional = additional.substring(0, pos1) + "tblUser." + additional.substring(pos1);
        }
        if (!additional.contains("tblUser.BgrID") && (pos1 = additional.indexOf("BgrID")) > -1) {
            additional = additional.substring(0, pos1) + "tblUser." + additional.substring(pos1);
        }
        if (!additional.contains("tblAuftraege.PriID") && (pos1 = additional.indexOf("PriID")) > -1) {
            additional = additional.substring(0, pos1) + "tblAuftraege." + additional.substring(pos1);
        }
        return additional + ' ';
    }
}
