/*
 * Runs a modal Swing dialog for editing workflow templates, with workflow names in a list on the
 * left and the selected workflow's steps in a table on the right. Selecting a name calls
 * loadWorkFlow for its key and fills the table. Names are edited inline in the list, and steps are
 * edited through EditPane, toolbar buttons and clipboard commands. Pending changes are found by
 * comparing the selected DataObject's display string with its value string, by the
 * majorListChanges flag and by each step's isChanged. save() writes the name row through the
 * "EinWorkflow" statement first, then rewrites the step rows through "WFDetails". Key -111 marks a
 * workflow that is not yet in the database.
 */
package com.inet.helpdesk.dialogs.workflow;

import com.inet.helpdesk.components.ComponentFocusator;
import com.inet.helpdesk.components.ControllerButtonPanel;
import com.inet.helpdesk.components.SharedListModel;
import com.inet.helpdesk.components.editablelist.DefaultListCellEditor;
import com.inet.helpdesk.components.editablelist.JListMutable;
import com.inet.helpdesk.components.editablelist.MutableListRenderer;
import com.inet.helpdesk.components.table.HeaderRenderer;
import com.inet.helpdesk.components.table.JTableImplementierung;
import com.inet.helpdesk.core.components.SizesAndPositionFunctions;
import com.inet.helpdesk.db.Changeable;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.db.FixLengthDocument;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.helpdesk.dialogs.subdlgs.NewEntryInputBox;
import com.inet.helpdesk.loader.MajorTabPanelConstructor;
import com.inet.helpdesk.util.ChangePermission;
import com.inet.helpdesk.util.CommandHandler;
import com.inet.helpdesk.util.EscapeSupport;
import com.inet.helpdesk.util.RegisterKeyFunctions;
import com.inet.helpdesk.util.UtilFunctions;

import inet.HelpDeskClient;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.sql.ResultSet;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.DefaultTableModel;

/**
 * Dialogfenster für die Erfassung der Workflowtemplatedaten
 */
public class Definition extends WFAbstract implements ActionListener, ListSelectionListener, ChangeListener, ChangePermission, EscapeSupport {


  /** Konstanten zum Festlegen des Layouts */
  final static double [] COLUMNWS= {-2, 10,-1};
  /**
   * With TableLayout, -2 means preferred size and -1 means fill. Here the toolbar row and the
   * button row take their preferred height, the list and table row fills the rest, and 10 is the
   * gap.
   */
  final static double [] ROWS= {-2, 10,-1,10,-2};

  /**
   * Serves both as the popup menu label and as the action command. It copies every step of the
   * current workflow into copyBuffer.
   */
  private static final String COMMAND_COPY_ROWS = "WorkFlowCopyRows";
  private static final String COMMAND_PASTE_ROWS = "WorkFlowPasteRows";

  /**
   * Used both as the dialog title and as the dialog's component name.
   */
  public static final String WORKFLOW_DEFINITION = "Definition Workflow";

  /**
   * Holds clones of all steps of one workflow, with their dependencies re-linked to each other. It
   * is null until copied and is reset to null after pasting, and the paste menu item is enabled
   * only while it is non-null.
   */
  private WorkflowStep[] copyBuffer;

  /** Bereich in dem die Menueleiste der Workflowliste angezeigt wird */
  private JToolBar listToolbar;
  /** Das Eingabefeld für die Workflownamen */
  private JListMutable jlist;
  /** Das PopupMenu bei rechtem Mausklick auf die Namen */
  private JPopupMenu listPopup;
  /** das Panel auf dem alles angezeigt wird */
  private JPanel pan;
  /** Objekt Listenmodell */
  private SharedListModel listModel;
  /** Der Dialog */
  private JDialog dialog;

  /**
   * Builds the whole dialog, then shows it. Because the JDialog is modal, setVisible blocks, so
   * the constructor returns only after the dialog has closed.
   */
  public Definition(HelpDeskClient instance, Window frm) {
    this.instance = instance;

    // ganzes Panel erzeugen
    //--------------------------------------------------------------------------
    this.pan = new JPanel(new TableLayout(COLUMNWS, ROWS));
    this.pan.setBorder(UtilFunctions.DIALOG_CENTER_BORDER);


    // Toolbar für Buttons anlegen
    //--------------------------------------------------------------------------
    listToolbar = new JToolBar();
    listToolbar.setRollover(true);
    // The same mask value 71 is set again in setComponentState while the list is not empty.
    MajorTabPanelConstructor.configToolBar(71, listToolbar, this, null);
    this.pan.add(listToolbar, "0,0");


    // Toolbar für Buttons anlegen
    //--------------------------------------------------------------------------
    JToolBar toolbar = new JToolBar();
    toolbar.setRollover(true);
    // Assigned at runtime from translations. actionPerformed compares incoming commands against
    // this field, so it must be set before the button that fires it is created.
    COMMAND_NEUER_SCHRITT = HelpDeskClient.getCombinedTranslation("Neuer", HelpDeskClient.getTranslation("Schritt"));
    toolbar.add(this.stepNeu = HelpDeskClient.getToolBarImageButton("new_16.gif", COMMAND_NEUER_SCHRITT,
        1, this));
    toolbar.add(this.stepEdit = HelpDeskClient.getToolBarImageButton("ticket_edit_16.gif",
        "Bearbeiten", 3, this));
    COMMAND_SCHRITT_LOESCHEN = HelpDeskClient.getCombinedTranslation("msgLoeschenTit", HelpDeskClient.getTranslation("Schritt"));
    toolbar.add(this.stepLoeschen = HelpDeskClient.getToolBarImageButton("delete_16.gif", COMMAND_SCHRITT_LOESCHEN,
        1, this));

    toolbar.addSeparator();

    toolbar.add(this.stepCut = HelpDeskClient.getToolBarImageButton("cut.gif", "Cut", 3, this));
    toolbar.add(this.stepCopy = HelpDeskClient.getToolBarImageButton("copy_clipboard_16.gif", "Copy",
      3, this));
    toolbar.add(this.stepPaste = HelpDeskClient.getToolBarImageButton("paste_content_16.gif", "Paste",
      3, this));

    toolbar.addSeparator();

    toolbar.add(this.moveUp = HelpDeskClient.getToolBarImageButton("oben.gif", "rauf",
      3, this));
    toolbar.add(this.moveDown = HelpDeskClient.getToolBarImageButton("unten.gif", "runter",
      3, this));

    // One listener is shared by the list, the table and the table's scroll pane. Their
    // right-clicks end up in handlePopupEvent, which picks the popup by source.
    this.poplist = new PopupListener();

    this.pan.add(toolbar, "2,0");


    // Liste erzeugen
    //--------------------------------------------------------------------------
    listModel= getListModel( instance );
    this.jlist= new JListMutable(listModel);
    listModel.setList( jlist, true );
    jlist.setCellRenderer(new MutableListRenderer());
    // The inline name editor uses FixLengthDocument(50), the same length that neu() passes to
    // NewEntryInputBox.
    jlist.setListCellEditor(new DefaultListCellEditor(new JTextField(new FixLengthDocument(50), null, 0)));
    jlist.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    jlist.setLayoutOrientation(JList.VERTICAL);
    jlist.setVisibleRowCount(-1);
    // A selection change loads the workflow, the change listener handles Escape during inline
    // editing, and the permission listener routes switch and delete requests to isAllowed and
    // notice.
    jlist.addListSelectionListener(this);
    jlist.addMouseListener(poplist);
    jlist.addChangeListener(this);
    jlist.addPermissionListener(this);

    JScrollPane scrollPane= new JScrollPane(jlist);
    scrollPane.setPreferredSize(new Dimension(250, 80));
    this.pan.add( scrollPane, "0,2" );


    // Tabelle erzeugen
    //--------------------------------------------------------------------------
    DefaultTableColumnModel dtcm= getListColumnModel(pan);

    // Column 0 of each row holds the WorkflowStep object itself. Every method here casts
    // getValueAt(i, 0) to WorkflowStep.
    setTableModel(new DefaultTableModel(0, 5));

    this.table= new JTableImplementierung(getTableModel(), dtcm, 0);
    this.table.setName("workflowTabelle");
    this.table.getTableHeader().setDefaultRenderer(new HeaderRenderer(this.table.getTableHeader().getDefaultRenderer()));
    this.table.showColumnToolTips();
    this.table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // Table selections also reach valueChanged. Since their source is not jlist, they only refresh
    // the button states there.
    this.table.getSelectionModel().addListSelectionListener(this);
    // The table fires TABLE_ROW_* commands, which actionPerformed handles alongside the toolbar
    // commands.
    this.table.addActionListener(this);
    JScrollPane sp= new JScrollPane(table);
    sp.addMouseListener(poplist);
    table.addMouseListener(poplist);
    this.pan.add( sp, "2,2" );


    // Unteres Buttonleiste
    //--------------------------------------------------------------------------
    this.pan.add( new ControllerButtonPanel(100, this), "0,4,2,4");


    // Selecting index 0 triggers valueChanged, which loads the first workflow and sets the button
    // states. With an empty list, the states are set directly.
    if( listModel.size() > 0 )
      jlist.setSelectedIndex(0);
    else
      setComponentState();

    // JDialog needs a Frame or Dialog owner, so any other Window type gives a dialog without an
    // owner.
    if(frm instanceof Frame) {
      this.dialog= new JDialog((Frame)frm, WORKFLOW_DEFINITION, true);
    } else if(frm instanceof Dialog) {
      this.dialog= new JDialog((Dialog)frm, WORKFLOW_DEFINITION, true);
    } else {
      this.dialog= new JDialog((Frame)null, WORKFLOW_DEFINITION, true);
    }
    dialog.setName("Definition Workflow");
    dialog.getContentPane().setLayout(new BorderLayout());
    dialog.getContentPane().add("Center", pan);
    // Stores the dialog so that help, the confirmations and NewEntryInputBox can get their parent
    // from getWorkflowWindow(). neu() casts that parent to JDialog.
    setWorkflowWindow(dialog);

    RegisterKeyFunctions.registerEscape(this);
    dialog.getRootPane().getActionMap().put("new", new AbstractAction() {
      private static final long serialVersionUID = 1L;
      @Override
      public void actionPerformed(ActionEvent e) {
        neu();
      }
    });
    // Uses the platform's menu shortcut mask, so this is Ctrl+N or Cmd+N.
    dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
      KeyStroke.getKeyStroke(KeyEvent.VK_N, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "new");

    dialog.getRootPane().getActionMap().put("save", new AbstractAction() {
      private static final long serialVersionUID = 1L;
      @Override
      public void actionPerformed(ActionEvent e) {
        // The shortcut saves only when there are changes, unlike the "Speichern" command.
        if(changes())
          save();
      }
    });

    dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
      KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "save");

    dialog.getRootPane().getActionMap().put("hilfe", new AbstractAction() {
      private static final long serialVersionUID = 1L;
      @Override
      public void actionPerformed(ActionEvent e) {
        help();
      }
    });
    dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
      KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), "hilfe");


    SizesAndPositionFunctions.calcDialogSize(dialog);
    SizesAndPositionFunctions.setRelativeLocation(frm, dialog);

    // Gives the workflow list the initial focus.
    ComponentFocusator.assureFocusation(dialog, jlist);

    dialog.setVisible(true);
  } // Constructor


  /** Für EscapeSupport, dient als Kommandoziel. */
  public JComponent getRegistrationComponent() {
    return dialog.getRootPane();
  }


  /** Für EscapeSupport. Dient als Kommandoausführung. */
  public void escape() {
    // Closes directly, without the changes()/save() step that BUTTON_OK runs first.
    closeWindow();  // Dann schließen
  }


  /**
   * Prüft, ob an Workflowtabelle etwas verändert wurde
   *
   * @return boolean Veränderungstatus
   */
  private boolean stepChanges() {

    // Deleting, cutting and pasting steps set this flag, and a successful save() clears it.
    if(majorListChanges)
      return majorListChanges;

    // An empty table with the flag unset yields false.
    for(int i= 0; i < getTableModel().getRowCount(); i++) {
      WorkflowStep step= (WorkflowStep) getTableModel().getValueAt(i, 0);

      if(step.isChanged())
        return true;
    }

    return false;
  }


  /**
   * Prüft, ob Daten geändert wurden
   *
   * @return boolean Veränderungen ?
   */
  private boolean changes() {

    // With an empty list there is nothing to save. Otherwise this relies on a selected entry,
    // which constructor, neu() and loeschen() try to keep by selecting an index.
    if(listModel.size() > 0) {
      DataObject dao = (DataObject) jlist.getSelectedValue();

      //Namen nicht verändert?
      if(!dao.getDisplayString().equals(dao.getValueString()))
        return true;

      // Steps nicht verändert?
      return stepChanges();
    } else
      return false;
  }


  /** Synchronisiert Daten mit der Datenbank */
  private void save() {

    // Saves the name row before the steps, because a new workflow only gets its database key in
    // the first part and the steps are written with that key.
    DataObject dao= (DataObject) jlist.getSelectedValue();

    CommandHandler.PreparedStatementWrapper pst= null;
    ResultSet rs= null;
    try {

      // Namen nur speichern, wenn verändert
      if(dao.key == -111 || !dao.getDisplayString().equals(dao.getValueString())) {
        pst= instance.getCommandHandler().getPreparedStatement("HDS", "EinWorkflow", 1, true);

        pst.setInt(1, dao.key);
        rs= pst.executeQuery();

        if(dao.key == -111)
          rs.moveToInsertRow();
        else
          rs.next();

        rs.updateString("WorkFlowBez", dao.getDisplayString());

        // After the insert, the cursor moves to the last row to read the generated WfmID. Without
        // this, the steps would be written with key -111.
        if(dao.key == -111) {
          rs.insertRow();
          rs.last();
          dao.key= rs.getInt("WfmID");
        } else
          rs.updateRow();

        // Aligns the stored value with the displayed name, so changes() no longer reports a name
        // change.
        dao.setValueString(dao.getDisplayString());

        // Closed here because pst and rs are reused for the step statement. The finally block
        // closes them again and swallows any error from doing so.
        try {
          rs.close();
        } catch(Throwable t) {
        }
        ;
        try {
          pst.close();
        } catch(Throwable t) {
        }
        ;
      }

      // Steps nur speichern, wenn verändert
      if(stepChanges()) {
        // Reuses existing step rows in order, inserts rows once the result set runs out, and
        // deletes leftovers. For example, 3 stored rows and 5 table rows give 3 updates and then 2
        // inserts. 5 stored rows and 3 table rows give 3 updates and then 2 deletes. An empty
        // table deletes every stored row.
        pst= instance.getCommandHandler().getPreparedStatement("HDS", "WFDetails", 1, true);
        pst.setInt(1, dao.key);

        rs= pst.executeQuery();
        boolean next= true;

        for(int i= 0; i < getTableModel().getRowCount(); i++) {
          // Once next is false, rs.next() is not called again, so every following row is inserted.
          if(next)
            next= rs.next();

          if(!next)
            rs.moveToInsertRow();

          ((WorkflowStep) getTableModel().getValueAt(i, 0)).writeData(rs, dao.key);
          if(next)
            rs.updateRow();
          else
            rs.insertRow();
        }

        // If next is still true, the table ran out first, and every remaining stored row is
        // deleted.
        if(next) {
          while(rs.next())
            rs.deleteRow();
        }
      }

      // Reached only when no exception occurred. On failure the flag stays set, so changes() keeps
      // reporting pending work.
      majorListChanges= false;

    } catch(Exception er) {
      HelpDeskClient.stacktraceOut(er, "Definition(Workflow)", instance);
      return;
    } finally {
      // rs or pst can be null if the failure happened before they were assigned. The Throwable
      // catch swallows that case as well.
      try {
        rs.close();
      } catch(Throwable t) {
      }
      try {
        pst.close();
      } catch(Throwable t) {
      }
    }
  }


  /** Zeigt die Hilfe an */
  public void help() {
    instance.showHelp("workflowtemplate", getWorkflowWindow());
  }


  /** Aktionsmethode für Knöpfe und Menüpunkte */
  @Override
  public void actionPerformed(ActionEvent evt) {

    // Commands come from the toolbar buttons, the popup menu items, the ControllerButtonPanel and
    // the table's TABLE_ROW_* actions.
    String command= evt.getActionCommand();

    // Eingabe bestätigt?
    if("BUTTON_OK".equals(command)) {
      // Änderung?
      if(changes())
        save();

      closeWindow();
    }

    // Eingabe wurde abgebrochen
    else if("BUTTON_CANCEL".equals(command)) {
      closeWindow();
    }

    else if("Speichern".equals(command)) {
      // Calls save() without the changes() check. save() itself still skips the name part unless
      // the entry is new or renamed, and skips the steps unless stepChanges() is true.
      save();
    }

    // Neu als Popup/MenuItem?
    else if("Neu".equals(command)) {
      neu();
    }

    // Löschen als Popup/MenuItem?
    else if("L\u00f6schen".equals(command)) {
      deleteWithQuestion();
    }

    // Help
    else if("Hilfe".equals(command) || "BUTTON_HELP".equals(command)) {
      help();
    }

    // Umbenennen
    else if("Umbenennen".equals(command)) {
      editText();
    }

    // Neuer Schritt Button geklickt
    else if(COMMAND_NEUER_SCHRITT.equals(command)) {

      // Schritt in Daten aufnehmen
      EditPane ep= new EditPane(this, WorkflowStep.createNewStep(instance, this, 5));

      if(ep.plausibel(false) == 0)
        ep.getStep().addDataToModel(getTableModel(), -1);
    }

    // Bearbeiten Button geklickt oder Tastaturkommando
    else if("Bearbeiten".equals(command) || "TABLE_ROW_ACTION".equals(command)) {
      int index= table.getSelectionModel().getMinSelectionIndex();
      if(index > -1) {
        // Edits the existing step object in place. A non-zero plausibel result is only logged.
        EditPane ep= new EditPane(this, (WorkflowStep) getTableModel().getValueAt(index, 0));

        if(ep.plausibel(false) != 0) {
          HelpDeskClient.debugOut(this, "Nicht plausibler Workflow Schritt", true);
        }
      } // if
    }

    // Löschen Button gedrückt oder Tastaturkommando
    else if(COMMAND_SCHRITT_LOESCHEN.equals(command) || "TABLE_ROW_DELETE".equals(command)) {
      int index= table.getSelectionModel().getMinSelectionIndex();
      if(index > -1) {
        majorListChanges= true;
        ((WorkflowStep) getTableModel().getValueAt(index, 0)).myNumber= -1;
        getTableModel().removeRow(index);
        recalculateList();
      } // if
    }

    // Ausschneiden oder Kopieren
    else if("Cut".equals(command) || "TABLE_ROW_CUT".equals(command) || "Copy".equals(command)
        || "TABLE_ROW_COPY".equals(command))

    {
      int index= table.getSelectionModel().getMinSelectionIndex();
      if(index > -1) {
        // Stores a reference, not a clone. Copy only clears the selection, while cut also marks
        // the step and removes its row.
        clipBuffer= (WorkflowStep) getTableModel().getValueAt(index, 0);

        if("Cut".equals(command) || "TABLE_ROW_CUT".equals(command)) {
          majorListChanges= true;
          clipBuffer.cutted= true;
          getTableModel().removeRow(index);
          recalculateList();
        } else
          table.getSelectionModel().clearSelection();

        setComponentState();
      } // if
    }

    // Einfügen
    else if("Paste".equals(command) || "TABLE_ROW_PASTE".equals(command)) {

      if(clipBuffer != null) {
        // Is -1 when no table row is selected.
        int index= table.getSelectionModel().getMinSelectionIndex();

        WorkflowStep insertObi;
        // A cut step is inserted as the same object once, and the flag is cleared. For example,
        // cut then paste twice moves the original first and inserts a clone second.
        if(clipBuffer.cutted) {
          clipBuffer.cutted= false;
          insertObi= clipBuffer;
        } else
          insertObi= clipBuffer.clone();

        insertObi.addDataToModel(getTableModel(), index);
        recalculateList();
        majorListChanges= true;
      } // if
    }

    // Schritt weiter hoch
    else if("rauf".equals(command)) {
      int index= table.getSelectionModel().getMinSelectionIndex();
      // Index 0 cannot move up. The "runter" branch likewise excludes the last row.
      if(index > 0) {
        moveRow(index, index - 1);
      } // if
    }

    // Workflow Schritt herunterbewegen
    else if("runter".equals(command)) {
      int index= table.getSelectionModel().getMinSelectionIndex();
      if(index > -1 && index < getTableModel().getRowCount() - 1)
        moveRow(index, index + 1);
    }

    else if(COMMAND_COPY_ROWS.equals(command)) {
      DefaultTableModel tblModel= getTableModel();
      // Works in two passes. The first clones every step, and the second points each clone's
      // dependencies at the clones instead of the originals. It uses myNumber - 1 as the array
      // index, so it relies on myNumber being the step's 1-based table position. For example, a
      // step depending on step number 1 gets copyBuffer[0].
      copyBuffer= new WorkflowStep[tblModel.getRowCount()];
      WorkflowStep step;
      for(int i= 0; i < tblModel.getRowCount(); i++) {
        step= (WorkflowStep) tblModel.getValueAt(i, 0);
        copyBuffer[i]= step.clone();
      }
      for(int i= 0; i < tblModel.getRowCount(); i++) {
        step= (WorkflowStep) tblModel.getValueAt(i, 0);
        if(step.dependencyA != null)
          copyBuffer[i].dependencyA= copyBuffer[step.dependencyA.myNumber - 1];
        if(step.dependencyB != null)
          copyBuffer[i].dependencyB= copyBuffer[step.dependencyB.myNumber - 1];
      }
    }

    else if(COMMAND_PASTE_ROWS.equals(command)) {
      DefaultTableModel tblModel= getTableModel();
      // The existing row count, for example 4, is passed to addOffset before each cloned step is
      // appended.
      int initialSize= getTableModel().getRowCount();
      for(int i= 0; i < copyBuffer.length; i++) {
        copyBuffer[i].addOffset(initialSize);
        copyBuffer[i].addDataToModel(tblModel, -1);
      }

      // Clearing the buffer means one copy can be pasted only once. The list popup then disables
      // paste until the next copy.
      copyBuffer= null;
      majorListChanges= true;
    }

    else
      HelpDeskClient.debugOut(this, "Unkown Command: " + command, false);
  }


  @Override
  public void stateChanged(ChangeEvent ce) {
    // Escape during inline editing of a not-yet-saved entry removes that entry again. loeschen
    // skips the database for key -111.
    if(jlist.wasEscapeEvent()) {
      DataObject dao= (DataObject) jlist.getSelectedValue();

      // wenn es sich um einen neuen Eintrag handelt wieder entfernen
      if(dao.key == -111)
        loeschen();
    }
  }


  /**
   * Der Workflow kann gewechselt werden, daher müssen wir nach Wechsel des Eintrages das
   * neue Workflow laden
   *
   * @param evt
   *          Auslöser
   */
  @Override
  public void valueChanged(ListSelectionEvent evt) {

    try {
      if(evt.getSource() == jlist) {

        ListSelectionModel lsm= jlist.getSelectionModel();

        if(!lsm.isSelectionEmpty()) {
          DataObject dao= (DataObject) jlist.getSelectedValue();

          // Runs on every selection change in the list, including the selection that neu() makes
          // for a new -111 entry.
          loadWorkFlow(dao.key, 5);
        } // if not selection empty
      } // if Jlist
      setComponentState();
    } catch(Exception e) {
      HelpDeskClient.stacktraceOut(e, "Definition(Workflow)", instance);
    }
  }


  /** Startet Editieren */
  public void editText() {

    // Starts inline editing. The typed name lives in the display string until save() copies it to
    // the value string.
    int index= jlist.getSelectedIndex();

    if(index > -1)
      jlist.editCellAt(index, null);
  }


  /**
   * Erzeugt ein neuen Eintrag in der Liste
   */
  private void neu() {

    // Änderung?
    if(changes())
      save();

    DbFieldValues[] values= new DbFieldValues[1];

    // Define Fields
    values[0]= instance.getMainTabPanel().getDataField(HelpDeskDialog.DUMMY_NAME, 1, 0, null);
    values[0].setLabelText("Workflow");

    NewEntryInputBox nib= new NewEntryInputBox((JDialog) getWorkflowWindow(), values, 50);

    if(nib.isOk()) {
      // Key -111 marks the entry as unsaved. It gets a real key when save() inserts it.
      DataObject dao= new DataObject(-111, values[0].getStringValue(), 0, null);

      listModel.addElement(dao);
      listModel.setSelectedItem(dao);

      // Selects the appended entry at the end of the list and scrolls it into view, then opens
      // inline editing so the name can be adjusted at once.
      int index= listModel.getSize() - 1;
      jlist.setSelectedIndex(index);
      jlist.ensureIndexIsVisible(index);

      editText();
    }
  } // neu


  /**
   * Löscht einen Workflow mit Sicherheitsabfrage
   */
  private void deleteWithQuestion() {

    DataObject dao= (DataObject) jlist.getSelectedValue();

    // Short-circuits, so an unsaved entry is removed without a confirmation dialog.
    if(dao.key == -111
      || (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(getWorkflowWindow(),
        HelpDeskClient.getCombinedTranslation("msgLoeschenDen", "Workflow", dao.getDisplayString()),
        HelpDeskClient.getCombinedTranslation("msgLoeschenTit", "Workflow"), JOptionPane.YES_NO_OPTION)))

      loeschen();
  }


  /**
   * Datensatz aus Listeneintrag löschen
   */
  private void loeschen() {
    // Reads the entry before removing it, because its key is needed for the database delete
    // afterwards.
    DataObject dao= (DataObject) jlist.getSelectedValue();

    // aus Liste löschen
    int index= jlist.getSelectedIndex();
    listModel.remove(index);
    // Selects the previous entry, or the new first entry when index 0 was removed. For example,
    // removing index 3 selects 2. The new selection then loads that workflow through valueChanged.
    if(index > 0)
      index--;

    // Inhalte und Liste synchronisieren
    if(listModel.size() > 0)
      jlist.setSelectedIndex(index);
    else {
      // remove all rows
      while(getTableModel().getRowCount() > 0)
        getTableModel().removeRow(0);

      setComponentState();
    }

    // Entries with key -111 exist only in the list, so no database row is deleted for them.
    if(dao.key != -111) {
      // Datenlöschen
      CommandHandler.PreparedStatementWrapper pst= null;
      ResultSet rs= null;
      try {

        pst= instance.getCommandHandler().getPreparedStatement("HDS", "EinWorkflow", 1, true);
        pst.setInt(1, dao.key);

        rs= pst.executeQuery();
        rs.next();
        rs.deleteRow();

      } catch(Exception er) {
        HelpDeskClient.stacktraceOut(er, "Definition(Workflow)", instance);
        return;
      } finally {
        try {
          rs.close();
        } catch(Throwable t) {
        }
        try {
          pst.close();
        } catch(Throwable t) {
        }
      }
    }
  }


  /**
   * Für ChangePermission. Prüft ob Wechsel erlaubt ist, ansonsten wird nachgefragt ob gespeichert werden soll
   *
   * @param changeTyp
   *          Art des Wechsels
   * @return boolean
   */
  public boolean isAllowed(int changeTyp) {

    // Only MOVE is checked here, so every other change type is allowed.
    if(changeTyp == MOVE) {
      if(changes()) {
        int opt= JOptionPane.showConfirmDialog(getWorkflowWindow(), HelpDeskClient.getTranslation("msgSave"),
            HelpDeskClient.getTranslation("Speichern"), JOptionPane.YES_NO_OPTION);

        // OK_OPTION has the same value as YES_OPTION, so choosing Yes saves.
        if(opt == JOptionPane.OK_OPTION)
          save();
        else if(opt == JOptionPane.NO_OPTION) {
          // Choosing No reverts only an edited name to its stored value. Closing the confirmation
          // returns false and blocks the switch.
          DataObject dao= (DataObject) jlist.getSelectedValue();
          if(!dao.getDisplayString().equals(dao.getValueString()))
            dao.setDisplayString(dao.getValueString());
        } else
          return false;
      }
    }
    return true;
  }


  /** Für ChangePermission. Startet bei einer Löschanforderung das Löschen mit Sicherheitsabfrage */
  public void notice(int changeTyp, Object source) {
    // Delete requests coming from the list go through the same confirmation as the popup's delete
    // command.
    if(changeTyp == ASK_FOR_DELETE)
      deleteWithQuestion();
  }


  /** Für Changeable. Findet keine Verwendung */
  public void fieldValueChanged(Changeable field) {
  }


  /** Setzt den Zustand der Buttons */
  @Override
  protected void setComponentState() {
    int rows= getTableModel().getRowCount();
    boolean nothing= listModel.size() == 0;

    setComponentState(rows, nothing);

    // Passes mask 65 to the list toolbar when there are no workflows, and 71 otherwise, the same
    // value used when the toolbar is created.
    int btns= nothing ? 65 : 71;
    MajorTabPanelConstructor.setButtonState(0, btns, listToolbar);
  }


  /**
   * Builds the menu once and refreshes the enabled states on each call. The indexes follow the add
   * order: 0 rename, 1 new (always enabled), 2 delete, 3 separator, 4 copy steps, 5 paste steps.
   */
  protected JPopupMenu getListPopup() {
    if(listPopup == null) {
      listPopup= new JPopupMenu();
      listPopup.add(HelpDeskClient.getMenuItem("ticket_edit_16.gif", "Umbenennen", this));
      listPopup.add(HelpDeskClient.getMenuItem("new_16.gif", "Neu", this));
      listPopup.add(HelpDeskClient.getMenuItem("delete_16.gif", "L\u00f6schen", this));
      listPopup.addSeparator();
      listPopup.add(HelpDeskClient.getMenuItem("copy_clipboard_16.gif", COMMAND_COPY_ROWS, this));
      listPopup.add(HelpDeskClient.getMenuItem("paste_content_16.gif", COMMAND_PASTE_ROWS, this));
    }
    listPopup.getComponent(0).setEnabled(listModel.size() > 0);
    listPopup.getComponent(2).setEnabled(listModel.size() > 0);

    // Copying needs a workflow that has steps, and pasting needs a filled copyBuffer.
    listPopup.getComponent(4).setEnabled(listModel.size() > 0 && table.getRowCount() > 0);
    listPopup.getComponent(5).setEnabled(listModel.size() > 0 && copyBuffer != null);

    return listPopup;
  }


  /**
   * Verarbeitet die Klicks auf die rechte Maustaste in der Liste und in der Tabelle
   */
  @Override
  protected void handlePopupEvent(MouseEvent e) {

    // Moves focus to the list first. The table and its scroll pane get the table popup instead.
    if(e.getSource() == jlist) {
      jlist.requestFocusInWindow();
      JPopupMenu popi= getListPopup();
      popi.show(e.getComponent(), e.getX(), e.getY());
    } else {
      JPopupMenu popi= getTablePopup();
      popi.show(e.getComponent(), e.getX(), e.getY());
    }
  }

} // class Definition
