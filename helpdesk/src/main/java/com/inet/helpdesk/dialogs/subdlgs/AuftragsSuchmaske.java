/*
 * Shows a modal search dialog for orders and turns its inputs into a SQL WHERE fragment over
 * tblAuftraege, tblBuendel and tblUser. The constructor lays out label/field pairs on a
 * TableLayout grid, two pairs per row, using the CurPos cursor. Inputs are saved to and restored
 * from a caller-owned map: setValues fills the fields on first display, and readValues writes them
 * back on a successful close. OK or Enter runs the date check first; both OK and cancel hide the
 * dialog and notify the parent list with EXECUTE_SEARCH or CANCEL_SEARCH. The public getters
 * getWhere and getSuchText read the live field contents, not the saved map.
 */
package com.inet.helpdesk.dialogs.subdlgs;

import com.inet.helpdesk.components.ControllerButtonPanel;
import com.inet.helpdesk.components.TextButtonField;
import com.inet.helpdesk.core.components.SizesAndPositionFunctions;
import com.inet.helpdesk.core.model.StatusModel;
import com.inet.helpdesk.db.CachedDataDisposer;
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
import java.util.StringTokenizer;
import java.util.Vector;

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

public class AuftragsSuchmaske extends JDialog implements ActionListener, EscapeSupport {

  private static final long serialVersionUID = 1L;

  /**
   * In clearthought TableLayout, -3 is MINIMUM and -2 is PREFERRED. Columns 0 and 3 hold the
   * labels and columns 1 and 4 the fields. Column 2 is filled only by components that span several
   * columns, so it separates the left and right pairs.
   */
  static final double COLUMNS[] = new double[] {-3.0, -2.0, -2.0, -3.0, -2.0};
  /**
   * Thirteen preferred-height rows. Row 0 holds the search text, row 1 the option checkboxes, and
   * row 2 stays empty because field pairs start at row 3. Up to row 10 is used by fields, with the
   * button row one below the last field row.
   */
  static final double ROWS[] = new double[] {-2.0, -2.0, -2.0, -2.0, -2.0, -2.0, -2.0, -2.0, -2.0, -2.0, -2.0, -2.0, -2.0};
  /**
   * The checkboxes sit in columns 0, 2 and 4, with fill columns between them. Row 1 of OPTIO_ROWS
   * is a fixed 5-pixel gap above the marked-node checkbox.
   */
  static final double OPTIO_COLUMNS[] = new double[] {-2.0, -1.0, -2.0, -1.0, -2.0};
  static final double OPTIO_ROWS[] = new double[] {-2.0, 5.0, -2.0};


  /**
   * Cursor over the main grid that fills the left pair of a row, then the right pair, before
   * moving down one row.
   */
  private static class CurPos {

    private int currentRow = 0;
    private boolean left = true;

    /**
     * Cell string for a label: column 0 on the left side, column 3 on the right.
     */
    private String layout0() {
      if (left) {
        return "0," + currentRow;
      }
      return "3," + currentRow;
    }

    /**
     * Cell string for the input component: column 1 on the left side, column 4 on the right.
     */
    private String layout1() {
      if (left) {
        return "1," + currentRow;
      }
      return "4," + currentRow;
    }

    /**
     * Callers call this before placing every pair except the first, so the cursor always names the
     * last cell used. Example: starting at row 3 left, one call gives row 3 right, and a second
     * gives row 4 left.
     */
    private void nextPos() {
      if (!left) {
        currentRow++;
      }
      left = !left;
    }


  }

  /**
   * Map passed in by the caller and kept across dialog uses, keyed by field names such as
   * "suchTextFeld", "x1Field" or "chosenUserUID". readValues writes it, setValues reads it, and
   * the filter reset clears it.
   */
  private HashMap<String, Object> values;
  /**
   * Receives the EXECUTE_SEARCH or CANCEL_SEARCH event from close.
   */
  private AuftragsListe liste;

  private HelpDeskClient instance;

  /**
   * Input fields whose current values getWhere reads directly. The same fields are mirrored into
   * values under keys equal to their variable names.
   */
  private DbFieldValues suchTextFeld;
  private DbFieldValues vonDateField;
  private DbFieldValues bisDateField;
  private DbFieldValues kategorieField;
  private DbFieldValues aufNrFeld;
  private DbFieldValues spezFeld;
  private DbFieldValues usernameFeld;
  private DbFieldValues nachnameFeld;
  private DbFieldValues emailFeld;
  private DbFieldValues frei1Field;
  private DbFieldValues frei2Field;
  private DbFieldValues frei3Field;

  /**
   * Holds at most two optional extra fields, TBLBUN_BUN4 and TBLBUN_BUN5. The first maps to the
   * key x1Field and the second to x2Field, wherever the values are read, restored or turned into
   * SQL.
   */
  private ArrayList<DbFieldValues> possibleFields = new ArrayList<DbFieldValues>();

  /**
   * The first three checkboxes choose which text parts the search text applies to, encoded as bits
   * 1, 2 and 4 in getSuchText. imKnoten appends the additional SQL in getWhere.
   */
  private JCheckBox aufText;
  private JCheckBox betreffText;
  private JCheckBox reaText;
  private JCheckBox imKnoten;

  /**
   * getWhere decodes these selections by index, so the order of the entries is part of the SQL
   * mapping.
   */
  private JComboBox statusAuswahl;
  private JComboBox klasseAuswahl;
  private JComboBox itilAuswahl;

  /**
   * SQL text set through setAdditionalSQL. It is read only when imKnoten is selected, and
   * getAdditionals dereferences it without a null check.
   */
  private String additional;
  /**
   * -1 means no user was picked in the selection dialog; any other value adds a tblUser.UsrID
   * condition. It is stored in values as a decimal string.
   */
  private int chosenUserUID = -1;

  public AuftragsSuchmaske(AuftragsListe parent, HelpDeskClient instance, HashMap<String, Object> values) {
    // The third argument makes the dialog modal, so showing it blocks the caller until close hides
    // it.
    super(instance.getFrame(), HelpDeskClient.getTranslation("Suchen"), true);
    this.instance = instance;
    this.values = values;

    setName("AuftragsSuchmaske");
    liste = parent;
    JPanel pane = (JPanel)getContentPane();
    pane.setBorder(UtilFunctions.DIALOG_CENTER_BORDER);
    TableLayout tl = new TableLayout(COLUMNS, ROWS);
    tl.setVGap(10);
    tl.setHGap(10);
    pane.setLayout(tl);


    suchTextFeld = getDataField(HelpDeskDialog.EMPTY_VALUE);
    suchTextFeld.setLabelText(HelpDeskClient.getTranslation("Suchen_nach"));

    // The search text label sits in cell 0,0, and its field spans columns 1 through 4 of row 0.
    String layout0 = "0,0";
    String layout1 = "1,0," + 4 + ",0";

    pane.add(suchTextFeld.getLeftComponent(), layout0);
    pane.add(suchTextFeld.getRightComponent(), layout1);
    suchTextFeld.getRightComponent().setName("suchTextFeld");

    // create option-panel:
    JPanel optionPan = new JPanel(new TableLayout(OPTIO_COLUMNS, OPTIO_ROWS));
    optionPan.add(aufText = new JCheckBox(HelpDeskClient.getTranslation("Anfrage"), true), "0,0");
    optionPan.add(betreffText = new JCheckBox(HelpDeskClient.getTranslation("DerBetreff"), true), "2,0");
    optionPan.add(reaText = new JCheckBox(HelpDeskClient.getTranslation("Bearbeiten"), true), "4,0");
    optionPan.add(imKnoten = new JCheckBox(HelpDeskClient.getTranslation("markedNode"), false), "2,2,4,2");

    pane.add(wrapInPanel(new JLabel(HelpDeskClient.getTranslation("Suchen_in") + ':')), "0,1");
    pane.add(optionPan, "1,1,4,1");

    CurPos p = new CurPos();
    // Row 2 is skipped, so the field pairs start at row 3 on the left side.
    p.currentRow = 3;

    aufNrFeld = getDataField(HelpDeskDialog.EMPTY_VALUE);
    aufNrFeld.getTextField().setName("AufNrSuchfeld");
    aufNrFeld.setLabelText(HelpDeskClient.getTranslation("AufID"));

    // Keeps the preferred height but fixes the width at 250 pixels. The same Dimension is reused
    // for the email field, so both fields get equal widths.
    Dimension dim = aufNrFeld.getRightComponent().getPreferredSize();
    dim = new Dimension(250, dim.height);
    aufNrFeld.getRightComponent().setPreferredSize(dim);
    pane.add(aufNrFeld.getLeftComponent(), p.layout0());
    pane.add(aufNrFeld.getRightComponent(), p.layout1());

    spezFeld = getDataField(HelpDeskDialog.TBLAUF_SPEZ);
    // Multi-selection fields get click-to-edit handling; other fields are left unchanged.
    handleMultiSelectionFields(spezFeld);
    p.nextPos();
    pane.add(spezFeld.getLeftComponent(), p.layout0());
    pane.add(spezFeld.getRightComponent(), p.layout1());

    // Fetched with sizes 64 and 64 and cast to DbFieldDropDownBox. The main tab panel must
    // therefore return that type for TBLAUF_KATEG, or the cast throws ClassCastException.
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

    // Its text field is disabled, so the user name can only come from the selection dialog. That
    // dialog is opened by the field's button, which reports to this class's actionPerformed.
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

    // hasValidValues compares these two date fields, and getWhere turns them into date range
    // conditions.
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

    // Bundle Extra
    DbFieldValues testField = getDataField(HelpDeskDialog.TBLBUN_BUN4);
    // BUN4 is added only when it is not a DbFieldPanelAdapter. BUN5 is added only when the
    // instance property BunFeld5 is set, so the list holds zero, one or two fields.
    if (!(testField instanceof DbFieldPanelAdapter)) {
      possibleFields.add(testField);
    }
    if (instance.getInstanceProperty("BunFeld5") != null)
    {
      possibleFields.add(getDataField(HelpDeskDialog.TBLBUN_BUN5));
    }

    // The insertion order fixes the grid position and the x1Field/x2Field key of each extra field.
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


    // additional Fields
    p.nextPos();
    // The status choices depend on layout cursor order: this pair lands after the last field,
    // whatever the number of extra fields.
    pane.add(new JLabel("Status:"), p.layout0());
    CachedDataDisposer cache = instance.getDataCache();
    StatusModel wvStatus = cache.getStatus(150);
    // Four entries, read by index in getWhere: all, open, the name of cached status 150, and
    // closed. The cache must contain status 150, or getName is called on its result.
    String[] posibs = new String[] {HelpDeskClient.getTranslation("Alle"), HelpDeskClient.getTranslation("OffAnfr"),
                                    wvStatus.getName(), HelpDeskClient.getTranslation("ErlAnfr")};
    statusAuswahl = new JComboBox<String>(posibs);
    statusAuswahl.setName("statusAuswahl");
    pane.add(statusAuswahl, p.layout1());

    p.nextPos();
    pane.add(new JLabel(instance.getInstanceProperty("xSetx29") + ':'), p.layout0());
    // Each dropdown gets a leading "Alle" entry from getDropDown, so index 0 means no filter.
    pane.add(itilAuswahl = getDropDown(cache.getData(CachedDataDisposer.ITIL, false).getDataVector()), p.layout1());
    p.nextPos();
    pane.add(new JLabel(instance.getInstanceProperty("xSetx25") + ':'), p.layout0());
    pane.add(klasseAuswahl = getDropDown(cache.getData(CachedDataDisposer.KLASSIFIZIERUNG, false).getDataVector()), p.layout1());

    // Button 16 is relabeled as the filter reset. The panel spans all five columns one row below
    // the last row the cursor used.
    ControllerButtonPanel cbp = new ControllerButtonPanel(116, this);
    cbp.getButton(16).setText(HelpDeskClient.getTranslation("Filterloeschen"));
    pane.add(cbp, "0," + (p.currentRow + 1) + ",4," + (p.currentRow + 1));


    InputMap inputMap = pane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
    // Pressing Enter anywhere in the window submits a successful search after the date check.
    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,0), "submit");
    // The action is bound to the window-wide input map, so Enter works from any focused field. A
    // failed date check leaves the dialog open.
    ActionMap actionMap = pane.getActionMap();
    actionMap.put("submit", new AbstractAction() {
      private static final long serialVersionUID = 0L;

      @Override
        public void actionPerformed(ActionEvent ae) {
        if (!hasValidValues()) {
          return;
        }
        close(true);
      }
    });

    // Routes the Escape key to escape(), which closes the dialog without saving.
    RegisterKeyFunctions.registerEscape(this);

    // pack runs before the relative positioning so the dialog's final size is known when it is
    // placed.
    pack();
    setResizable(false);
    SizesAndPositionFunctions.setRelativeLocation(parent, this);
    // windowOpened fires only the first time a window is shown, so the saved values are restored
    // on first display.
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowOpened(WindowEvent ev) {
        super.windowOpened(ev);
        setValues();

      }
    });
  }

  /**
   * Places the label at the top of its cell, so it lines up with the first checkbox row of the
   * taller option panel.
   */
  private Component wrapInPanel(JComponent c) {
    JPanel p = new JPanel(new BorderLayout());
    p.add(c, BorderLayout.NORTH);
    return p;
  }





  @Override
  public JComponent getRegistrationComponent() {
    return rootPane;
  }

  @Override
  public void escape() {
    close(false);
  }

  /**
   * Builds the field through the main tab panel with the arguments 1 and -1.
   */
  private DbFieldValues getDataField(String[] name) {
    return instance.getMainTabPanel().getDataField(name, 1, -1, null);
  }

  /**
   * Clones the cached vector, a shallow copy, so inserting the "Alle" entry with key -1 at index 0
   * leaves the cache's list unchanged.
   */
  private JComboBox<DataObject> getDropDown(Vector<DataObject> values) {
    @SuppressWarnings("unchecked")
    Vector<DataObject> vec = (Vector<DataObject>)values.clone();
    vec.insertElementAt(new DataObject(-1, HelpDeskClient.getTranslation("Alle"), 0), 0);
    return new JComboBox<DataObject>(vec);
  }


  /**
   * Dispatches on the action command. Unknown commands are only written to the debug output.
   */
  public void actionPerformed(ActionEvent evt) {
    String acc = evt.getActionCommand();
    Object source = evt.getSource();

    if ("BUTTON_COMMIT".equals(acc)) {
      // Resets every control to the state the constructor creates, including the checkbox
      // defaults. It then clears the saved map, so a later setValues finds no suchTextFeld entry
      // and restores nothing. The dialog stays open.
      chosenUserUID = -1;
      if (statusAuswahl.getSelectedIndex() > 0)
        statusAuswahl.setSelectedIndex(0);
      if (klasseAuswahl.getSelectedIndex() > 0)
        klasseAuswahl.setSelectedIndex(0);
      if (itilAuswahl.getSelectedIndex() > 0)
        itilAuswahl.setSelectedIndex(0);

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

    }
    else if ("BUTTON_OK".equals(acc) || "BUTTON_CANCEL".equals(acc)) {
      // Cancel skips the date check, since close(false) does not read the inputs.
      if ("BUTTON_OK".equals(acc) && !hasValidValues()) {
        return;
      }
      // Only OK reads the inputs into values and runs the date check first.
      close("BUTTON_OK".equals(acc));
    }
    else if ("BUTTON_HELP".equals(acc)) {
      instance.showHelp("orderbuttonsearchorder", this);
    }
    else if ("SELECTION_Username".equals(acc)) {
      // If the dialog returns no user, the previous user name and chosenUserUID stay as they were.
      UserSearchSelectionDialog userauswahl = new UserSearchSelectionDialog(instance, SwingUtilities
          .getWindowAncestor(this), instance.getJsonRpcClient());
      userauswahl.showUsersDialog("SearchUser", "", false);
      UserModel user = userauswahl.getSelectedUser();
      if (user != null) {
        usernameFeld.setValue(user.getUsername());
        chosenUserUID = user.getUsrId();
      }
    }
    else {
      HelpDeskClient.debugOut(this, acc + ' ' + source, false);
    }
  }

  /**
   * Only fails when both fields hold Date values and the end date lies strictly before the start
   * date; instanceof already excludes null. Example: from day 10 and to day 9 shows an error and
   * returns false. Equal dates pass.
   */
  private boolean hasValidValues() {
    Object vonvalue = vonDateField.getValue();
    Object bisvalue = bisDateField.getValue();
    if (vonvalue instanceof Date && bisvalue instanceof Date) {
      if (vonvalue != null && bisvalue != null) {
        Date vonDate = (Date)vonvalue;
        Date bisDate = (Date)bisvalue;
        if (bisDate.before(vonDate)) {
          JOptionPane.showMessageDialog(this, HelpDeskClient.getTranslation("errZeitBis_Vor"),
              HelpDeskClient.getTranslation("Fehler"), JOptionPane.ERROR_MESSAGE);
          return false;
        }
      }
    }

    return true;
  }

  /**
   * The inputs are read only on success, so cancel leaves the saved map untouched. The dialog is
   * hidden before the list is notified, with event id 1.
   */
  private void close(boolean success) {
    if (success) {
      readValues();
    }
    setVisible(false);
    liste.actionPerformed(new ActionEvent(this, 1,
                                          success ? "EXECUTE_SEARCH" : "CANCEL_SEARCH"));

  }

  /**
   * Appends the checkbox bitmask as a single digit from 1 to 7 to the trimmed text. Example:
   * "printer" with Anfrage and Bearbeiten checked gives 1 + 4 = 5, so the result is "printer5".
   * Returns "" when the text is empty or no box is checked.
   */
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

    if (searchIn == 0 || suchText.length() < 1) {
      return "";
    }

    return suchText + searchIn;
  }

  public String getSuchInputText() {
    return suchTextFeld.getStringValue().trim();
  }


  private void setValues() {
    // Restoring happens only when the map holds a non-null search text, which serves as the marker
    // that values were saved before.
    if (values.get("suchTextFeld") == null) {
      return;
    }

    suchTextFeld.setValue(values.get("suchTextFeld"));
    suchTextFeld.getTextField().selectAll();

    aufNrFeld.setValue(values.get("aufNrFeld"));
    emailFeld.setValue(values.get("emailFeld"));
    nachnameFeld.setValue(values.get("nachnameFeld"));

    statusAuswahl.setSelectedItem(values.get("statusAuswahl"));
    klasseAuswahl.setSelectedItem(values.get("klasseAuswahl"));
    itilAuswahl.setSelectedItem(values.get("itilAuswahl"));

    // Checkbox states are stored as the strings "true" and "false"; a missing key leaves the box
    // unchecked.
    aufText.setSelected("true".equals(values.get("aufText")));
    betreffText.setSelected("true".equals(values.get("betreffText")));
    reaText.setSelected("true".equals(values.get("reaText")));
    imKnoten.setSelected("true".equals(values.get("imKnoten")));

    vonDateField.setValue(values.get("vonDateField"));
    bisDateField.setValue(values.get("bisDateField"));

    // Category text goes straight into the text field, matching how readValues reads it.
    String kategorie = values.get("kategorieField") != null ? values.get("kategorieField").toString() : "";
    kategorieField.getTextField().setText(kategorie);
    setValue(spezFeld, values.get("spezFeld"));
    usernameFeld.setValue(values.get("usernameFeld"));

    // A missing entry falls back to -1. A stored value that is not a String would throw
    // ClassCastException at the cast.
    Object chosenUserUIDObj = values.get("chosenUserUID");
    if (chosenUserUIDObj == null) {
      chosenUserUIDObj = "-1";
    }
    chosenUserUID = Integer.valueOf((String)chosenUserUIDObj);

    // The local setValue also disables the selection button when a restored multi-selection value
    // contains wildcards.
    setValue(frei1Field, values.get("frei1Field"));
    setValue(frei2Field, values.get("frei2Field"));
    setValue(frei3Field, values.get("frei3Field"));

    if (possibleFields.size() > 0) {
      setValue(possibleFields.get(0), values.get("x1Field"));
    }
    if (possibleFields.size() > 1) {
      setValue(possibleFields.get(1), values.get("x2Field"));
    }

  }

  /**
   * Writes each input under the key setValues reads back, so the two methods must keep the same
   * keys.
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

    String value = kategorieField.getTextField().getText();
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
   * A null field value removes the key, so an older saved value cannot reappear on the next
   * restore.
   */
  private void readFromField(String key, DbFieldValues feld) {
    Object feldWert = feld.getValue();
    if (feldWert != null) {
      values.put(key, feldWert);
    }
    else {
      values.remove(key);
    }
  }

  /**
   * Removes every '.' from the input. Example: "1.234" becomes "1234". Input without a dot is
   * returned as is.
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
    }
    return in;
  }

  /**
   * Builds a WHERE fragment meant to be appended after an existing condition. Most parts start
   * with AND and end with a space. Returns the literal "error" when the order-number field holds
   * characters other than digits, commas, hyphens and spaces.
   */
  public String getWhere() {
    // Dots are stripped first, so "1.234" in either field counts as the number 1234.
    String testStr = getTextWithoutDots(suchTextFeld.getStringValue().trim());
    String where = getTextWithoutDots(aufNrFeld.getStringValue().trim());

    char testChar;
    // With only the search text filled, a text made solely of digits, commas, hyphens and spaces
    // is also tried as order IDs. It uses the OR forms, which end with an extra closing
    // parenthesis and so extend an open group in the text this fragment is appended to.
    if (testStr.length() > 0 && where.length() == 0) {
      boolean wrongSign = false;
      for (int i = 0; i < testStr.length(); i++) {
        testChar = testStr.charAt(i);
        if (testChar > '9' || (testChar < '0' && testChar != ',' && testChar != '-' && testChar != ' ')) {
          wrongSign = true;
          break;
        }
      }
      if (!wrongSign) {
        testStr = getAufIDsql(testStr, true);
        // A real ID clause is longer than 10 characters, while the failure result "AND 1 = 0" has
        // 9, so a failed parse is dropped here.
        if (testStr.length() > 10) {
          where = testStr;
        }
      }
    }
    else if (where.length() > 0) {
      // An order-number field holding any other character aborts the whole fragment with "error".
      for (int i = 0; i < where.length(); i++) {
        testChar = where.charAt(i);
        if (testChar > '9' || (testChar < '0' && testChar != ',' && testChar != '-' && testChar != ' ')) {
          return "error";
        }
      }
      where = getAufIDsql(where, false);
    }

    // Only when imKnoten is checked is the qualified additional SQL appended.
    if (imKnoten.isSelected()) {
      where += getAdditionals();
    }

    // The user ID comes from the selection dialog, not from the typed name.
    if (chosenUserUID != -1) {
      where += "AND tblUser.UsrID = " + chosenUserUID + ' ';
    }




    where = addToWhere(where, "tblUser.Nachname", nachnameFeld.getStringValue().trim());
    where = addToWhere(where, "tblUser.Email", emailFeld.getStringValue().trim());

    where = addToWhere(where, "tblAuftraege.spezFeld", spezFeld);
    where = addToWhere(where, "tblAuftraege.Betreff", kategorieField.getTextField().getText().trim());

    where = addToWhere(where, "tblBuendel.BunFeld1", frei1Field);
    where = addToWhere(where, "tblBuendel.BunFeld2", frei2Field);
    where = addToWhere(where, "tblBuendel.BunFeld3", frei3Field);

    // Extra fields build their column from their own table and column names.
    if (possibleFields.size() > 0) {
      where = addToWhere(where, possibleFields.get(0).getTableName() + '.' + possibleFields.get(0).getColumnName(),
                         possibleFields.get(0));
    }

    if (possibleFields.size() > 1) {
      where = addToWhere(where, possibleFields.get(1).getTableName() + '.' + possibleFields.get(1).getColumnName(),
                         possibleFields.get(1));
    }

    // Index 0 matches status above 99. Index 1 matches 100 to 299, index 2 exactly 150, and index
    // 3 300 and above except 400.
    switch (statusAuswahl.getSelectedIndex()) {
      case 0:
        // alles: default
        where += "AND tblBuendel.Status > 99 ";
        break;
      case 1:
        // offene Auftraege
        where += "AND tblBuendel.Status > 99 AND tblBuendel.Status < 300 ";
        break;
      case 2:
        // Status 150
        where += "AND tblBuendel.Status = 150 ";
        break;
      case 3:
        // erledigt
        where += "AND tblBuendel.Status > 299 AND tblBuendel.Status <> 400 ";
        break;
    }

    // Index 0 is the "Alle" entry, so only a real selection adds its key as a condition.
    if (itilAuswahl.getSelectedIndex() > 0) {
      where += "AND tblAuftraege.ItiID = " + ((DataObject)itilAuswahl.getSelectedItem()).key + ' ';
    }

    if (klasseAuswahl.getSelectedIndex() > 0) {
      where += "AND tblAuftraege.KlaID = " + ((DataObject)klasseAuswahl.getSelectedItem()).key + ' ';
    }


    // One day, 86,400,000 ms, is added to the end date. Once it is formatted as yyyy-MM-dd, a
    // comparison against the following day includes the whole end day.
    Object vomWert = vonDateField.getValue();
    Object bisWert = bisDateField.getValue();
    if (bisWert != null) {
      bisWert = new Date(((Date)bisWert).getTime() + (24 * 60 * 60 * 1000L));
    }

    // With both dates, a bundle matches when either its edit date or its request date falls in the
    // range. With only one date, a strict greater-than or less-than comparison is used on the same
    // two columns.
    if (vomWert != null && bisWert != null) {
      DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
      where += "AND ((tblBuendel.BearbeitungsDatum Between {d '" + df.format(vomWert) + "'} AND {d '"
          + df.format(bisWert) + "'}) OR (tblBuendel.AnfrageDatum Between {d '" + df.format(vomWert) + "'} AND {d '"
          + df.format(bisWert) + "'})) ";
    }
    else if (bisWert != null) {
      DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
      where += "AND (tblBuendel.BearbeitungsDatum < {d '" + df.format(bisWert)
          + "'} OR tblBuendel.AnfrageDatum < {d '" + df.format(bisWert) + "'}) ";
    }
    else if (vomWert != null) {
      DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
      where += "AND (tblBuendel.BearbeitungsDatum > {d '" + df.format(vomWert)
          + "'} OR tblBuendel.AnfrageDatum > {d '" + df.format(vomWert) + "'}) ";
    }

    // no search text and no filter besides the default status: match nothing
    if (suchTextFeld.getStringValue().trim().length() < 1 && where.equals("AND tblBuendel.Status > 99 ")) {
      where = "AND 0 = 1 ";
    }

    return where;
  }

  /**
   * Turns an ID expression into a condition, with AND or OR chosen by orCase. "3,5,8" gives
   * IN(3,5,8). "1,4-6" gives "AND (tblAuftraege.AufID IN(1) OR (tblAuftraege.AufID >= 4 AND
   * tblAuftraege.AufID <= 6)) ". "10-20" gives a >= / <= pair, "5 7" gives IN(5,7), and "42" gives
   * "= 42". A trailing space is added to every result except the fallback.
   */
  public static String getAufIDsql(String aaaID, boolean orCase) {
    String ret = null;
    try {
      if (aaaID.indexOf(',') > -1 && aaaID.indexOf('-') == -1) {
        if (orCase) {
          ret = "OR tblAuftraege.AufID IN(" + aaaID + "))";
        }
        else {
          ret = "AND tblAuftraege.AufID IN(" + aaaID + ")";
        }
      }
      else if (aaaID.indexOf(',') > -1 && aaaID.indexOf('-') != -1) {
        // Comma-separated parts without a hyphen are collected as single IDs, and parts with a
        // hyphen as ranges. If all parts are ranges, the group starts with just "AND (" or "OR (".
        Vector<String> bereiche = new Vector<String>();
        StringTokenizer st = new StringTokenizer(aaaID, ",");
        String teil = null;
        while (st.hasMoreTokens()) {
          teil = st.nextToken();
          if (ret == null && teil.indexOf('-') == -1) {
            ret = teil;
          }
          else if (teil.indexOf('-') == -1) {
            ret += ',' + teil;
          }
          else {
            bereiche.addElement(teil);
          }
        }
        if (ret == null) {
          if (orCase) {
            ret = "OR (";
          }
          else {
            ret = "AND (";
          }
        }
        else if (orCase) {
          ret = "OR (tblAuftraege.AufID IN(" + ret + ") OR ";
        }
        else {
          ret = "AND (tblAuftraege.AufID IN(" + ret + ") OR ";
        }

        for (int i = 0; i < bereiche.size(); i++) {
          teil = bereiche.elementAt(i);
          if (i == 0) {
            ret += "(tblAuftraege.AufID >= " + teil.substring(0, teil.indexOf('-')) + " AND tblAuftraege.AufID <= "
                + teil.substring(teil.indexOf('-') + 1) + ')';
          }
          else {
            ret += " OR (tblAuftraege.AufID >= " + teil.substring(0, teil.indexOf('-'))
                + " AND tblAuftraege.AufID <= " + teil.substring(teil.indexOf('-') + 1) + ')';
          }
        }
        if (orCase) {
          ret += "))";
        }
        else {
          ret += ')';
        }
      }
      else if (aaaID.indexOf('-') > -1) {
        if (orCase) {
          ret = "OR tblAuftraege.AufID >= " + aaaID.substring(0, aaaID.indexOf('-')) + " AND tblAuftraege.AufID <= "
              + aaaID.substring(aaaID.indexOf('-') + 1) + ')';
        }
        else {
          ret = "AND tblAuftraege.AufID >= " + aaaID.substring(0, aaaID.indexOf('-')) + " AND tblAuftraege.AufID <= "
              + aaaID.substring(aaaID.indexOf('-') + 1);
        }
      }
      else if (aaaID.indexOf(' ') > -1) {
        // Only the first space after a digit becomes a comma. Example: "5  7" gives "5, 7", which
        // still forms a valid list.
        boolean gotNumber = false;
        StringBuffer buf;
        if (orCase) {
          buf = new StringBuffer("OR tblAuftraege.AufID IN(");
        }
        else {
          buf = new StringBuffer("AND tblAuftraege.AufID IN(");
        }
        for (int i = 0; i < aaaID.length(); i++) {
          char ch = aaaID.charAt(i);
          if (ch > '/' && ch < ':') {
            gotNumber = true;
          }
          else if (gotNumber) {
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
      }
      else {
        if (orCase) {
          ret = "OR tblAuftraege.AufID = " + aaaID + ')';
        }
        else {
          ret = "AND tblAuftraege.AufID = " + aaaID;
        }
      }
    }
    catch (Throwable e) {
      e.printStackTrace();
      return "AND 1 = 0";
    }
    return ret + ' ';
  }

  /**
   * Applies only to fields whose provider reports multi-selection; such fields must have a button.
   * A click unlocks the text. On focus loss the text is locked again, and the selection button is
   * enabled only when the text has no '*' or '?'.
   */
  private void handleMultiSelectionFields(final DbFieldValues field) {

    if (isMultiSelectionField(field)) {
      final JTextField tf = field.getTextField();
      final JButton btn = field.getButton();

      tf.addMouseListener(new MouseAdapter() {

        @Override
        public void mouseClicked(MouseEvent e) {
          tf.setEditable(true);
        }

      });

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
   * Sets the value and disables the selection button of a multi-selection field when the value
   * contains wildcards, matching the focus-loss rule.
   */
  private void setValue(DbFieldValues field, Object value) {
    field.setValue(value);
    if (isMultiSelectionField(field)) {
      if (value != null && !noWildcards(value.toString())) {
        field.getButton().setEnabled(false);
      }
    }
  }

  /**
   * indexOf returns -1 when the character is absent, so true means neither '*' nor '?' occurs.
   */
  private boolean noWildcards(String text) {
    return text.indexOf('*') <= -1 && text.indexOf('?') <= -1;
  }

  /**
   * A field without a data provider counts as single-value.
   */
  private boolean isMultiSelectionField(DbFieldValues field) {
    FieldValueProvider fvp = field.getDataProvider();
    return (fvp != null && fvp.isMultiSelektion());
  }

  /**
   * For a multi-selection value without wildcards, splits it on ';' and adds one AND group per
   * element. Each group matches the element inside the semicolon-separated column. Example: "a;b"
   * gives "AND (col LIKE 'a;%' OR col LIKE '%;a;%') AND (col LIKE '%;b;%' OR col LIKE '%;b')". A
   * single element also matches the exact value. Anything else falls back to a plain LIKE.
   */
  private String addToWhere(String where, String dbColumnname, DbFieldValues field) {
    String value = field.getStringValue().trim();
    if (value.length() > 0 && noWildcards(value) && isMultiSelectionField(field)) {

      StringBuffer buf = new StringBuffer(where);

      String[] userAddrs = UtilFunctions.getStrings(value, ';');
      for (int i = 0; i < userAddrs.length; i++) {
        value = userAddrs[i];
        buf.append("AND (");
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

    }

    return addToWhere(where, dbColumnname, value);
  }

  /**
   * An empty value leaves the fragment unchanged; otherwise it appends "And " and a LIKE built by
   * addLike.
   */
  private String addToWhere(String where, String feld, String wert) {
    if (wert.length() > 0) {
      StringBuffer buf = new StringBuffer(where);

      buf.append("And ");
      instance.getUtilInstance().addLike(buf, feld, wert);
      return buf.toString();
    }
    return where;
  }

  /**
   * Must be set before getWhere runs with imKnoten checked, since getAdditionals does not handle
   * null.
   */
  public void setAdditionalSQL(String text) {
    additional = text;
  }

  /**
   * Prefixes the first unqualified ResID, GebID, BgrID and PriID with their table names. Example:
   * "ResID = 3" becomes "tblAuftraege.ResID = 3". The result is stored back into additional, so
   * repeated calls find the qualified names and add no prefix again.
   */
  private String getAdditionals() {
    int pos;
    if (additional.indexOf("tblAuftraege.ResID") == -1) {
      if ((pos = additional.indexOf("ResID")) > -1) {
        additional = additional.substring(0, pos) + "tblAuftraege." + additional.substring(pos);
      }
    }
    if (!additional.contains("tblUser.GebID") && (pos = additional.indexOf("GebID")) > -1) {
      additional = additional.substring(0, pos) + "tblUser." + additional.substring(pos);
    }
    if (!additional.contains("tblUser.BgrID") && (pos = additional.indexOf("BgrID")) > -1) {
      additional = additional.substring(0, pos) + "tblUser." + additional.substring(pos);
    }
    if (!additional.contains("tblAuftraege.PriID") && (pos = additional.indexOf("PriID")) > -1) {
      additional = additional.substring(0, pos) + "tblAuftraege." + additional.substring(pos);
    }
    return additional + ' ';
  }

}
