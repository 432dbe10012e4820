/*
 * Shows a frame where the user picks a stored workflow, edits its steps in a table and then
 * applies them to the order passed as orderID. Picking an entry in the combo box runs
 * itemStateChanged, which loads the steps into the table model through loadWorkFlow; each row
 * holds its WorkflowStep object in model column 0. actionPerformed handles the toolbar and table
 * commands (new, edit, delete, cut, copy, paste, move up and down), and setComponentState updates
 * the enabled state after each change. On OK, checkMandatoryFields checks every row, closeWindow
 * saves the column layout and closes open step editors, and the parent dialog's executeWorkflow is
 * called. The public getters let that caller read the steps, name, prefix, linking flag and
 * workflow id. openSteps holds the steps with open editors, and the inherited clipBuffer holds the
 * step that was cut or copied.
 */
package com.inet.helpdesk.dialogs.workflow;

import com.inet.helpdesk.components.ComponentFocusator;
import com.inet.helpdesk.components.ControllerButtonPanel;
import com.inet.helpdesk.components.SharedListModel;
import com.inet.helpdesk.components.table.ExtendedTableColumn;
import com.inet.helpdesk.components.table.FormatTableCellRenderer;
import com.inet.helpdesk.components.table.HeaderRenderer;
import com.inet.helpdesk.components.table.JTableImplementierung;
import com.inet.helpdesk.components.table.MoveControlTableColumnModel;
import com.inet.helpdesk.components.table.TableUtlities;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.dialogs.EditorText;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.helpdesk.util.ComponentAdjustment;
import com.inet.helpdesk.util.EscapeSupport;
import com.inet.helpdesk.util.RegisterKeyFunctions;

import inet.HelpDeskClient;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.Timestamp;
import java.text.Format;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.DefaultListSelectionModel;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;

/**
 * Dialog zum Anwenden eines Workflows auf einen Auftrag. Die Schritte des ausgewählten
 * Workflows werden in einer Liste angezeigt und können vor dem Anwenden bearbeitet werden.
 */
public class Anwenden extends WFAbstract implements ActionListener, ListSelectionListener, ItemListener, EscapeSupport {

  /**
   * TableLayout grids: odd indices are content cells, even indices are 10 or 20 pixel gaps, so a
   * constraint such as "3,1" means column 3, row 1, and "1,7,9,7" spans columns 1 through 9 in row
   * 7, the only FILL row, which gives the table all remaining height.
   */
  static final double COLUMNS[] = {10.0, TableLayout.PREFERRED, 10.0, TableLayout.FILL, 20.0, TableLayout.PREFERRED, 10.0, TableLayout.FILL, 10.0, TableLayout.FILL, 10.0};
  static final double ROWS[] = {10.0, TableLayout.PREFERRED, 10.0, TableLayout.PREFERRED, 10.0, TableLayout.PREFERRED, 10.0, TableLayout.FILL, 10.0, TableLayout.PREFERRED, 10.0};

  /**
   * Model column indices of the step table, used when building the column model and when checking
   * mandatory fields; resetColumnValues and calcColumn use the same numbers as literals.
   */
  private static final int COLUMN_CATEGORY = 5;
  private static final int COLUMN_LATEST = 6;
  private static final int COLUMN_DEADLINE = 7;
  private static final int COLUMN_ITIL = 8;
  private static final int COLUMN_PRIORITY = 9;
  private static final int COLUMN_CLASSIFICATION = 10;
  private static final int COLUMN_IDENTIFIER = 11;
  private static final int COLUMN_FIELD1 = 12;
  private static final int COLUMN_FIELD2 = 13;
  private static final int COLUMN_FIELD3 = 14;
  private static final int COLUMN_FIELD4 = 15;
  private static final int COLUMN_TARGETTIME = 16;

  /**
   * The mappings of all mandatory fields to column indices.
   *
   * @see HelpDeskDialog#DB_MANDATORY_FIELD
   */
  static final int[] MANDATORY_FIELD_COLUMN_MAPPING = {COLUMN_IDENTIFIER,
      COLUMN_PRIORITY,
      COLUMN_CATEGORY, // Kategorie
      COLUMN_FIELD1, // First free field
      COLUMN_FIELD2,
      COLUMN_FIELD3,
      COLUMN_FIELD4,
      COLUMN_CLASSIFICATION,
      COLUMN_ITIL,
      COLUMN_TARGETTIME};

  /**
   * Columns 0 to 16, so COLUMN_TARGETTIME is the last model index; LIST_COLUMN_CONFIG is the user
   * option key under which the column layout is loaded and saved.
   */
  private static final int LIST_COLUMN_COUNT = 17;
  private static final String LIST_COLUMN_CONFIG = "WListS";

  private JLabel labBez;
  private JTextField bezFeld, praefix;
  private JCheckBox praefixVerwenden, automatischeVerlinkung;
  private WFAbstract.PopupListener poplist;
  /**
   * Kept so setComponentState can disable the header renderer while no workflow is selected.
   */
  private HeaderRenderer headerRandy;

  private JComboBox workflow;
  private JButton anwendenButton;

  /**
   * Column model built once in the constructor; calcColumn reads header positions from it, and
   * itemStateChanged clears the markers on its columns.
   */
  private DefaultTableColumnModel dtcm;

  private HelpDeskDialog parentDlg;
  private JScrollPane sp;
  /**
   * Steps whose editor was created or opened from this dialog, so removeAllEditors can close each
   * of them when the selection changes or the window closes.
   */
  private ArrayList<WorkflowStep> openSteps = new ArrayList<WorkflowStep>();

  private int orderID, usrID;
  /**
   * True only while a real workflow (combo index greater than 0) is selected; handlePopupEvent
   * shows no menu otherwise.
   */
  private boolean isEnabled = false;
  private EditorText basisAuftrag; // Enthält ev. Textvorbereitungen für Workflow übernehmen
  /**
   * Frame that owns the whole dialog; escape registration, the help key and frameToFront all go
   * through it.
   */
  private JFrame frame;

  /**
   * Übergabe von HelpDeskClient und der Auftragsnummer
   *
   * @param allInstances dient als Mutterobjekt, um Resourcen zu laden
   * @param parentDlg der aufrufende Auftragsdialog
   * @param orderID ID des zu ber. Auftrags
   */
  public Anwenden(HelpDeskClient allInstances, HelpDeskDialog parentDlg, int orderID) {
    instance = allInstances;
    this.parentDlg = parentDlg;
    this.orderID = orderID;
    // The order text of the calling dialog, cast to EditorText, is later copied into steps by
    // AuftragErsetzenAction.
    basisAuftrag = (EditorText) parentDlg.getFieldValue(HelpDeskDialog.TBLAUF_AUFTRAG);

    JPanel pan = new JPanel(new TableLayout(COLUMNS, ROWS));
    pan.add(new JLabel("Workflow:"), "1,1");

    SharedListModel slm = getListModel(allInstances);
    // A placeholder with key -1 is put at index 0, so index 0 means no workflow selected:
    // setComponentState disables editing, itemStateChanged clears the list, and getWfId returns
    // -1.
    slm.add(0, new DataObject(-1, HelpDeskClient.getTranslation("WorkFlowSel"), 0, null));

    workflow = new JComboBox(slm);
    workflow.setName("WorkflowSelection");
    // Caps the visible drop-down rows at 24, for example 30 entries show 24 rows and 5 entries
    // show 5.
    workflow.setMaximumRowCount(slm.size() <= 24 ? slm.size() : 24);
    // The index is set before the item listener is added, so this first selection fires no
    // itemStateChanged.
    workflow.setSelectedIndex(0);
    workflow.addItemListener(this);
    pan.add(workflow, "3,1");
    pan.add(labBez = new JLabel("Name:"), "5,1");
    pan.add(bezFeld = new JTextField(), "7,1");
    pan.add(automatischeVerlinkung = new JCheckBox(HelpDeskClient.getTranslation("WorkFlowLink")), "9,1");
    automatischeVerlinkung.setSelected(true);

    pan.add(praefixVerwenden = new JCheckBox(HelpDeskClient.getTranslation("WorkFlowPref")), "3,3,5,3");
    praefixVerwenden.addItemListener(this);

    // The prefix field starts with the order subject and stays read-only until praefixVerwenden is
    // checked, which itemStateChanged handles.
    pan.add(praefix = new JTextField(), "7,3");
    Object obj = parentDlg.getFieldValue(HelpDeskDialog.TBLAUF_SUBJ);
    if (null != obj) {
      setSubject(obj.toString());
    }
    praefix.setText(getSubject());
    praefix.setEditable(false);

    poplist = new WFAbstract.PopupListener();
    JToolBar tb = new JToolBar();
    tb.setRollover(true);
    // The command strings are built from translations and stored in inherited fields before the
    // buttons are created, because actionPerformed compares incoming commands against exactly
    // these strings.
    COMMAND_NEUER_SCHRITT = HelpDeskClient.getCombinedTranslation("Neuer", HelpDeskClient.getTranslation("Schritt"));
    tb.add(stepNeu = HelpDeskClient.getToolBarImageButton("new_16.gif", COMMAND_NEUER_SCHRITT, 1, this));
    tb.add(stepEdit = HelpDeskClient.getToolBarImageButton("ticket_edit_16.gif", "Bearbeiten", 3, this));
    COMMAND_SCHRITT_LOESCHEN = HelpDeskClient.getCombinedTranslation("msgLoeschenTit", HelpDeskClient.getTranslation("Schritt"));
    tb.add(stepLoeschen = HelpDeskClient.getToolBarImageButton("delete_16.gif", COMMAND_SCHRITT_LOESCHEN, 1, this));
    tb.addSeparator();
    tb.add(stepCut = HelpDeskClient.getToolBarImageButton("cut.gif", "Cut", 3, this));
    tb.add(stepCopy = HelpDeskClient.getToolBarImageButton("copy_clipboard_16.gif", "Copy", 3, this));
    tb.add(stepPaste = HelpDeskClient.getToolBarImageButton("paste_content_16.gif", "Paste", 3, this));
    tb.addSeparator();
    tb.add(moveUp = HelpDeskClient.getToolBarImageButton("oben.gif", "rauf", 3, this));
    tb.add(moveDown = HelpDeskClient.getToolBarImageButton("unten.gif", "runter", 3, this));
    // Toolbar buttons are made non-focusable so keyboard focus stays in the table and the text
    // fields.
    for (int i = 0, n = tb.getComponentCount(); i < n; i++) {
      tb.getComponent(i).setFocusable(false);
    }

    pan.add(tb, "1,5,9,5");

    // stepNeu is passed to the inherited builder, so this call must come after the toolbar buttons
    // are created.
    dtcm = getListColumnModel();

    // The model starts empty with 17 columns; rows arrive only through loadWorkFlow, new steps or
    // paste.
    setTableModel(new DefaultTableModel(0, LIST_COLUMN_COUNT));
    table = new JTableImplementierung(getTableModel(), dtcm, JTableImplementierung.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
    // The default header renderer is wrapped so setComponentState can switch it off and on.
    table.getTableHeader().setDefaultRenderer(headerRandy = new HeaderRenderer(table.getTableHeader().getDefaultRenderer()));
    table.showColumnToolTips();
    table.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    // Selection changes reach valueChanged and then setComponentState; table row actions arrive in
    // actionPerformed as the TABLE_ROW_ commands.
    table.getSelectionModel().addListSelectionListener(this);
    table.addActionListener(this);
    sp = new JScrollPane(table);
    // The same popup listener is attached to the scroll pane, the table and its header;
    // handlePopupEvent tells them apart by event source.
    sp.addMouseListener(poplist);
    table.addMouseListener(poplist);
    table.getTableHeader().addMouseListener(poplist);
    pan.add(sp, "1,7,9,7");

    ControllerButtonPanel cbp = new ControllerButtonPanel(100, this);
    // Button 4 of the panel is relabelled as the apply button; setComponentState enables it only
    // when a workflow is selected and the list has rows.
    anwendenButton = cbp.getButton(4);
    anwendenButton.setText(HelpDeskClient.getTranslation("Anwenden"));
    anwendenButton.setMnemonic(java.awt.event.KeyEvent.VK_E);
    pan.add(cbp, "1,9,9,9");

    frame = new JFrame(HelpDeskClient.getTranslation("WorkFlowAw") + "  #" + orderID);
    frame.setName("Workflow Anwenden");

    frame.getContentPane().setLayout(new BorderLayout());

    frame.getContentPane().add("Center", pan);

    // The frame is 20 pixels narrower and 70 pixels shorter than the main frame and offset by
    // 10,50, so a 1000x800 main frame at 0,0 gives 980x730 at 10,50.
    Dimension dim = instance.getFrame().getSize();
    frame.setSize(dim.width - 20, dim.height - 70);
    Point punkt = instance.getFrame().getLocationOnScreen();
    frame.setLocation(punkt.x + 10, punkt.y + 50);
    setWorkflowWindow(frame);

    // Schließen über den Close-Button des Fensters
    frame.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        // Closing with the window button also goes through closeWindow, so the column layout is
        // saved and the step editors are closed.
        closeWindow();
      }
    });

    // Index 0 is selected at this point, so the dialog starts with editing controls disabled.
    setComponentState();
    // The static deadline base in WorkflowStep is reset to the current time before any step of
    // this dialog is loaded.
    WorkflowStep.resetDeadlineBuffer(new Timestamp(System.currentTimeMillis()));

    //Register help key
    ActionMap am = frame.getRootPane().getActionMap();
    // WHEN_IN_FOCUSED_WINDOW makes F1 open help from any component inside the frame, not just the
    // focused root pane.
    InputMap im = frame.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
    am.put("hilfe", new AbstractAction() {
      private static final long serialVersionUID = 1L;

      @Override
      public void actionPerformed(ActionEvent e) {
        help();
      }
    });
    im.put(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_F1, 0), "hilfe");
    // Escape registration uses getRegistrationComponent and calls escape, which closes the window
    // the same way Cancel does.
    RegisterKeyFunctions.registerEscape(this);

    // Focus is requested for the combo box before the frame becomes visible, so the user can
    // choose a workflow right away.
    ComponentFocusator.assureFocusation(frame, workflow);
    frame.setVisible(true);
  }

  /**
   * The component to register escape.
   *
   * @return the component
   */
  @Override
  public JComponent getRegistrationComponent() {
    return frame.getRootPane();
  }

  @Override
  public void escape() {
    closeWindow();
  }

  /**
   * Die gesetzte Usr ID.
   *
   * @return gesetzte Usr ID
   */
  public int getUsrID() {
    return usrID;
  }

  public void setUsrID(int usrID) {
    this.usrID = usrID;
  }

  /**
   * Bringt den Frame, wo diese Dialogeinstanz residiert nach Vorne..
   */
  public void frameToFront() {
    frame.toFront();
  }

  /**
   * Erzeugt das Spaltenmodell der Schrittliste inkl. der gespeicherten Benutzereinstellungen.
   *
   * @return das Spaltenmodell
   */
  private DefaultTableColumnModel getListColumnModel() {
    // Copies the columns from the inherited base model, creates plain columns for the missing
    // indices up to 17, and sets labels and renderers for columns 5 to 16. Saved user settings
    // under LIST_COLUMN_CONFIG are merged in last. The base model must have at most 17 columns, or
    // the copy loop runs past the array.
    ExtendedTableColumn[] list = new ExtendedTableColumn[LIST_COLUMN_COUNT];
    DefaultTableColumnModel dtcm = getListColumnModel(stepNeu);
    int i;
    for (i = 0; i < dtcm.getColumnCount(); i++) {
      list[i] = (ExtendedTableColumn) dtcm.getColumn(i);
    }
    for (i = dtcm.getColumnCount(); i < LIST_COLUMN_COUNT; i++) {
      list[i] = new ExtendedTableColumn(i);
    }

    list[COLUMN_CATEGORY].setLabels(instance.getDisplayNameForColumn("xSetx15")); // Kategorie
    list[COLUMN_LATEST].setLabels(HelpDeskClient.getTranslation("Spaetestens")); // Spätestens
    Format fdate = HelpDeskClient.getFormatInstance(10);
    Format ftime = HelpDeskClient.getFormatInstance(11);
    // i is reused here as the widest formatted time text, which becomes the maximum width of the
    // two date columns.
    i = ComponentAdjustment.getMaxDateLength(parentDlg, ftime);
    list[COLUMN_LATEST].setCellRenderer(new FormatTableCellRenderer(fdate, ftime));
    list[COLUMN_LATEST].setMinWidth(30);
    list[COLUMN_LATEST].setMaxWidth(i);

    list[COLUMN_DEADLINE].setLabels("Deadline"); //Deadline
    list[COLUMN_DEADLINE].setCellRenderer(new FormatTableCellRenderer(fdate, ftime));
    list[COLUMN_DEADLINE].setMinWidth(30);
    list[COLUMN_DEADLINE].setMaxWidth(i);
    list[COLUMN_ITIL].setLabels(instance.getDisplayNameForColumn("xSetx29")); // ITIL
    list[COLUMN_PRIORITY].setLabels(instance.getDisplayNameForColumn("xSetx14")); // Priorität
    list[COLUMN_CLASSIFICATION].setLabels(instance.getDisplayNameForColumn("xSetx25")); // Klassifikation
    list[COLUMN_IDENTIFIER].setLabels(instance.getDisplayNameForColumn("xSetx13")); // Auftragsartidentifikation
    list[COLUMN_FIELD1].setLabels(instance.getDisplayNameForColumn("xSetx17")); // Unterobjekt: 1. freies Feld
    list[COLUMN_FIELD2].setLabels(instance.getDisplayNameForColumn("xSetx18")); // Unterobjekt: 2. freies Feld
    list[COLUMN_FIELD3].setLabels(instance.getDisplayNameForColumn("xSetx19")); // Unterobjekt: 3. freies Feld
    list[COLUMN_FIELD4].setLabels(instance.getDisplayNameForColumn("xSetx20")); // Unterobjekt: 4. freies Feld
    list[COLUMN_TARGETTIME].setLabels(instance.getDisplayNameForColumn("xSetx51")); // Zielzeit
    TableUtlities.setColumnSpecificValues(5, list[COLUMN_TARGETTIME]);

    return ExtendedTableColumn.loadUserTableDefinition(instance, LIST_COLUMN_CONFIG, list);
  }

  @Override
  protected void setComponentState() {
    // The inherited overload receives the row count and whether the list is locked. The table's
    // column model must be a MoveControlTableColumnModel, because it is cast below to disable
    // column moves while nothing is selected.
    isEnabled = (workflow.getSelectedIndex() > 0);
    setComponentState(getTableModel().getRowCount(), !isEnabled);
    labBez.setEnabled(isEnabled);
    bezFeld.setEditable(isEnabled);
    praefixVerwenden.setEnabled(isEnabled);
    anwendenButton.setEnabled(isEnabled && (getTableModel().getRowCount() > 0));
    headerRandy.setEnabled(isEnabled);
    ((MoveControlTableColumnModel) table.getColumnModel()).setEnabled(isEnabled);
    sp.getHorizontalScrollBar().setEnabled(isEnabled);
  }

  /**
   * Für aufrufenden MainDialog.
   *
   * @return Schrittliste oder null
   */
  public DefaultTableModel getTableData() {
    // Returns null rather than an empty model, so a caller can treat "no steps" with a single null
    // check.
    if (getTableModel().getRowCount() > 0) {
      return getTableModel();
    }
    return null;
  }

  private void help() {
    instance.showHelp("orderassignworkflow", getWorkflowWindow());
  }

  /**
   * Prüft, ob alle Pflichtfelder in allen Schritten gefüllt sind, und meldet sonst das
   * erste fehlende Feld.
   *
   * @return ob die Auftragsbearbeitung eines WF jetzt darf
   */
  private boolean checkMandatoryFields() {
    // Walks DB_MANDATORY_FIELD, and for each field flagged mandatory it looks up the model column
    // at the same index in MANDATORY_FIELD_COLUMN_MAPPING and tests every row. The first failing
    // cell stops the check with a warning that names the 1-based row and the column header.
    for (int mfields = 0; mfields < HelpDeskDialog.DB_MANDATORY_FIELD.length; mfields++) {
      if (HelpDeskDialog.isMandatoryField(mfields, 1)) {
        int columnToCheck = MANDATORY_FIELD_COLUMN_MAPPING[mfields];
        for (int pos = 0; pos < getTableModel().getRowCount(); pos++) {
          Object value = getTableModel().getValueAt(pos, columnToCheck);
          if (!hasValidValue(value, HelpDeskDialog.DB_MANDATORY_FIELD[mfields])) {
            // ITIL and priority fail when they still hold the system default, so their message key
            // gets the suffix "Unchanged"; for example, a missing priority in the third row uses
            // msgUnvollstaendigWfUnchanged with "3".
            String toAppend
                    = (HelpDeskDialog.TBLAUF_ITI[1].equals(HelpDeskDialog.DB_MANDATORY_FIELD[mfields][1])
                    || HelpDeskDialog.TBLAUF_PRIO[1].equals(HelpDeskDialog.DB_MANDATORY_FIELD[mfields][1])
                    ? "Unchanged"
                    : "");
            // A hidden column converts to -1, in which case the message shows an empty column name
            // instead of reading a header.
            int viewColumn = table.convertColumnIndexToView(columnToCheck);
            JOptionPane.showMessageDialog(getWorkflowWindow(), // unvollständig
                    HelpDeskClient.getCombinedTranslation("msgUnvollstaendigWf" + toAppend, String.valueOf(pos + 1),
                            viewColumn > -1 ? String.valueOf(table.getColumnModel().getColumn(viewColumn).getHeaderValue()) : ""),
                    HelpDeskClient.getTranslation("Pflichtfelder"), JOptionPane.WARNING_MESSAGE);
            return false;
          }
        }
      }
    }
    return true;
  }

  /**
   * Is this value a valid value for this field?
   *
   * @param value the value of this field
   * @param paths the db path information
   * @return true if valid value.
   */
  private boolean hasValidValue(Object value, String[] paths) {
    // Chooses the check by table name and column name: text fields must be non-empty; ITIL and
    // priority must differ from the default ids in opt_ItiID and opt_PriID (0 if not set);
    // classification must differ from 0; target time must be a non-zero Number. Any field without
    // a matching branch returns false and so always counts as missing.
    if ("tblAuftraege".equals(paths[0])) {
      if (HelpDeskDialog.TBLAUF_KATEG[1].equals(paths[1])) {
        return HelpDeskDialog.checkNotEmpty(value);
      } else if (HelpDeskDialog.TBLAUF_ITI[1].equals(paths[1])) {
        return HelpDeskDialog.checkNonDefaultDao(value, instance.getSystemPropertyInt(
                "opt_ItiID", 0));
      } else if (HelpDeskDialog.TBLAUF_KLA[1].equals(paths[1])) {
        return HelpDeskDialog.checkNonDefaultDao(value, 0);
      } else if (HelpDeskDialog.TBLAUF_SPEZ[1].equals(paths[1])) {
        return HelpDeskDialog.checkNotEmpty(value);
      } else if (HelpDeskDialog.TBLAUF_PRIO[1].equals(paths[1])) {
        return HelpDeskDialog.checkNonDefaultDao(value, instance.getSystemPropertyInt(
                "opt_PriID", 0));
      }
    } else if ("tblBuendel".equals(paths[0])) {
      if (HelpDeskDialog.TBLBUN_BUN1[1].equals(paths[1])) {
        return HelpDeskDialog.checkNotEmpty(value);
      } else if (HelpDeskDialog.TBLBUN_BUN2[1].equals(paths[1])) {
        return HelpDeskDialog.checkNotEmpty(value);
      } else if (HelpDeskDialog.TBLBUN_BUN3[1].equals(paths[1])) {
        return HelpDeskDialog.checkNotEmpty(value);
      } else if (HelpDeskDialog.TBLBUN_BUN4[1].equals(paths[1])) {
        return HelpDeskDialog.checkNotEmpty(value);
      } else if (HelpDeskDialog.TBLBUN_ZEIT[1].equals(paths[1])) {
        return (value != null) && (((Number) value).intValue() != 0);
      }
    }
    return false;
  }

  /**
   * Alle noch offenen Editoren schliessen.
   */
  private void removeAllEditors() {
    // Iterates from the end so removing by index never shifts an element that has not yet been
    // visited.
    for (int i = openSteps.size() - 1; i > -1; i--) {
      openSteps.get(i).killEditor();
      openSteps.remove(i);
    }
  }

  /**
   * Aktualisiert die Bedien User Konfigurationseinträge und schließt die Dialogbox.
   */
  @Override
  protected void closeWindow() {
    // The layout is saved before the editors are closed and before the superclass closes the
    // window.
    instance.setUserOption(LIST_COLUMN_CONFIG, ExtendedTableColumn.saveUserTableDefinition(table.getColumnModel(), true));
    removeAllEditors();
    super.closeWindow();
  }

  /**
   * Verarbeitet die Eventbefehle, die die Buttons auslösen.
   *
   * @param evt das Event
   */
  @Override
  public void actionPerformed(ActionEvent evt) {
    String command = evt.getActionCommand();
    if ("BUTTON_OK".equals(command)) {
      // The window closes before executeWorkflow runs, but the table model keeps its rows, so the
      // caller can still read getTableData and the other getters; an empty list applies nothing.
      if (checkMandatoryFields()) {
        closeWindow();
        if (getTableModel().getRowCount() > 0) {
          parentDlg.executeWorkflow(orderID, this);
        }
      }

    } else if ("BUTTON_CANCEL".equals(command)) {
      closeWindow();
    } else if ("BUTTON_HELP".equals(command)) {
      help();
    } else if (COMMAND_NEUER_SCHRITT.equals(command)) {
      // The new step is registered in openSteps so its prepared editor is closed along with the
      // dialog.
      WorkflowStep bde = WorkflowStep.createNewStep(instance, this, LIST_COLUMN_COUNT);
      EditPane ep = new EditPane(this, bde); // Editor vorbereiten aber noch nicht anzeigen
      ep.setToInsert(true); // neue Einträge müssen beim Speichern einge-, nicht angehängt werden. 
      openSteps.add(bde);
    } else if ("Bearbeiten".equals(command) || "TABLE_ROW_ACTION".equals(command)) {
      // Only the first selected row is edited; if its editor already exists, that window is shown
      // again instead of a second editor being created.
      int rowToEdit = table.getSelectionModel().getMinSelectionIndex();
      if (rowToEdit > -1) {
        WorkflowStep toEdit = (WorkflowStep) getTableModel().getValueAt(rowToEdit, 0);
        if (toEdit.getStepEditor() != null) {
          toEdit.getStepEditor().showWindow();
        } else {
          openSteps.add(toEdit);
          new EditPane(this, toEdit);
        }
      }
    } else if (COMMAND_SCHRITT_LOESCHEN.equals(command) || "TABLE_ROW_DELETE".equals(command)) {
      // Removes every selected row between the lowest and highest selected index.
      int rowToRemove = table.getSelectionModel().getMinSelectionIndex();
      if (rowToRemove > -1) {
        DefaultListSelectionModel dlsm = (DefaultListSelectionModel) table.getSelectionModel();
        /**
         * Wir löschen wegen der Indexdiskrepanz von hinten..öhm, von unten
         * nach oben
         */
        int valueHi = table.getSelectionModel().getMaxSelectionIndex();
        // For example, a selection of rows 1 and 3 removes row 3 first and then row 1. myNumber -1
        // marks the removed step, its editor is closed, and the list is renumbered after each
        // removal.
        for (int pos = valueHi; pos >= rowToRemove; pos--) {
          if (dlsm.isSelectedIndex(pos)) {
            WorkflowStep toRemove = (WorkflowStep) getTableModel().getValueAt(pos, 0);
            toRemove.myNumber = -1;
            toRemove.killEditor();
            getTableModel().removeRow(pos);
            recalculateList();
          }
        }
      }
    } // Zwischenablage oder Verschieben:
    else if ("Cut".equals(command) || "TABLE_ROW_CUT".equals(command) || "Copy".equals(command) || "TABLE_ROW_COPY".equals(command)) {
      // Only the first selected row goes to clipBuffer; Cut also removes it from the table and
      // flags it as cut, while Copy leaves the row in place.
      int rowToCut = table.getSelectionModel().getMinSelectionIndex();
      if (rowToCut > -1) {
        clipBuffer = (WorkflowStep) getTableModel().getValueAt(rowToCut, 0);
        if ("Cut".equals(command) || "TABLE_ROW_CUT".equals(command)) {
          majorListChanges = true;
          clipBuffer.cutted = true;
          getTableModel().removeRow(rowToCut);
          recalculateList();
        }
        setComponentState();
      }
    } else if ("Paste".equals(command) || "TABLE_ROW_PASTE".equals(command)) {
      // A cut step is inserted as the same object and its flag is cleared, so pasting it again
      // inserts a clone; a copied step is cloned on every paste. The minimum selection index (-1
      // if none) is passed as the wanted position, and the row returned by addDataToModel is then
      // selected.
      if (clipBuffer != null) {
        int insertPos = table.getSelectionModel().getMinSelectionIndex();
        WorkflowStep toInsert = clipBuffer;
        if (clipBuffer.cutted) {
          clipBuffer.cutted = false;
        } else {
          toInsert = clipBuffer.clone(); 
        }
        insertPos = toInsert.addDataToModel(getTableModel(), insertPos);
        recalculateList();
        majorListChanges = true;
        table.getSelectionModel().setSelectionInterval(insertPos, insertPos);
      }
    } else if ("rauf".equals(command)) {
      // Moves only the first selected row, and only when a row above it exists.
      int ersterZielIndex = table.getSelectionModel().getMinSelectionIndex();
      if (ersterZielIndex > 0) {
        moveRow(ersterZielIndex, ersterZielIndex - 1);
      }
    } else if ("runter".equals(command)) {
      int alterIndex = table.getSelectionModel().getMinSelectionIndex();
      // Moves down only when a row is selected and it is not the last row.
      if ((alterIndex > -1) && (alterIndex < getTableModel().getRowCount() - 1)) {
        moveRow(alterIndex, alterIndex + 1);
      }
    } else {
      HelpDeskClient.debugOut(this, "Unkown Command: " + command, false);
    }
  }

  /**
   * Wenn aktiv, dann ja dies. Sonst null.
   *
   * @return Ein Prefix oder null
   */
  public String getPrefix() {
    // Returns the trimmed prefix only while the checkbox is checked and the text is not blank;
    // otherwise returns null.
    String s = null;
    if (praefixVerwenden.isSelected()) {
      s = praefix.getText().trim();
      if (s.length() == 0) {
        s = null;
      }
    }
    return s;
  }

  /**
   * Der Name des lokalen Workflow, bzw der Name aus der Liste
   *
   * @return String
   */
  public String getWfName() {
    // Falls back to the text of the selected combo entry when the name field is blank, then cuts
    // the result to 250 characters, so a 300-character name keeps its first 250.
    String s = bezFeld.getText().trim();
    if (s.length() == 0) { // In diesem Fall gibt es nur Listennamen
      s = workflow.getSelectedItem().toString();
    }
    if (s.length() > 250)
    {
      s = s.substring(0, 250);
    }
    return s;
  }

  /**
   * Entweder ein anderer Wf ausgewählt oder die CheckBox klicken.
   *
   * @param evt das Event
   */
  @Override
  public void itemStateChanged(ItemEvent evt) {
    // The prefix checkbox only toggles whether the prefix field can be edited; combo changes are
    // handled only on SELECTED, so the paired DESELECTED event does nothing.
    if (evt.getSource() == praefixVerwenden) {
      praefix.setEditable(praefixVerwenden.isSelected());
    } else if (evt.getStateChange() == ItemEvent.SELECTED) {
      // Open editors belong to the old step list, so they are closed before it is replaced.
      removeAllEditors();
      boolean valid = workflow.getSelectedIndex() > 0;
      if (valid) {
        // Markers go back to 0 so every column can again be taken over from the order for the new
        // workflow; see calcColumn and resetColumnValues.
        for (int pos = 0; pos < dtcm.getColumnCount(); pos++) {
          ((ExtendedTableColumn) dtcm.getColumn(pos)).setMarker(0);
        }
        DataObject selected = (DataObject) workflow.getSelectedItem();
        bezFeld.setText(selected.toString());
        loadWorkFlow(selected.key, LIST_COLUMN_COUNT);
      } else {
        // The placeholder entry was chosen: name, prefix and every row are cleared.
        bezFeld.setText(""); // Resetbefehl für Felder und Liste
        praefix.setText("");
        while (getTableModel().getRowCount() > 0) {
          getTableModel().removeRow(0);
        }
      }
      praefix.setEditable(false);
      praefixVerwenden.setSelected(false);
      setComponentState();
    }
  }

  /**
   * Change der Selektion.
   *
   * @param evt das Event
   */
  @Override
  public void valueChanged(ListSelectionEvent evt) {
    // Intermediate events during a drag are skipped; the state is updated once the selection
    // settles.
    if (evt.getValueIsAdjusting()) {
      return;
    }
    setComponentState();
  }

  /**
   * Ermittelt die Spalte an der x-Position, wenn deren Werte aus dem Auftrag übernommen werden können.
   *
   * @param xKoordinate die x-Position
   * @return column oder null
   */
  private ExtendedTableColumn calcColumn(int xKoordinate) {
    // Maps the x position to a column position and reads that column from dtcm. Model columns 0,
    // 2, 3 and 6, and any column whose marker is set because its value was already taken over for
    // all steps, yield null, so they offer no take-over action.
    TableColumnModel tmcm = table.getTableHeader().getColumnModel();
    int positionInTable = tmcm.getColumnIndexAtX(xKoordinate);
    ExtendedTableColumn etc = (ExtendedTableColumn) dtcm.getColumn(positionInTable);
    if ((etc.getMarker() == 0) && (etc.getModelIndex() != 0)
            && (etc.getModelIndex() != 2) && (etc.getModelIndex() != 3) && (etc.getModelIndex() != 6)) {
      return etc;
    } else {
      return null;
    }
  }

  /**
   * Popup Menu anzeigen
   *
   * @param e das Mausevent
   */
  @Override
  protected void handlePopupEvent(MouseEvent e) {
    // Menus appear only while a workflow is selected. A header click offers taking the order value
    // over for all steps, and a click in the body acts only on the selected steps.
    if (isEnabled) {
      if (e.getSource() == table.getTableHeader()) {
        ExtendedTableColumn etc = calcColumn(e.getX());
        if (etc != null) {
          JPopupMenu pup = new JPopupMenu();
          pup.add(new JMenuItem(new ColumnAction(etc, null)));
          pup.show(e.getComponent(), e.getX(), e.getY());
        }
      } else {
        // The shared table popup keeps its first three items; entries added by earlier popups are
        // removed before new ones are added.
        JPopupMenu pup = getTablePopup();

        // jetzt ggf. noch das zu markierende Item ergänzen.
        while (pup.getComponentCount() > 3) {
          pup.remove(3);
        }
        ListSelectionModel lsm = table.getSelectionModel();
        int beginnRow = lsm.getMinSelectionIndex();

        if (beginnRow > -1) {
          int endRow = lsm.getMaxSelectionIndex();
          ArrayList<WorkflowStep> al = new ArrayList<WorkflowStep>();
          for (int pos = beginnRow; pos <= endRow; pos++) {
            if (lsm.isSelectedIndex(pos)) {
              // Steps whose order text was already replaced are left out, so the replace and
              // append actions are offered only for the others.
              WorkflowStep wfs = (WorkflowStep) getTableModel().getValueAt(pos, 0);
              if (!wfs.orderTextReplaced()) {
                al.add(wfs);
              }
            }
          }

          ExtendedTableColumn etc = calcColumn(e.getX());
          if (etc != null) {
            pup.add(new JMenuItem(new ColumnAction(etc, al)));
          }
          if (al.size() > 0) {
            pup.add(new JMenuItem(new Anwenden.AuftragErsetzenAction(al, false)));
            pup.add(new JMenuItem(new Anwenden.AuftragErsetzenAction(al, true)));
          }
        }
        pup.show(e.getComponent(), e.getX(), e.getY());
      }
    }
  }

  /**
   * Ersetzt den bestehenden verlinkten Auftragstext durch den Basisauftrag.
   */
  private class AuftragErsetzenAction extends AbstractAction {

    private static final long serialVersionUID = 1L;
    /**
     * The steps collected when the popup was built; later selection changes do not affect them.
     */
    private ArrayList<WorkflowStep> wfSteps;
    private boolean addAction;

    /**
     * Action zum Ersetzen bzw. Ergänzen des Auftragstexts der Schritte:
     *
     * @param al .. Liste, auf die ich mich beziehe.
     * @param addAction wenn true, wird der Text hinzugefügt, andernfalls wird
     * er ersetzt
     */
    public AuftragErsetzenAction(ArrayList<WorkflowStep> al, boolean addAction) {
      // The label depends on addAction; the same flag is passed to resetText to choose between
      // appending and replacing.
      super(addAction
              ? HelpDeskClient.getTranslation("WorkFlowAufAdd")
              : HelpDeskClient.getTranslation("WorkFlowAuf"));
      this.wfSteps = al;
      this.addAction = addAction;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // Each captured step receives the base order text taken from the calling dialog at
      // construction time.
      for (int i = 0; i < wfSteps.size(); i++) {
        wfSteps.get(i).resetText(basisAuftrag, addAction);
      }
    }
  }

  /**
   * Setzte den z.Zt: gelten Wert auf den der übergeordneten Instanz.
   */
  private class ColumnAction extends AbstractAction {

    private static final long serialVersionUID = 1L;
    private ExtendedTableColumn column;
    private ArrayList<WorkflowStep> steps;

    /**
     * Action zum Setzten der Spaltenwertes auf den übergeordneten Wert:
     *
     * @param etc die angeklickte Spalte
     * @param al ggf auf diese Einträge
     */
    public ColumnAction(ExtendedTableColumn etc, ArrayList<WorkflowStep> al) {
      // The menu label combines a translation with the clicked column's menu label.
      super(HelpDeskClient.getCombinedTranslation("WorkFlowUebernehmen", etc.getMenuLabel()));
      this.column = etc;
      this.steps = al;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // A null step list means the value is applied to every row, as with a header click.
      resetColumnValues(column, steps);
    }
  }

  /**
   * Setzt ggf die Werte aus dem Auftrag in die eigene Liste. Dabei wird
   * unterschieden, ob alle Schritte oder nur die übergebenen betroffen sind.
   *
   * @param column die Spalte, deren Werte übernommen werden
   * @param steps die betroffenen Schritte oder null für alle
   */
  private void resetColumnValues(ExtendedTableColumn column, ArrayList<WorkflowStep> steps) {
    // Taking a value over for all steps sets marker 1, so calcColumn stops offering that column
    // until another workflow is selected.
    if (steps == null) { // alle Schritte und nicht nur ausgewählte sollen übernommen werden
      column.setMarker(1);
    }

    String[] colName = null;
    // Maps the model column to the order field it mirrors. calcColumn already filters out 0, 2, 3
    // and 6, so every index that reaches here has a case.
    switch (column.getModelIndex()) {
      case 1:
        colName = HelpDeskDialog.TBLAUF_SUBJ;
        break;
      case 4:
        colName = HelpDeskDialog.TBLAUF_RES;
        break;
      case 5:
        colName = HelpDeskDialog.TBLAUF_KATEG;
        break;
      case 7:
        colName = HelpDeskDialog.TBLAUF_DEADL;
        break;
      case 8:
        colName = HelpDeskDialog.TBLAUF_ITI;
        break;
      case 9:
        colName = HelpDeskDialog.TBLAUF_PRIO;
        break;
      case 10:
        colName = HelpDeskDialog.TBLAUF_KLA;
        break;
      case 11:
        colName = HelpDeskDialog.TBLAUF_SPEZ;
        break;
      case 12:
        colName = HelpDeskDialog.TBLBUN_BUN1;
        break;
      case 13:
        colName = HelpDeskDialog.TBLBUN_BUN2;
        break;
      case 14:
        colName = HelpDeskDialog.TBLBUN_BUN3;
        break;
      case 15:
        colName = HelpDeskDialog.TBLBUN_BUN4;
        break;
      case 16:
        colName = HelpDeskDialog.TBLBUN_ZEIT;
        break;
    }
    // The order value is read once and written to each affected row. For example, a header click
    // on column 9 copies the order priority into every step.
    Object obj = parentDlg.getFieldValue(colName);
    WorkflowStep wfs;
    for (int i = 0; i < getTableModel().getRowCount(); i++) {
      wfs = (WorkflowStep) getTableModel().getValueAt(i, 0);
      if ((steps == null) || steps.contains(wfs)) {
        wfs.setValue(obj, column.getModelIndex());
        // Changing column 4 or 9 also calls resetDeadline on the step before setData.
        if ((column.getModelIndex() == 4)
                || (column.getModelIndex() == 9)) {
          wfs.resetDeadline();
        }
        wfs.setData();
      }
    }
    // Step values changed outside the table model's setters, so the table is repainted to show
    // them.
    table.repaint();
  }

  /**
   * Der Wert, ob eine automatische Verlinkung beim Schreiben statt finden darf.
   *
   * @return ob eine automatische Verlinkung beim Schreiben statt finden darf.
   */
  public boolean getLinking() {
    return automatischeVerlinkung.isSelected();
  }

  /**
   * Die ausgewählte Workflow-Id.
   *
   * @return Die ausgewählte Workflow-Id oder -1 bei undefinierter Selektion.
   */
  public int getWfId() {
    // The placeholder entry also has key -1, so -1 is returned both when no workflow is chosen and
    // when the selection is not a DataObject.
    Object value = workflow.getSelectedItem();
    if (value instanceof DataObject) {
      return ((DataObject) value).key;
    } else {
      return -1;
    }
  }
}
