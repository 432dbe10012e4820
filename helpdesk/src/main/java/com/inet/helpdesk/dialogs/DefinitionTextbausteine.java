/*
 * Swing dialog for maintaining text templates and the groups that hold them: a tree on the left,
 * and on the right a panel with flag checkboxes, a shortcut field, an owner checkbox and a text
 * editor. initDialog builds the widgets and loads the tree on a worker thread. Selecting a
 * template loads its record through the DataEditHandler, with startLoading on the worker and
 * finishLoading afterwards, and then enables the fields; selecting a group closes them. Changes
 * are written by saveIntern, through the data handler for templates and through an updatable
 * result set for groups. currentNode, the current DataObject and the dragging flag are shared by
 * selection, saving, deleting and drag and drop.
 */
package com.inet.helpdesk.dialogs;

import com.inet.editor.BaseEditor;
import com.inet.guilib.AsyncWorker;
import com.inet.guilib.LockPane;
import com.inet.guilib.WorkerPool;
import com.inet.helpdesk.components.placeholder.PlaceholderEditor;
import com.inet.helpdesk.components.tree.BlockableTreeSelectionModel;
import com.inet.helpdesk.components.tree.EditableTree;
import com.inet.helpdesk.components.tree.NodeSelection;
import com.inet.helpdesk.components.tree.SorterTreeNode;
import com.inet.helpdesk.core.control.AutoTextEditAttachmentsPacketHandler;
import com.inet.helpdesk.core.provider.ResourceCache;
import com.inet.helpdesk.db.Changeable;
import com.inet.helpdesk.db.DataEditHandler;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.db.DbFieldValuesFactory;
import com.inet.helpdesk.dialogs.orderdata.threadactions.CancelHandler;
import com.inet.helpdesk.dialogs.orderdata.threadactions.CancelListener;
import com.inet.helpdesk.dialogs.subdlgs.NewEntryInputBox;
import com.inet.helpdesk.plugin.InjectableInstance;
import com.inet.helpdesk.plugin.extensionpoint.AutoTextEmbeddedImagesExtension;
import com.inet.helpdesk.util.ChangePermission;
import com.inet.helpdesk.util.CommandHandler;
import com.inet.helpdesk.util.UtilFunctions;
import com.inet.helpdesk.util.UtilSpellAndEditor;

import inet.HelpDeskClient;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.text.Utilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Diese Klasse kapselt die Eingabemaske um neue Textbausteine anzulegen,
 * Eigenschaften zu ändern oder bestimmte Textbausteine auszuwählen.
 */
public class DefinitionTextbausteine extends HelpDeskDialog
  implements TreeSelectionListener, ChangePermission, CancelListener
{
    /** Flag-Bit: Textbaustein im Dispatcher-Dialog verfügbar */
    public static final int TEXTBAUSTEIN_BIT_DISPATCHER_DLG     = 1;

    /** Flag-Bit: Textbaustein in der Auftragsbearbeitung verfügbar */
    public static final int TEXTBAUSTEIN_BIT_AUFTRAGSBEARBEITUNG_DLG    = 2;

    /** Flag-Bit: Textbaustein beim E-Mail-Dialog verfügbar */
    public static final int TEXTBAUSTEIN_BIT_EMAIL_DLG         = 4;

    /** Flag-Bit: Textbaustein bei der Benutzeranfrage verfügbar */
    public static final int TEXTBAUSTEIN_BIT_USERANFRAGE_DLG   = 8;

    /** Flag-Bit: Textbaustein als Signatur */
    public static final int TEXTBAUSTEIN_BIT_EMAILBODY         = 16;

    /** special key for loading Textbausteine */
    private static final int INIT_CANCELED = 0;
    /**
     * Cancel key for a template record load started in valueChanged; INIT_CANCELED is the key for
     * the initial tree build. cancelCalled tells the two apart.
     */
    private static final int LOADING_CANCELED = 1;

    /**
     * Action command indicating a new submenu should be created for a new
     * top level folder.<br>
     * Value: 'SubmenEdit'
     */
    static final String COMMAND_SUBMENUS = "SubmenEdit";

    public static final String ORDER_REF = "ORDERREFERENZ.";

    public static final String REF_INQUIRY = "reastep";

    /**
     * Static and not final: initDialog overwrites columns[1] with the width of the shortcut label,
     * so every instance shares the last value set. The eight columns hold the left labels and
     * checkboxes in 0 to 4 and the right-hand block in 5 to 7.
     */
    static private double[] columns = {20, 0, 10, TableLayout.PREFERRED, TableLayout.FILL, 20, TableLayout.PREFERRED, TableLayout.FILL};
    /**
     * Thirteen rows: checkboxes in rows 2, 4, 6 and 8, the shortcut field in row 10, and the
     * editor in row 12, which takes the remaining height.
     */
    static final double[] ROWS = {TableLayout.PREFERRED, 10, TableLayout.PREFERRED, 10, TableLayout.PREFERRED, 10, TableLayout.PREFERRED, 10, TableLayout.PREFERRED, 20, TableLayout.PREFERRED, 20, TableLayout.FILL};

    /** Recht, öffentliche Textbausteine zu bearbeiten */
    private boolean rechtPublic;

    /**
     * Set on the first dialogActionImpl(0), so the divider is positioned and the fields are locked
     * only once.
     */
    private boolean resized = false;
    /**
     * Set by any save or delete; handleDialogClose then clears the client's cached templates so
     * other dialogs reload them.
     */
    private boolean savedChanges = false;
    private ImageIcon gruppe, textBaustein;
    /** der Baum für alle Textbausteine bzw. Segmente */
    private EditableTree ediTree;
    /**PopupMenu als Context-Menu für Textbausteine */
    private JPopupMenu treePopup;
    /**
     * Node last reported by valueChanged. It is null after a template is deleted, and most methods
     * here dereference it without a null check.
     */
    private DefaultMutableTreeNode currentNode;
    /**
     * Invisible root. Its direct children are the groups followed by templates that belong to no
     * group.
     */
    private SorterTreeNode rootNode;
    private JSplitPane horizontalSplit;
    /** Panel für alle wichtigen Eigenschaften - wird gleich neben Tree platziert */
    private JPanel rightPanel;
    /** Eingabefenster für TextBausteine */
    private PlaceholderEditor textEditor;

    /**
     * Enabled and disabled together with the fields by disableComponents.
     */
    private JLabel lab1, lab2, lab3;
    /**
     * Five of these checkboxes are bound to the same flags column, each to one bit. f3_field is
     * the shortcut text field, and public_private is bound to the user column.
     */
    private DbFieldValues anfrage, dispatch, bearbeiten, mail, f3_field, signatur, public_private;

    private JScrollPane treeScroll;
    /**
     * Placeholder text for a template created through the input box; saveIntern writes it as
     * LangText when the new record is first stored.
     */
    private String insertBuffer;

    /**
     * dragging is true from createTransferable until exportDone, and while it is set valueChanged
     * does not load records and isAllowed does not ask about saving. dropOut records that the
     * dragged template sat inside a group, which lets it be dropped back onto the top level.
     */
    private boolean dragging = false, dropOut;

    /**
     * Extension handlers that process editor content before a template is saved and after one is
     * deleted.
     */
    private List<AutoTextEditAttachmentsPacketHandler> autoTextEditAttachmentsPacketHandlers;

    /**
     * Create new dialog for editing text patterns.
     *
     * @param parent main frame
     * @param dlgName dialog name
     */
	public DefinitionTextbausteine(HelpDeskClient parent, String dlgName) {
		// The same button mask is stored as the default and as the current action set;
		// disableComponents later switches between it and a reduced mask.
		setDefaultButtons(71);
		setPossibleActions(getDefaultButtons());
		init(parent, dlgName, true);
		setBorder(UtilFunctions.DIALOG_SIDE_BORDER);
	}

    /**
     * Reached from the toolbar button and the popup item; both create a new group directly under
     * the root.
     */
    public void actionPerformed(ActionEvent evt) {
        String acCommand = evt.getActionCommand();
        if(COMMAND_SUBMENUS.equals(acCommand)) {
            neu(false, rootNode);
        }
    }

    public void initDialog() {
    	textEditor = new PlaceholderEditor(getStartClass(), this);
    	// Handlers are looked up once; pasting images into the editor is allowed only when at
    	// least one handler exists to process them on save.
    	autoTextEditAttachmentsPacketHandlers = getStartClass().createLazyComponentFactory(new InjectableInstance[0]).createInstances(AutoTextEmbeddedImagesExtension.class, AutoTextEditAttachmentsPacketHandler.class);
    	textEditor.allowImagePaste(!autoTextEditAttachmentsPacketHandlers.isEmpty());

    	// Double key: startLoading locates a template record by user id plus short name rather
    	// than by the tree key.
    	setInternDataHandler(new DataEditHandler(getStartClass(), TBLTEXT_MAIN_KEY, this, this));
    	getInternDataHandler().useDoubleKey();
    	getInternDataHandler().setCascadingExecution(false);
    	// Privilege 128 decides whether the owner checkbox, the group actions and records whose
    	// user column holds -1 can be edited.
    	rechtPublic = getStartClass().hasPrivilege(128);

    	// Symbole für Baum definieren !
      gruppe = ResourceCache.getResourceImage("folder_closed_16.gif");
      // Folder icon for groups and text icon for templates, passed into every DataObject the tree
      // shows.
      textBaustein = ResourceCache.getResourceImage("font_align_left.gif");

// Spaltenbreite nach der Breite des Labels für das Kürzelfeld einstellen
      columns[1] = getFontMetrics(getFont()).stringWidth(HelpDeskClient.getTranslation(TBLTEXT_F3_TEXT[1]) + ":");

// create the own Panel
      if(rechtPublic)
        getController().getToolBar().addComponent(HelpDeskClient.getToolBarImageButton("folder_closed_16.gif", COMMAND_SUBMENUS, 3, this), 1);

      // columns[1], set just above, equals the width of the shortcut label text plus its colon, so
      // the label in columns 0 and 1 fits exactly.
      rightPanel = new JPanel(new TableLayout(columns, ROWS));

      rightPanel.add(lab1 = new JLabel(HelpDeskClient.getTranslation("Textb1") + ":"), "0,0,3,0");

      // Each flag checkbox writes one bit of the flags value: 8 here, then 1, 2, 4 and 16 for the
      // following boxes, matching the TEXTBAUSTEIN_BIT constants.
      anfrage = DbFieldValuesFactory.createDbFieldValues(0, TBLTEXT_FLAGS, getStartClass(), getInternDataHandler(),
        16, null);
      anfrage.setCheckBoxValues(8, 0, HelpDeskClient.getTranslation("Textb3"));
      // Without the privilege this box is put into state 2.
      if(!rechtPublic) anfrage.setState(2);
      anfrage.getRightComponent().setName( "chkAnfrage" );
      rightPanel.add(anfrage.getRightComponent(), "1,2,3,2");

      dispatch = DbFieldValuesFactory.createDbFieldValues(0, TBLTEXT_FLAGS, getStartClass(), getInternDataHandler(),
              16, null);
      dispatch.setCheckBoxValues(1, 0, HelpDeskClient.getTranslation("Textb4"));
      dispatch.getRightComponent().setName( "chkDispatch" );
      // The dispatch box stays in its normal state for privileged users and for users of type 8.
      if(!rechtPublic && !getStartClass().isUserOfTyp(8)) dispatch.setState(2);
      rightPanel.add(dispatch.getRightComponent(), "1,4,3,4");

      bearbeiten = DbFieldValuesFactory.createDbFieldValues(0, TBLTEXT_FLAGS, getStartClass(), getInternDataHandler(),
      16, null);
      bearbeiten.setCheckBoxValues(2, 0, HelpDeskClient.getTranslation("Textb5"));
      bearbeiten.getRightComponent().setName( "chkBearbeiten" );
      rightPanel.add(bearbeiten.getRightComponent(), "1,6,3,6");

      mail = DbFieldValuesFactory.createDbFieldValues(0, TBLTEXT_FLAGS, getStartClass(), getInternDataHandler(),
        16, null);
      mail.setCheckBoxValues(4, 0, HelpDeskClient.getTranslation("Textb6"));
      mail.getRightComponent().setName( "chkMail" );
      rightPanel.add(mail.getRightComponent(), "1,8,3,8");

      // Feld für das Tastenkürzel
      f3_field = getStartClass().getMainTabPanel().getDataField(TBLTEXT_F3_TEXT, 1, 0, getInternDataHandler());
      String layout0 = "0,10,1,10";
      String layout1 = "3,10";
      rightPanel.add(f3_field.getLeftComponent(),layout0);
      rightPanel.add(f3_field.getRightComponent(),layout1);

      rightPanel.add(lab2 = new JLabel("Signatur:"), "5,0,6,0");

      signatur = DbFieldValuesFactory.createDbFieldValues(0, TBLTEXT_FLAGS, getStartClass(), getInternDataHandler(),
        16, null);
      signatur.setCheckBoxValues(16, 0, HelpDeskClient.getTranslation("Textb7"));
      rightPanel.add(signatur.getRightComponent(), "6,2");

      rightPanel.add(lab3 = new JLabel(HelpDeskClient.getTranslation("tboeffentlich") + ":"), "5,6,6,6");

      // The user column takes either -1 or the session user's id. finishLoading makes records
      // holding -1 editable only for privileged users.
      public_private = DbFieldValuesFactory.createDbFieldValues(0, TBLTEXT_USER, getStartClass(), getInternDataHandler(),
        16, null);
      public_private.setCheckBoxValues(-1, getStartClass().getSessionOwner().getUsrId(), HelpDeskClient.getTranslation("Textb2"));
      if(!rechtPublic) public_private.setState(2);
      rightPanel.add(public_private.getRightComponent(), "6,8");

      rightPanel.add(textEditor, "0,12,7,12");

      // Group and template nodes are added to this root by buildTreeStruktur and addNewNode.
      rootNode = new SorterTreeNode("root");

      // The selection model gets this dialog as its ChangePermission, whose isAllowed asks about
      // unsaved changes before a move. The key columns and the field length of 50 govern inline
      // renaming, and the length matches the limit of the new-entry input boxes.
      ediTree = new EditableTree(rootNode, this, getPopupListener(), false);
      ediTree.setSelectionModel(new BlockableTreeSelectionModel(this, true));
      ediTree.setColumn(TBLTEXT_MAIN_KEY[0], TBLTEXT_MAIN_KEY[2]);
      ediTree.getSelectionModel().addTreeSelectionListener(this);
      ediTree.setFieldLength(50);
      ediTree.setDragEnabled(true);
      // Only template nodes can be dragged; NodeTransferHandler moves them between groups and the
      // top level.
      ediTree.setTransferHandler(new NodeTransferHandler());
      ediTree.setName("autotextTree");
      setTree(ediTree);

          /* Construct the Split pane */
      treeScroll = new JScrollPane(ediTree);
      // The divider follows the 0.22 resize weight until dialogActionImpl places it at 30 percent
      // on first display.
      treeScroll.setPreferredSize(new Dimension(1500, 200));
      treeScroll.setMinimumSize(TREEPANEMINSIZE);
      horizontalSplit = new JSplitPane();
      horizontalSplit.setResizeWeight(0.22);
      horizontalSplit.add(treeScroll, JSplitPane.LEFT);
      rightPanel.setBorder(UtilFunctions.DIALOG_LEFT_BORDER);
      horizontalSplit.add(rightPanel, JSplitPane.RIGHT);

      add(BorderLayout.CENTER , horizontalSplit);
      // The tree is filled off the event thread, so the model is told about the new structure only
      // in onSuccess. A failure shows the error and closes the dialog, and cancelling closes it as
      // well through INIT_CANCELED.
      WorkerPool workerPool = LockPane.callInPool(this, new AsyncWorker<Object, Object>() {
          @Override
          public Object call() throws Exception {
              buildTreeStruktur();
              return null;
          }

          @Override
          public void onFailure(Throwable ex) {
              HelpDeskClient.stacktraceOut(ex, "DefinitionTextbausteine", getStartClass());
              JOptionPane.showMessageDialog(DefinitionTextbausteine.this, UtilFunctions.getMessageFromError(ex), HelpDeskClient.getTranslation("Fehler"), JOptionPane.ERROR_MESSAGE);
              handleDialogClose(true, true);
          }

          @Override
          public void onSuccess(Object result) {
              ((DefaultTreeModel) getTree().getModel()).nodeStructureChanged(rootNode);
          }
      });
      new CancelHandler(workerPool, this, INIT_CANCELED);

    }

    @Override
    public void cancelCalled(int key) {
        // INIT_CANCELED means the tree never finished loading, so the dialog closes.
        // LOADING_CANCELED discards the handler's pending changes, ignoring failures, and locks
        // the fields.
        if(key == INIT_CANCELED) {
            // cancel called while loading, close the dialog
            handleDialogClose(true, true);
        } else if(key == LOADING_CANCELED) {
            // cancel called manually by user we need to reset values
            try {
                // reset changes
                getInternDataHandler().postChange(false);
            } catch (Exception e1) {
            }
            disableComponents(false, false);
        }
    }

    // liest Gruppen und Textbausteine aus der Datenbank und baut den Baum auf
	private void buildTreeStruktur() {
	  // Nodes are built directly on rootNode without model events; the caller fires
	  // nodeStructureChanged afterwards.
	  ResultSet rs = null;
		CommandHandler.PreparedStatementWrapper pst = null;
    CommandHandler.StatementWrapper st = null;

    Vector<SorterTreeNode> groupNodes = new Vector<SorterTreeNode>();

    SorterTreeNode rootChildNodes = new SorterTreeNode("RootChilds");

    try {
      // The group statement is closed before the template query, so only one of them is open at a
      // time.
      st = getStartClass().getCommandHandler().getStatement( "HDS", false );
// read Textbaustein-Gruppen
      rs = st.executeQueryCommand("TextGruppe");
      // Each group row becomes a node with no object slots, which is how the rest of the class
      // tells groups from templates.
      while(rs.next()) {
        DataObject dao = new DataObject(rs.getInt("GruID"),
          rs.getString("GruppeName"), 0, gruppe);
        SorterTreeNode groupNode = new SorterTreeNode(dao, true);
        groupNodes.addElement(groupNode);
        rootNode.add(groupNode);
      }
      try{rs.close();}catch(Throwable e){}
      try{st.close();}catch(Throwable e){}

      rootNode.sortChildren(true);

      pst = getStartClass().getCommandHandler().getPreparedStatement( "HDS", "Textbaustein" , 1, false );
      // The session user's id is the single parameter of the named template statement.
      pst.setObject(1, new Integer(getStartClass().getSessionOwner().getUsrId()));
      rs = pst.executeQuery();

      // count gives each template a running tree key; the database record is found later by user
      // id and name, not by this key.
      int count = 0;
      while(rs.next()) {
        int gruppenID = rs.getInt("GruID");
        String display = rs.getString("KurzText");
        // A null short text becomes an empty name instead of failing at trim.
        if(display == null) display = "";

        DataObject dao = new DataObject(count++, display.trim(),
          2, textBaustein);
        // Slot 0 holds the owning user id and slot 1 the group id, the state parentChanged
        // compares against.
        dao.getObjects()[0] = rs.getObject("UsrID");
        dao.getObjects()[1] = new Integer(gruppenID);

        DefaultMutableTreeNode node = new DefaultMutableTreeNode(dao);
        boolean found = false;
        // A template goes under the group whose key matches its GruID. With groups 3 and 5, GruID
        // 5 lands in group 5, while GruID 0 or an unknown 7 stays in rootChildNodes.
        if(gruppenID > 0)
          for(int i = 0; i < groupNodes.size(); i++)
            if(((DataObject) groupNodes.elementAt(i).
              getUserObject()).key == gruppenID) {
              groupNodes.elementAt(i).add(node);
              found = true;
              break;
            }
        if(!found) rootChildNodes.add(node);
      }

      for(int i = 0; i < groupNodes.size(); i++)
        groupNodes.elementAt(i).sortChildren(true);
      rootChildNodes.sortChildren(true);
      // DefaultMutableTreeNode.add detaches the node from its old parent, so taking index 0 each
      // time drains the holder. This puts sorted ungrouped templates after the sorted groups.
      while(rootChildNodes.getChildCount() > 0)
      	rootNode.add((DefaultMutableTreeNode) rootChildNodes.getChildAt(0));

    } catch (Exception er) { throw new RuntimeException(er); }
    finally{
    	// Close failures are swallowed, including the case where the prepared statement was never
    	// created.
    	try{rs.close();}catch(Throwable e){}
    	try{pst.close();}catch(Throwable e){}
      try{st.close();}catch(Throwable e){}
    }
  }

    /**
     * Beim ersten Öffnen des Dialogs wird der Trennbalken gesetzt und die
     * Eingabefelder werden gesperrt.
     *
     * @param typ Art der Dialogaktion
     */
    public void dialogActionImpl(int typ) {
        // Type 0 is handled only once: the divider is placed and the fields are locked until
        // something is selected.
        if(typ == 0 && !resized) {
            horizontalSplit.setDividerLocation(0.3);
            resized = true;
            disableComponents(false, false);
        }
    }

    public void rename() {
        // Starts inline editing of the selected node; the new name lands in the DataObject's
        // display string, which changes() compares with the saved value.
        ediTree.editSelectedTreeNode();
    }
    protected void neuMenuCommand() {
        // A group selection creates the template inside that group, and a template selection
        // creates it beside the template. This needs a current DataObject and currentNode.
        neu(true, (getDataObject().getObjects() == null) ? (SorterTreeNode) currentNode : (SorterTreeNode) currentNode.getParent());
    }

    public void neu() {
        SorterTreeNode tn = null;
        if(getDataObject() != null)
            tn = (getDataObject().getObjects() == null) ? (SorterTreeNode) currentNode : (SorterTreeNode) currentNode.getParent();
        if(tn == null) tn = rootNode;
        neu(true, tn);
    }

    /** Prüft ob der Parent des Treeknotens wechselte und liefert dann den Schlüssel der
        neuen Gruppe (0 für die oberste Ebene). -1 gibt an, dass sich der Parent nicht änderte */
    private int parentChanged() {
        // Returns the new group key, 0 for the top level, or -1. A template saved in group 5 and
        // dragged to the top level yields 0; dragged into group 3 it yields 3; left in place it
        // yields -1. Groups always yield -1.
        int key = (currentNode.getParent() == rootNode) ? 0 : ((DataObject) ((DefaultMutableTreeNode) currentNode.getParent()).getUserObject()).key;
        if(getDataObject().getObjects() == null) return -1;
        if(((Number) getDataObject().getObjects()[1]).intValue() != key) return key;
        return -1;
    }

    public boolean changes() {
        // With nothing selected there is nothing to save, which lets neu and handleDialogClose
        // proceed.
        if(currentNode == null) return false;
        if(getDataObject().getObjects() != null)
            if((parentChanged() != -1) || getInternDataHandler().isChanged() || textEditor.isChanged())
                return true;
        // For groups and templates alike, a record that was never saved or a name edited in the
        // tree (display string differs from the stored value string) counts as a change.
        return (getDataObject().key == KEY_UNDEFINED) || !getDataObject().getValueString().
          equals(getDataObject().getDisplayString());
    }

    protected boolean plausi(boolean showMsgBox) {
        if(currentNode == null) return true;

        // Ending an inline edit first commits the typed name, so the checks below see it.
        if (ediTree.isEditing()) ediTree.stopEditing();

        // A blank name falls back to the last saved one instead of being stored.
        if(getDataObject().getDisplayString().trim().length() == 0)
          getDataObject().setDisplayString(getDataObject().getValueString());

// ab hier ist es ein Textbaustein
        if(textEditor.isEnabled() && !UtilSpellAndEditor.containsText(textEditor)) {
          if(showMsgBox) JOptionPane.showMessageDialog(this,
            HelpDeskClient.getTranslation("msgLeereTextbaustein"),
            HelpDeskClient.getTranslation("msgLeereAnfSendenTit"), JOptionPane.ERROR_MESSAGE);
          return false;
        }
        try {
          JTextField shortcutText = f3_field.getTextField();
          String shortcut = shortcutText.getText();
          if(shortcut.length() <= 0) return true;
          // The word start of the last character is 0 only when the whole shortcut is one word.
          // For "ab cd" it is 3, the shortcut is rejected and 3 appears in the message.
          int begOffs = Utilities.getWordStart(shortcutText, shortcut.length());
          if(begOffs == 0) return true;
          // When that word starts at the last character, the reported position is moved one
          // further.
          if(begOffs == shortcut.length() - 1) begOffs++;

          if(showMsgBox)
            JOptionPane.showMessageDialog(this, HelpDeskClient.
              getCombinedTranslation("msgTextbausteinShortcut", String.valueOf(begOffs)),
              HelpDeskClient.getTranslation("Fehler"), JOptionPane.ERROR_MESSAGE);
          return false;

        } catch (Exception e) {
          // An exception from the word check is printed and the value passes as valid.
          e.printStackTrace();
        }

        return true;
    }

    /**
     * Die Empfangende Methode, bei 'tb' im parent eine neuen Textbaustein,
     * sonst einen neuen Submen unterhalb parent erzeugen.
     */
    private void neu(boolean tb, SorterTreeNode parent) {
        // feststellen ob noch Änderungen anstehen - wenn ja müssen sie überprüft werden
        if(!plausi(true)) return;

        // Änderungen sichern
        if(changes()) saveIntern();

        // The current record has already been validated and saved above, so switching to the new
        // node loses nothing.
        if(tb)
            showNewNodeInputBox(parent);
        else
            showNewGroupNodeInputBox(parent);
    }

    /**
     * Es wird über einen Eingabebildschirm ein neuer Autotext definiert.
     */
    private void showNewNodeInputBox(SorterTreeNode parent) {
        // The input box edits a standalone copy of the short text field that is not bound to the
        // data handler, and limits it to 50 characters.
        DbFieldValues[] values = new DbFieldValues[1];
        values[0] = getStartClass().getMainTabPanel().
                        getDataField(new String[] {"tblTextbausteine", "KurzText"}, 1, 0, null);
        // anzeigen eines Dialogs über den der Autotext angelegt wird
        NewEntryInputBox nib = new NewEntryInputBox(getController().getDialog(), values, 50);
        // nur wenn OK Button gedrückt wurde ist nib.isOK() true
        if(nib.isOk()) {
            String kurzText = values[0].getStringValue();
            // The name must differ from every node label in the whole tree, groups included; the
            // comparison is exact and case sensitive.
            if(!isNameAvailable(kurzText)) {
                JOptionPane.showMessageDialog(this, HelpDeskClient.getTranslation("autoText.nameIsAlreadyTaken"),
                        HelpDeskClient.getTranslation("Textbstein"), JOptionPane.WARNING_MESSAGE);
                return;
            }
            // The new template starts with an undefined key, the session user as owner and group
            // 0. When it is created inside group 5, parentChanged later returns 5 and saveIntern
            // writes GruID 5.
            DataObject data = new DataObject(KEY_UNDEFINED, kurzText, 2, textBaustein);
            data.getObjects()[0] = new Integer(getStartClass().getSessionOwner().getUsrId());
            data.getObjects()[1] = 0;
            // Selecting the new node through addNewNode starts the load in valueChanged, which
            // saves the record at once because its key is undefined.
            addNewNode(parent, data);

            insertBuffer = HelpDeskClient.getTranslation("autoText.enterText");
            textEditor.setText(insertBuffer, true);
        }
    }

    private boolean isNameAvailable(String name) {
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) ediTree.getModel().getRoot();
        // The preorder walk also visits the root and all groups, so template names cannot collide
        // with group names either.
        Enumeration enumeration = root.preorderEnumeration();
        while(enumeration.hasMoreElements()) {
            if(name.equals(enumeration.nextElement().toString())) {
                return false;
            }
        }
        return true;
    }

    private void showNewGroupNodeInputBox(SorterTreeNode parent) {
        // The same short text field is reused, relabelled as a submenu name. Groups are not
        // checked for duplicate names.
        DbFieldValues[] values = new DbFieldValues[1];
        values[0] = getStartClass().getMainTabPanel().
                getDataField(new String[] {"tblTextbausteine", "KurzText"}, 1, 0, null);
        values[0].setLabelText(HelpDeskClient.getTranslation("Submen"));
        NewEntryInputBox nib = new NewEntryInputBox(getController().getDialog(), values, 50);
        if(nib.isOk()) {
            DataObject data = new DataObject(KEY_UNDEFINED,values[0].getTextField().getText(),
              0, gruppe);
            addNewNode(parent, data);
        }
    }

    /**
     * Der neue Knoten mit Daten 'data' wird unterhalb von 'parent' eingefügt.
     * Danach wird der neue Knoten angezeigt.
     */
    private void addNewNode(SorterTreeNode parent, DataObject data) {
        // The node is added straight to the parent, so the model is told via nodeStructureChanged.
        DefaultMutableTreeNode newNode = new SorterTreeNode(data, true);
        parent.add(newNode);
        // Clearing the selection first makes the following setSelectionPath report a real change,
        // so valueChanged runs for the new node.
        ediTree.setSelectionPath(null);
        ((DefaultTreeModel) ediTree.getModel()).nodeStructureChanged(
          parent);
        TreePath treepath = new TreePath(newNode.getPath());
        ediTree.setSelectionPath(treepath);
        ediTree.scrollPathToVisible(treepath);
    }

    public void saveIntern() {
    	ResultSet rs = null;
      CommandHandler.StatementWrapper st = null;
        try {
          // Set before any write, so even a failed save clears the template cache on close.
          savedChanges = true;

          if(getDataObject().getObjects() != null) {
            int parent = parentChanged();
            // A new template receives its name, the placeholder text and, if it has not been
            // moved, group 0.
            if(getDataObject().key == KEY_UNDEFINED) {

              getInternDataHandler().updateObject(TBLTEXT_MAIN_KEY[2], getDataObject().getDisplayString().trim());
              getInternDataHandler().updateObject("LangText", insertBuffer);
              if(parent == -1) parent = 0;
            } else {
                // For an existing template only a rename or an owner change is written; the new
                // owner id goes into slot 0 because later loads look the record up by it.
                if(!getDataObject().getValueString().
                  equals(getDataObject().getDisplayString()) ||
                  public_private.isValueChanged()) {
                  if(!getDataObject().getValueString().
                    equals(getDataObject().getDisplayString())) {
                    getDataObject().setValueString(getDataObject().getDisplayString());
                    getInternDataHandler().updateObject(TBLTEXT_MAIN_KEY[2], getDataObject().getDisplayString().trim());
                  }
                  if(public_private.isValueChanged())
                    getDataObject().getObjects()[0] = new Integer(public_private.getIntValue());
                }
            }

            // A moved template gets its new group both in slot 1 and in the GruID column, so
            // parentChanged returns -1 afterwards.
            if(parent != -1) {
              Integer neueGruppe = new Integer(parent);
              getDataObject().getObjects()[1] = neueGruppe;
              getInternDataHandler().updateObject("GruID", neueGruppe);
            }

            if(textEditor.isChanged()) {
            	// The extension handlers run, and are waited for, before LangText is taken from
            	// the editor.
            	executeAttachmentsRelatedActionsBeforeAutoTextUpdate(textEditor);
            	getInternDataHandler().updateObject("LangText", textEditor.getText());
            	textEditor.setUnChanged();
            }

            // Änderungen schreiben, ein neuer Datensatz gilt danach als gespeichert
            if(getInternDataHandler().updateChanges() && getDataObject().key == KEY_UNDEFINED)
                getDataObject().key = 1;
          } else {
            // Groups are written through an updatable result set over all rows of TextGruppe, not
            // through the data handler.
            getDataObject().setValueString(getDataObject().getDisplayString());

            st = getStartClass().getCommandHandler().getStatement( "HDS", true );
            rs = st.executeQueryCommand("TextGruppe");

            // An existing group is found by scanning for its GruID; if no row matches, nothing is
            // written.
            if(getDataObject().key != KEY_UNDEFINED) {
              boolean found = false;
              while(rs.next())
                if(getDataObject().key == rs.getInt("GruID")) {
                  found = true;
                  break;
                }
              if(found) {
                rs.updateString("GruppeName", getDataObject().getDisplayString());
                rs.updateRow();
              }
              } else {
                // A new group is inserted, and its generated GruID is read from the last row
                // afterwards.
                rs.moveToInsertRow();
                rs.updateString("GruppeName", getDataObject().getDisplayString());
                rs.insertRow();
                rs.last();
                getDataObject().key = rs.getInt("GruID");
              }
            }

        } catch(Exception er) {
          // Errors are shown and logged but not rethrown, so callers carry on as if the save
          // succeeded.
          JOptionPane.showMessageDialog(this, er,
            HelpDeskClient.getTranslation("Fehler"), JOptionPane.ERROR_MESSAGE);
          HelpDeskClient.stacktraceOut(er, "DefinitionTextbausteine", getStartClass());
            }
            finally{
              if(rs != null){
              	// Both are closed only when the group branch opened a result set.
              	try{rs.close();}catch(Throwable e){}
              	try{st.close();}catch(Throwable e){}
              }
            }
      }


	/**
	 * Runs every handler on a worker and blocks through callAndWait until they finish. Failures
	 * are only logged, so the save continues with whatever the editor then holds.
	 */
	private void executeAttachmentsRelatedActionsBeforeAutoTextUpdate(final BaseEditor textEditor) {
		AsyncWorker<Void, Void> worker = new AsyncWorker<Void, Void>() {
			@Override
			public Void call() throws Exception {
				for (AutoTextEditAttachmentsPacketHandler handler : autoTextEditAttachmentsPacketHandlers) {
					handler.beforeAutoTextUpdate(textEditor, this);
				}
				return null;
			}

			@Override
			public void onSuccess(Void t) {
			}

			@Override
			public void onFailure(Throwable caught) {
				HelpDeskClient.stacktraceOut(caught, "DefinitionTextbausteine", getStartClass());
			}
		};
		try {
			LockPane.callAndWait(this, worker);
		} catch (Exception ex) {
			HelpDeskClient.stacktraceOut(ex, "DefinitionTextbausteine", getStartClass());
		}
	}

	/**
	 * Same pattern as the update variant: runs after the record is gone from the database and
	 * before it leaves the model, and failures are only logged.
	 */
	private void executeAttachmentsRelatedActionsAfterAutoTextDelete(final BaseEditor textEditor) {
		AsyncWorker<Void, Void> worker = new AsyncWorker<Void, Void>() {
			@Override
			public Void call() throws Exception {
				for (AutoTextEditAttachmentsPacketHandler handler : autoTextEditAttachmentsPacketHandlers) {
					handler.afterAutoTextDelete(textEditor);
				}
				return null;
			}

			@Override
			public void onSuccess(Void t) {
			}

			@Override
			public void onFailure(Throwable caught) {
				HelpDeskClient.stacktraceOut(caught, "DefinitionTextbausteine", getStartClass());
			}
		};
		try {
			LockPane.callAndWait(this, worker);
		} catch (Exception ex) {
			HelpDeskClient.stacktraceOut(ex, "DefinitionTextbausteine", getStartClass());
		}
	}

    public void save() {
        // Änderungen sichern
        if(!plausi(true)) {
            // The save is abandoned and logged when validation fails; plausi has already shown the
            // message.
            HelpDeskClient.debugOut(this, "Speichern nicht plausibler Werte abgebrochen", true);
            return;
        }
        saveIntern();
    }

    public void delete() {
        if(getDataObject().getObjects() != null) {
          if(JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this,
              HelpDeskClient.getCombinedTranslation("msgLoeschenDen",
                HelpDeskClient.getTranslation("Textbstein"),
                getDataObject().getDisplayString()),
              HelpDeskClient.getCombinedTranslation("msgLoeschenTit",
                HelpDeskClient.getTranslation("Textbstein")), JOptionPane.YES_NO_OPTION)) {
                // If the database removal fails, the method returns and the tree keeps the node.
                boolean isDeleted = getInternDataHandler().removeFromDatabaseAndMarkAsRemovedInModel();
                if(isDeleted) {
                	executeAttachmentsRelatedActionsAfterAutoTextDelete(textEditor);
                	 getInternDataHandler().removeFromModelAndGui();
                } else {
                    return;
                }

              // Next selection: the following sibling; otherwise the parent group; otherwise, at
              // the top level with more than one child, the first top-level node. Deleting the
              // last of three templates in a group selects the group.
              DefaultMutableTreeNode parent =
                (DefaultMutableTreeNode) currentNode.getParent();
              int index = parent.getIndex(currentNode);
              DefaultMutableTreeNode selectionNode = null;
              if(index + 1 < parent.getChildCount()) {
                selectionNode = (DefaultMutableTreeNode) parent.getChildAt(
                  index+1);
              }
              else if(parent != rootNode) selectionNode = parent;
              else if(rootNode.getChildCount() > 1)
                selectionNode = (DefaultMutableTreeNode) rootNode.getChildAt(0);

              // The object is invalidated and the selection cleared before the node is removed, so
              // valueChanged ignores the removed template.
              getDataObject().setValid(false);
              ediTree.getSelectionModel().clearSelection();
              parent.remove(currentNode);
              currentNode = null;
              selectValue(null);
              ((DefaultTreeModel) ediTree.getModel()).reload(parent);
              if(selectionNode != null) {
                ediTree.setSelectionPath(new TreePath(selectionNode.getPath()));
              } else {
                disableComponents(false, false);

              }
              savedChanges = true;
            }
        } else {
            // A group is only removed after confirmation. The two statements first clear the
            // group's references, then delete its row by key; SQL errors are printed and the tree
            // is still updated.
            int childs = 0;
            boolean delete = false;
    // dann eine Gruppe
            if(JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this,
                HelpDeskClient.getCombinedTranslation("msgLoeschenDie",
                  HelpDeskClient.getTranslation("Submen"),
                  getDataObject().getDisplayString()),
                HelpDeskClient.getCombinedTranslation("msgLoeschenTit",
                  HelpDeskClient.getTranslation("Submen")), JOptionPane.YES_NO_OPTION)) {
              childs = currentNode.getChildCount();
              delete = true;
              CommandHandler.PreparedStatementWrapper pst = null;
              try{
                pst = getStartClass().getCommandHandler().getPreparedStatement( "HDS", "TextGruppeBeforeDel" , 1, false );
                pst.setInt(1, getDataObject().key);
                pst.execute();
                try{pst.close();}catch(Throwable e){}

                pst = getStartClass().getCommandHandler().getPreparedStatement( "HDS", "MetaDeleteCommand" , 1, false );
                pst.setString(1, "FROM tblTextGruppe WHERE GruID = " + getDataObject().key);
                pst.execute();
              } catch (Throwable er) {
                er.printStackTrace();
    	  			} finally{
    	  				try{pst.close();}catch(Throwable e){}
    	  			}
                savedChanges = true;
            }

            if(delete) {

                // Knoten aus der Baumstruktur rausnehmen
        		int index = rootNode.getIndex(currentNode);
                DefaultMutableTreeNode selectionNode = null;
        		if(index > 0)
        			selectionNode = (DefaultMutableTreeNode) rootNode.getChildAt(index-1);
        		else if(rootNode.getChildCount() > 1)
        			selectionNode = (DefaultMutableTreeNode) rootNode.getChildAt(1);

                // alle Childs der aktuellen Gruppe in die oberste Ebene verschieben
                if(childs > 0) {
                	DefaultMutableTreeNode node;
              		DataObject dao;
                	// The loop runs backwards because rootNode.add detaches each child from
                	// currentNode. With three children it takes indices 2, 1 and 0, and each moved
                	// template gets group 0 in its slot.
                	for(int i = childs - 1; i >= 0; i--) {
                    		node = (DefaultMutableTreeNode) currentNode.getChildAt(i);
                    		dao = (DataObject) node.getUserObject();
                		dao.getObjects()[1] = new Integer(0);
                		rootNode.add(node);
                	}
                }

                rootNode.remove(currentNode);
            	((DefaultTreeModel) ediTree.getModel()).reload(rootNode);
                if(selectionNode != null) {
                  ediTree.setSelectionPath(new TreePath(selectionNode.getPath()));
                } else {
                  disableComponents(false, false);
                }
            }
        }
    }

    public void handlePopupEvent(MouseEvent me) {
        super.handlePopupEvent(me);
        // The popup appears only when the tree has nodes and one is selected. It is built once and
        // then reused, with the submenu item at index 2 for privileged users.
        if (rootNode.getChildCount() > 0 && currentNode != null) {
          if (treePopup == null) {
            treePopup = getEditPopup();
            if (rechtPublic) {
              JMenuItem menItem = HelpDeskClient.getMenuItem("folder_closed_16.gif", COMMAND_SUBMENUS, this);
              treePopup.insert(menItem, 2);
            }
          }
        if (!rechtPublic) {

            // For other users, items 0 and 2 follow bit 4 of the current action mask, which
            // disableComponents switches.
            treePopup.getComponent(0).setEnabled((getPossibleActions() &
                                                  4) > 0);
            treePopup.getComponent(2).setEnabled((getPossibleActions() &
                                                  4) > 0);

        }
        treePopup.show(me.getComponent(), me.getX(), me.getY());
        }
    }

    public void print() {}

    public void help() {
        getStartClass().showHelp("texttemplates", this);
    }

    public void handleReConnect() {
    }

    /**
     * @param changeTyp Art der Änderung
     * @return boolean ist erlaubt
     */
    public boolean isAllowed(int changeTyp) {
        // Before a move, the record is validated. Unsaved changes outside a drag trigger a prompt:
        // Yes saves, No discards via resetChanges, and closing the prompt blocks the move. All
        // other change types are allowed.
        if(changeTyp == MOVE) {
            if(!plausi(true)) return false;

            if(changes() && !dragging) {
                int opt = JOptionPane.showConfirmDialog(this, HelpDeskClient.getTranslation("msgSave"), HelpDeskClient.getTranslation("Speichern"), JOptionPane.YES_NO_OPTION);
                if(opt != JOptionPane.YES_OPTION) {
                    if(opt == JOptionPane.NO_OPTION) {
                        resetChanges();
                        return true;
                    }
                    return false;
                }
                saveIntern();
            }
        }
        return true;
    }

    /**
     * Verwirft ungespeicherte Änderungen an Position und Namen des aktuellen Knotens.
     */
    private void resetChanges() {
      // A template moved since its last save goes back to the group in slot 1, looked up among the
      // top-level groups, or back to the top level, which is then re-sorted.
      if(parentChanged() != -1) {
        int parent = ((Number) getDataObject().getObjects()[1]).intValue();
        DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) currentNode.getParent();
        parentNode.remove(currentNode);
        if(parent >= 1) {
          DefaultMutableTreeNode node;
          DataObject dao;
          for(int i = 0; i < rootNode.getChildCount(); i++) {
            node = (DefaultMutableTreeNode) rootNode.getChildAt(i);
            dao = (DataObject) node.getUserObject();
            if(dao != null && dao.getObjects() == null &&
              dao.key == parent) {
              node.add(currentNode);
              ((DefaultTreeModel) ediTree.getModel()).reload(node);
              break;
            }
          }
          ((DefaultTreeModel) ediTree.getModel()).reload(parentNode);
        } else {
          rootNode.add(currentNode);
          rootNode.sortChildren(true);
          ((DefaultTreeModel) ediTree.getModel()).reload(rootNode);
        }
      }

      // The tree name returns to the last saved value.
      if(!getDataObject().getValueString().equals(getDataObject().getDisplayString()))
          getDataObject().setDisplayString(getDataObject().getValueString());
    }

    public void fieldValueChanged(Changeable field) {
    }

    public void notice(int changeTyp, Object source) {
        // Delete requests from the tree are honoured only while bit 4 of the action mask is set.
        if(changeTyp == ASK_FOR_DELETE && (getPossibleActions() & 4) > 0)
            delete();
    }

    public boolean handleDialogClose(boolean cancel, boolean internAction) {
        // Cancel skips saving. Otherwise pending changes must pass validation, and a failure keeps
        // the dialog open by returning false.
        if(changes() && !cancel) {
          // Änderungen sichern
          if(!plausi(true)) {
            HelpDeskClient.debugOut(this, "Speichern nicht plausibler Werte abgebrochen", true);
            return false;
          }
          saveIntern();
        }
// bei gespeicherten Änderungen den Cache der Textbausteine leeren
        if(savedChanges) getStartClass().getTextBaustein().clearTextbausteine();
        return true;
    }

    private void startLoading(DataObject dao) throws Exception {
        // Runs on the worker thread. The record is looked up by owner id and short name, and the
        // last flag tells the handler whether this is a new record.
        getInternDataHandler().execute(dao.getObjects()[0], dao.getValueString(),
          dao.key == KEY_UNDEFINED);
        // neuer Textbaustein: Standard-Flags setzen
        if(getDataObject().key == KEY_UNDEFINED) {
          // New templates default to flags 2 and 4 (order processing and e-mail); users of type 8
          // also get bit 1 (dispatcher), for a total of 7.
          int bits = 2 + 4;
          if(getStartClass().isUserOfTyp(8)) bits++;
          getInternDataHandler().updateObject(TBLTEXT_FLAGS[1], bits);
          getInternDataHandler().postChange(true);
          // Slot 0 takes the owner value now held by the user-column checkbox.
          getDataObject().getObjects()[0] =  new Integer(public_private.getIntValue());
        }
    }

    private void finishLoading() {
        try {
          // Runs after the worker: a missing LangText shows as an empty editor. Fields open
          // editable for privileged users or when the user column is not -1.
          textEditor.setText(getInternDataHandler().getResultSetObject("LangText", "").toString(), true );
          getInternDataHandler().postChange(getInternDataHandler().getSuccess());
          disableComponents(true, rechtPublic || (public_private.getIntValue() != -1));
        } catch (Exception er) { HelpDeskClient.stacktraceOut(er, "DefinitionTextbausteine", getStartClass()); }
    }

    private void disableComponents(boolean fieldsOpen, boolean fieldsEditable) {
        // Closing releases the handler's result set and empties the editor. The checkboxes keep
        // their last editable state.
        if(!fieldsOpen) {
            getInternDataHandler().closeResultSet();
            textEditor.setText("", false);
            lab1.setEnabled(false);
            lab2.setEnabled(false);
            lab3.setEnabled(false);
            if(textEditor.isEnabled()) textEditor.setEnabled(false);
        } else {
            if(textEditor.isEnabled() != fieldsEditable)
                textEditor.setEnabled(fieldsEditable);
            lab1.setEnabled(fieldsEditable);
            lab2.setEnabled(fieldsEditable);
            lab3.setEnabled(rechtPublic);

            anfrage.setEditable(fieldsEditable);
            dispatch.setEditable(fieldsEditable);
            bearbeiten.setEditable(fieldsEditable);
            mail.setEditable(fieldsEditable);
            signatur.setEditable(fieldsEditable);
            f3_field.setEditable(fieldsEditable);
        }
        // Aktion für das Deaktivieren und Aktiviern der Management Buttons define
        if (!fieldsEditable) {
          setPossibleActions(65);
        } else {
          setPossibleActions(getDefaultButtons());
        }

        getController().setButtonState(getPossibleActions());
        ediTree.setEditable((getPossibleActions() & 4) != 0);
    }

    public void valueChanged(TreeSelectionEvent evt) {
        // Cleared selections, such as during delete and addNewNode, are ignored.
        if(ediTree.getSelectionModel().isSelectionEmpty()) {
            return;
        }

        currentNode = (DefaultMutableTreeNode)
            evt.getPath().getLastPathComponent();
        selectValue((DataObject)currentNode.getUserObject());
        // Invalidated objects, like a just-deleted template, are not loaded.
        if(!getDataObject().isValid()) return;

        // During a drag the selection only updates currentNode, and nothing is loaded or saved.
        if(!dragging) {
          if(getDataObject().getObjects() != null) {
	          WorkerPool workerPool = LockPane.callInPool(this, new AsyncWorker<Object, Object>() {
                  @Override
                  public Object call() throws Exception {
                      DataObject dao = getDataObject();
                      startLoading(dao);
                      // A new template is stored right after loading, so the record exists before
                      // the user edits it.
                      if(dao != null && dao.getKeyValue() == KEY_UNDEFINED) {
                          saveIntern();
                      }
                      return null;
                  }

                  @Override
                  public void onFailure(Throwable ex) {
                      HelpDeskClient.stacktraceOut(ex, "DefinitionTextbausteine", getStartClass());
                      JOptionPane.showMessageDialog(DefinitionTextbausteine.this,
                              UtilFunctions.getMessageFromError(ex),
                              HelpDeskClient.getTranslation("Fehler"),
                              JOptionPane.ERROR_MESSAGE);
                      handleDialogClose(true, true);
                  }

                  @Override
                  public void onSuccess(Object result) {
                      finishLoading();
                  }
              });
	          // This record load is registered with LOADING_CANCELED, so cancelling it resets the
	          // changes and locks the fields.
	          new CancelHandler(workerPool, this, LOADING_CANCELED);
          } else {
            // A new group is saved synchronously here, and the fields are closed while the actions
            // follow the privilege.
            DataObject dao = getDataObject();
            if(dao != null && dao.getKeyValue() == KEY_UNDEFINED) {
                saveIntern();
            }
            disableComponents(false, rechtPublic);
          }
        }

    }

    /**
     * Drop handling happens on the drag source in exportDone; importData only reports whether the
     * drop target is acceptable.
     */
    public class NodeTransferHandler extends TransferHandler {

        public int getSourceActions(JComponent c) { return MOVE|COPY; }

        /**
         * Only templates are exported; groups return null and cannot be dragged.
         */
        protected Transferable createTransferable(JComponent c) {
            if(currentNode != null) {
                DataObject dao = (DataObject) currentNode.getUserObject();
                if(dao.getObjects() != null) {
                    dragging = true;
                    dropOut = currentNode.getParent() != rootNode;
                    return new NodeSelection(currentNode);
                }
            }
            return null;
        }

        public boolean importData(JComponent c, Transferable data)
        {
          // No data is moved here; the tree restructuring happens in exportDone.
          return canImport(c, data.getTransferDataFlavors());
        }

        protected void exportDone(JComponent c, Transferable data, int action)
        {
          // currentNode is the node valueChanged last recorded, which during a drag follows the
          // selection without loading. Over a row whose node is a group, the template moves into
          // it; otherwise it goes to the top level.
          if(c != null && data != null && canImport(c, data.getTransferDataFlavors())) {
            try {
              Point pos = c.getMousePosition();
              DefaultMutableTreeNode node = (DefaultMutableTreeNode) data.getTransferData(NodeSelection.TREENODE_FLAVOR);
              // Dropping a template onto its own group changes nothing.
              if(node.getParent() != currentNode) {
                DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) node.getParent();
                parentNode.remove(node);
                reloadNode(parentNode);

                if((((JTree) c).getRowForLocation(pos.x, pos.y) != -1) &&
                  (((DataObject) currentNode.getUserObject()).getObjects() == null)) {
                  currentNode.add(node);
                  reloadNode(currentNode);
                } else {
                  rootNode.add(node);
                  reloadNode(rootNode);
                }

                // The selection event for the moved node comes while dragging is still true, so it
                // does not reload the record.
                ediTree.setSelectionPath(new TreePath(node.getPath()));
              }
            } catch(Exception e) { }
          }
          dragging = false;
        }

        private void reloadNode(DefaultMutableTreeNode nd) {
          ((DefaultTreeModel)ediTree.getModel()).reload(nd);

          TreePath path = new TreePath(nd.getPath());
          // The target is expanded so the moved template is visible.
          if((nd.getChildCount() > 0) && !ediTree.isExpanded(path)) {
            ediTree.expandPath(path);
          }
        }

        public boolean canImport(JComponent c, DataFlavor[] flavors) {
          Point pos = c.getMousePosition();
          // With no mouse position over the tree, the drop is refused.
          if(pos == null) return false;
          TreePath path = ((JTree) c).getPathForLocation(pos.x, pos.y);
          if(path != null) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
            // Over a row, a group accepts the drop, and so does a top-level template when the
            // dragged one came from a group; in both cases the node flavor must be offered.
            if(((DataObject) node.getUserObject()).getObjects() == null
              || (dropOut && node.getParent() == rootNode)) {
                for(int i = 0; i < flavors.length; i++) {
                    if(NodeSelection.TREENODE_FLAVOR.equals(flavors[i])) return true;
                }
            }
            return false;
          }
          // Over empty space, only a template taken out of a group may be dropped, which moves it
          // to the top level.
          return dropOut;
        }

    }

}
