/*
 * Runs a modal Swing dialog in which several users, each shown with an email address, are picked
 * from a searchable tree on the left and collected in a list on the right. The constructor loads
 * user data and unpacks the saved view settings, and showUsersDialog builds the layout, fills the
 * list with pre-chosen users and blocks while the dialog is visible. Opening the window calls
 * executeWork, which builds the user nodes and tree model and only then attaches the listeners.
 * From then on, search typing, radio buttons, keys and the add/remove buttons all act on the
 * shared state displayableNodes, rootNode, defModel and listModel. OK, cancel, Escape and closing
 * all go through cleanUp, and afterwards getSelectedUsers returns the list only if OK was pressed.
 */
package com.inet.helpdesk.dialogs.subdlgs;

import com.inet.helpdesk.components.ComponentFocusator;
import com.inet.helpdesk.components.ControllerButtonPanel;
import com.inet.helpdesk.components.TextSetter;
import com.inet.helpdesk.core.components.SizesAndPositionFunctions;
import com.inet.helpdesk.core.model.ModelObject;
import com.inet.helpdesk.core.model.User;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.dialogs.Email;
import com.inet.helpdesk.dialogs.orderdata.model.CustomerModel;
import com.inet.helpdesk.dialogs.orderdata.model.UserModel;
import com.inet.helpdesk.dialogs.orderdata.model.UsergroupModel;
import com.inet.helpdesk.dialogs.userselection.ListModelEntry;
import com.inet.helpdesk.dialogs.userselection.StructureInfo;
import com.inet.helpdesk.dialogs.userselection.UnitNode;
import com.inet.helpdesk.dialogs.userselection.UserComparator;
import com.inet.helpdesk.dialogs.userselection.UserNode;
import com.inet.helpdesk.dialogs.userselection.UserNodeComparator;
import com.inet.helpdesk.dialogs.userselection.UserSelectionRootNode;
import com.inet.helpdesk.dialogs.userselection.UserSelectionTreeRenderer;
import com.inet.helpdesk.shared.search.rpc.UserListFilterCondition;
import com.inet.helpdesk.shared.util.TypespecificIntMap;
import com.inet.helpdesk.util.EscapeSupport;
import com.inet.helpdesk.util.RegisterKeyFunctions;
import com.inet.helpdesk.util.UtilFunctions;
import com.inet.looks.plastic.PlasticLookAndFeel;

import inet.HelpDeskClient;

import info.clearthought.layout.TableLayout;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 *  hilfsklasse um Benutzer in einem Dialog auswählen zu können
 */
public class MultiUserSelection implements
    ActionListener,
    ItemListener,
    KeyListener,
    MouseListener,
    DocumentListener,
    WindowListener,
    TreeSelectionListener,
    TreeExpansionListener,
    EscapeSupport,
    ListSelectionListener,
    StructureInfo
{
  public static final int TYP_AN = 0;
  public static final int TYP_CC = 1;
  public static final int TYP_BC = 2;
  /**
   * TYP_SPERR has the same value as display mode 3, the email view; getDisplayText compares
   * against it to decide between appending the address and prefixing the no-mail marker.
   */
  public static final int TYP_SPERR = 3;
  /**
   * Flag bits read from changesFlag in noticeChange: 16 marks a changed customer and 32 a changed
   * user group, alongside 0x02 surname, 0x04 first name and 0x08 email.
   */
  public static final int GEB_CHANGED = 1 << 4;
  public static final int BG_CHANGED = 1 << 5;

  /**
   * TableLayout sizes for the dialog body, where -1 fills the remaining space and -2 takes the
   * preferred size. Column 0 holds the search tree, and columns 2 to 5 hold the option panel, the
   * add/remove buttons, the chosen list and the button panel. Column 5 is resized at runtime.
   */
  final static double[] COLUMNS =
  {
      -1, 10, -2,
      10, -2, -2
  };
  /**
   * Row 10 is the only filling row, so the tree (rows 0 to 10) and the chosen list (rows 6 to 10)
   * grow with the dialog, while the button panel stays on row 12.
   */
  final static double[] ROWS =
  {
      -2, 10, -2,
      20, -2, 10,
      -2, 10, -2,
      10, -1, 10,
      -2
  };
  /**
   * Option panel columns: labels span columns 1 to 2, and radio buttons sit in column 2, so labels
   * appear indented less than the buttons.
   */
  final static double[] STRUKTUR_COLUMNS =
  {
      10, 10, -2,
      10
  };
  /**
   * Content goes only on the odd rows 1 to 23, because showUsersDialog advances startRow by two
   * for each entry; the even rows are gaps. The twelve entries are three labels and nine radio
   * buttons.
   */
  final static double[] STRUKTUR_EMAIL_ROWS =
  {
      10, -2, 5,
      -2, 5, -2,
      10, -2, 5,
      -2, 5, -2,
      5, -2, 10,
      -2, 5, -2,
      5, -2, 5,
      -2, 5, -2,
      10
  };

  /**
   * Values of the member filter, kept in bits 4 and 5 of the saved profile integer and in
   * emailSettings; 16 limits the tree to users that have memberships.
   */
  public final static int WITHOUT_FILTER = 0;
  public final static int RESOURCE_FILTER = 1 << 4;

  /**
   * Profile key under which the packed view settings are read in the constructor and written in
   * strukturChanged.
   */
  public final static String SHOW_TYP = "MultiUserDialogShowTyp";

  static final String NOTHING = "";

  public final static String USERNAME_DISPLAY = "Username";
  public final static String NACHNAME_DISPLAY = "Nachname, Vorname";
  public final static String VORNAME_DISPLAY = "Vorname Nachname";
  public final static String EMAIL_DISPLAY = "Email";

  /**
   * Prefix put in front of a user's display text in the email view when the address fails
   * validation; generateComparator and compareMatchingStart recognise such entries by this prefix.
   */
  private final static String NO_MAIL = "<" + HelpDeskClient.getTranslation("KeineEmail") + "> ";


  private CachedDataDisposer cache;
  /**
   * Maps user id to tree node for every user that passed the filter in prepareData. It is built
   * once, then kept up to date by addNew and noticeChange; null means the tree data is not
   * prepared yet.
   */
  private TypespecificIntMap<UserNode> displayableNodes;
  /**
   * Subset of displayableNodes for users with memberships. It stays null until getResourceNodes
   * first builds it for the member filter.
   */
  private TypespecificIntMap<UserNode> memberNodes;

  private HelpDeskClient instance;
  /**
   * Set only by the OK action; getSelectedUsers returns null while it is false.
   */
  private boolean successful = false;
  private int filter;
  /**
   * Three view settings packed into one profile integer: baumStruktur is the grouping (0 none, 4
   * customer, 8 user group), nodeDisplay the name format 0 to 3, and emailSettings the member
   * filter (0 or 16). The bits do not overlap, so their sum equals their bitwise OR.
   */
  private int baumStruktur;
  private int nodeDisplay;
  private int emailSettings;


  private JTextField suchText;
  /**
   * Lowercased search text as last processed by handleDocumentChange; a shorter new text is taken
   * as a deletion and triggers a fresh search.
   */
  private String inputText;
  /**
   * Previous tree selection, kept so selectingInTree can tell a switch between unit and user nodes
   * and clear the search field.
   */
  private Object treeSelection;
  private int toSelect = -1;

  private JRadioButton keineFilter;
  private JRadioButton memberFilter;

  private JRadioButton keineAuswahl;
  private JRadioButton gebAuswahl;
  private JRadioButton bgrAuswahl;

  private JRadioButton showUsername;
  private JRadioButton showNachname;
  private JRadioButton showVorname;
  private JRadioButton showEmail;

  private ControllerButtonPanel buttonPanel;
  private JDialog usrDisplayDialog;

  private JTree tree;
  /**
   * Current tree model. addNew and noticeChange set it to null, which makes executeWork build a
   * new one; noticeChange also returns early while it is null because no tree nodes need updating
   * then.
   */
  private DefaultTreeModel defModel;

  /**
   * Root of the last built tree; sortItems reads the previous root to carry unit expansion over
   * into a rebuilt tree.
   */
  private UserSelectionRootNode rootNode;

  private JScrollPane treePane;

  private JButton neuBut;

  private JList chosenField;

  private JButton addButton, removeButton;

  private String buttonAddUserText = "->";
  private String buttonRemoveUserText = "<-";
  /**
   * Users picked so far, as ListModelEntry objects showing the email. It is not cleared by
   * cleanUp, so getSelectedUsers can still read it after the dialog closes.
   */
  private DefaultListModel listModel;


  /**
   * Loads the users into the data cache before anything else reads it, and unpacks the saved view
   * settings from the profile integer.
   */
  public MultiUserSelection(HelpDeskClient instance) {
    this.instance = instance;
    cache = instance.getDataCache();
    cache.loadUsersData();

    filter = instance.getFilter();

    // Example: a stored value of 21 gives nodeDisplay 21&3 = 1, baumStruktur 21&12 = 4 and
    // emailSettings 21&48 = 16. A missing entry defaults to 0, which means no grouping, display
    // mode 0 and no filter.
    int showTyp = instance.getUserProfilInt(SHOW_TYP, 0);
    nodeDisplay = showTyp & 3;
    baumStruktur = showTyp & 12;
    emailSettings = showTyp & 48;
  }

  /**
   * Builds and shows the modal dialog; setVisible at the end blocks until cleanUp hides it. The
   * dialog is owned by the frame of relativ if given, else by the client frame. preChosen must not
   * be null because it is iterated, and filterCondition is not read here.
   */
  public void showUsersDialog(JComponent relativ, List<User> preChosen, UserListFilterCondition filterCondition) {

    String titel = HelpDeskClient.getTranslation("SelectUserLab");
    if (relativ != null) {
      usrDisplayDialog = new JDialog(SizesAndPositionFunctions.getFrame(relativ), titel, true);
    } else {
      usrDisplayDialog = new JDialog(instance.getFrame(), titel, true);
    }
    usrDisplayDialog.setName("userDisplay");

    TableLayout tl = new TableLayout(COLUMNS, ROWS);

    JPanel contentPanel = new JPanel(tl);
    contentPanel.setBorder(UtilFunctions.DIALOG_CENTER_BORDER);
    // The tree panel must be created before the Enter bindings below, which need treePane.
    contentPanel.add(getTreePanel(), "0,0,0,10");

    int options = 65636;
    contentPanel.add(buttonPanel = new ControllerButtonPanel(options, this), "2,12,5,12");

    JPanel strukturPanel = new JPanel(new TableLayout(STRUKTUR_COLUMNS, STRUKTUR_EMAIL_ROWS));
    strukturPanel.setBorder(new LineBorder(PlasticLookAndFeel.getControlDisabled(), 1, true));
    int startRow = 1;

    strukturPanel.add(new JLabel(HelpDeskClient.getTranslation("Filter_button") + ':'), "1," + startRow + ',' + "2," + startRow);
    ButtonGroup group = new ButtonGroup();
    // Each group gets its own ButtonGroup, and the initially selected button is the one matching
    // the unpacked setting; getRadioButton also registers this object as item listener.
    strukturPanel.add(keineFilter = getRadioButton(HelpDeskClient.getTranslation("Ohne"), group, emailSettings == WITHOUT_FILTER), "2," + (startRow += 2));
    strukturPanel.add(memberFilter = getRadioButton(HelpDeskClient.getTranslation("207"), group, emailSettings == RESOURCE_FILTER), "2," + (startRow += 2));

    strukturPanel.add(new JLabel(HelpDeskClient.getCombinedTranslation("AnsichtNachEtwas", HelpDeskClient.getTranslation("Gruppierung"))), "1," + (startRow += 2) + ',' + "2," + startRow);
    group = new ButtonGroup();
    strukturPanel.add(keineAuswahl = getRadioButton(HelpDeskClient.getTranslation("Ohne"), group, baumStruktur == 0), "2," + (startRow += 2));
    strukturPanel.add(gebAuswahl = getRadioButton(HelpDeskClient.getTranslation("Gebaeude"), group, baumStruktur == 4), "2," + (startRow += 2));
    strukturPanel
        .add(bgrAuswahl = getRadioButton(instance.getInstanceProperty("xSetx16"), group, baumStruktur == 8), "2," + (startRow += 2));

    strukturPanel.add(new JLabel(HelpDeskClient.getCombinedTranslation("AnsichtNachEtwas", HelpDeskClient.getTranslation("Sortierung"))), "1,"
        + (startRow += 2) + ',' + "2," + startRow);
    group = new ButtonGroup();
    strukturPanel.add(showUsername = getRadioButton(HelpDeskClient.getTranslation("Username"), group, nodeDisplay == 0), "2," + (startRow += 2));
    strukturPanel.add(showNachname = getRadioButton(HelpDeskClient.getTranslation("Nachname, Vorname"), group, nodeDisplay == 1), "2," + (startRow += 2));
    strukturPanel.add(showVorname = getRadioButton(HelpDeskClient.getTranslation("Vorname Nachname"), group, nodeDisplay == 2), "2," + (startRow += 2));
    strukturPanel.add(showEmail = getRadioButton(HelpDeskClient.getTranslation("Email"), group, nodeDisplay == 3), "2," + (startRow += 2));
    contentPanel.add(strukturPanel, "2,0,5,4");

    usrDisplayDialog.getContentPane().add(contentPanel);

    // Works with the screen size minus taskbars and other insets.
    Dimension screenSize = SizesAndPositionFunctions.getScreenSize();
    Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(usrDisplayDialog.getGraphicsConfiguration());
    screenSize.width -= (screenInsets.left + screenInsets.right);
    screenSize.height -= (screenInsets.top + screenInsets.bottom);
    int screenWidth = screenSize.width;
    // addBoxToPanel creates chosenField and listModel, which the key bindings and pre-chosen
    // filling below rely on.
    addBoxToPanel(contentPanel);
    // The dialog gets half the usable width, and column 5, holding the chosen list, gets three
    // eighths of that half.
    screenWidth /= 2;
    tl.setColumn(5, screenWidth * 3 / 8);
    buttonPanel.setSaveButtonState(4);
    usrDisplayDialog.pack();
    int minHeightFromPack = usrDisplayDialog.getPreferredSize().height;
    int minWidthFromPack = usrDisplayDialog.getPreferredSize().width;
    // Height is two thirds of the usable height unless the packed preferred height is larger.
    // Example with a usable height of 1000: sizeH starts at 666; a preferred height of 800 is used
    // as is; 1200 exceeds the screen and is cut to 950.
    int sizeH = screenSize.height / 3 * 2;
    int pref = usrDisplayDialog.getPreferredSize().height;
    if (pref > sizeH) {
      if (pref < screenSize.height) {
        sizeH = usrDisplayDialog.getPreferredSize().height;
      } else {
        sizeH = screenSize.height * 19 / 20;
      }
    }
    usrDisplayDialog.setSize(screenWidth, sizeH);
    // The minimum size is the packed size, capped at nine tenths of the usable screen in each
    // direction.
    usrDisplayDialog.setMinimumSize(new Dimension(Math.min(minWidthFromPack, screenSize.width / 10 * 9), Math.min(minHeightFromPack, screenSize.height / 10 * 9)));
    SizesAndPositionFunctions.setRelativeLocation(usrDisplayDialog.getOwner(), usrDisplayDialog);

    usrDisplayDialog.addWindowListener(this);
    RegisterKeyFunctions.registerEscape(this); //Fenster schließen mittels ESCAPE-Taste
    usrDisplayDialog.getRootPane().getActionMap().put("hilfe", new AbstractAction() {
      private static final long serialVersionUID = 1L;

      public void actionPerformed(ActionEvent e) {
        help();
      }
    });
    // F1 anywhere in the window opens the help page.
    usrDisplayDialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), "hilfe");

    // Enter in the tree or in the chosen list is routed to handleEnterKey; on the chosen list,
    // Delete uses the same action, so it removes the selected entry.
    AbstractAction enterAction = new AbstractAction() {
      private static final long serialVersionUID = 1L;

      public void actionPerformed(ActionEvent e) {
        handleEnterKey();

      }
    };
    treePane.getActionMap().put("enter_key", enterAction);
    treePane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "enter_key");
    chosenField.getActionMap().put("enter_key", enterAction);
    chosenField.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "enter_key");
    chosenField.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "enter_key");

    // Entries are added in the order of the cache's valid user list, not in preChosen order.
    // Pre-chosen users missing from that list are dropped, and the break adds each valid user at
    // most once even if preChosen repeats it.
    List<UserModel> allObjects = cache.getValidUsersList();

    for (UserModel user : allObjects) {
      for (User userS : preChosen) {
        if (userS.getUsrId() == user.getUsrId()) {
          ListModelEntry entry = new ListModelEntry(user);
          entry.setDisplayString(user.getEmail());
          listModel.addElement(entry);
          break;
        }
      }
    }

    // The search field gets focus when shown; the tree itself is filled later, when windowOpened
    // calls executeWork.
    ComponentFocusator.assureFocusation(usrDisplayDialog, suchText);
    usrDisplayDialog.setVisible(true);
  }

  /**
   * Component on which RegisterKeyFunctions registers the Escape binding.
   */
  public JComponent getRegistrationComponent() {
    return usrDisplayDialog.getRootPane();
  }

  public void escape() {
    cleanUp();
  }

  /**
   * Detaches every listener this object registered, then hides and disposes the dialog and drops
   * the component references. The null check on tree makes repeated calls from OK, Escape and
   * windowClosing return at once. Because the dialog is modal, hiding it lets showUsersDialog
   * return.
   */
  private void cleanUp() {
    if (tree == null) {
      return; // already cleaned
    }
    tree.removeTreeExpansionListener(this);
    tree.removeTreeSelectionListener(this);
    tree.removeMouseListener(this);
    tree.setModel(null);
    tree = null;

    suchText.removeKeyListener(this);
    suchText.getDocument().removeDocumentListener(this);
    suchText = null;
    usrDisplayDialog.removeWindowListener(this);
    usrDisplayDialog.setVisible(false);
    usrDisplayDialog.dispose();
    usrDisplayDialog.removeAll();
    usrDisplayDialog.getRootPane().getActionMap().clear();
    usrDisplayDialog.getRootPane().getInputMap().clear();
    usrDisplayDialog = null;

    keineFilter = removeListener(keineFilter);
    memberFilter = removeListener(memberFilter);

    keineAuswahl = removeListener(keineAuswahl);
    gebAuswahl = removeListener(gebAuswahl);
    bgrAuswahl = removeListener(bgrAuswahl);

    showUsername = removeListener(showUsername);
    showNachname = removeListener(showNachname);
    showVorname = removeListener(showVorname);
    showEmail = removeListener(showEmail);

    buttonPanel.removeActionListener(this);
    if (neuBut != null) {
      neuBut.removeActionListener(this);
      neuBut = null;
    }
    buttonPanel = null;

    addButton = null;
    removeButton = null;
  }

  /**
   * Returns null so a caller can detach and clear a field in one assignment.
   */
  private JRadioButton removeListener(JRadioButton rb) {
    if (rb != null) {
      rb.removeItemListener(this);
    }
    return null;
  }

  /**
   * Adds the add/remove buttons and the chosen list. Both buttons start disabled; selectingInTree
   * and the list selection listener enable them later.
   */
  private void addBoxToPanel(JPanel contentPanel) {

    addButton = new JButton(new AbstractAction(buttonAddUserText) {
      private static final long serialVersionUID = 1L;

      public void actionPerformed(ActionEvent e) {
        addButtonPressed(this);
      }
    });
    addButton.setEnabled(false);
    addButton.setName("->");
    removeButton = new JButton(new AbstractAction(buttonRemoveUserText) {
      private static final long serialVersionUID = 1L;

      public void actionPerformed(ActionEvent e) {
        removeButtonPressed(this);
      }
    });
    removeButton.setEnabled(false);
    removeButton.setName("<-");
    contentPanel.add(addButton, "2,6");
    contentPanel.add(removeButton, "2,8");

    chosenField = new JList();
    listModel = new DefaultListModel();
    chosenField.setModel(listModel);
    chosenField.addListSelectionListener(this);
    chosenField.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // Double-clicking an entry that is already selected removes it via the remove button; the
    // index check ignores clicks below the last entry.
    chosenField.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent evt) {
        JList list = (JList)evt.getSource();
        if (evt.getClickCount() >= 2) {
          int index = list.locationToIndex(evt.getPoint());
          if ((index != -1) && (index == list.getSelectedIndex())) {
            removeButton.doClick();
          }
        }
      }
    });
    contentPanel.add(new JScrollPane(chosenField), "4,6,5,10");

  }

  /**
   * Adds the selected tree user to the chosen list and selects the new entry. The action identity
   * check makes sure the call came from this button's own action. Calling selectingInTree
   * afterwards disables the add button, because the user is now in the list.
   */
  private void addButtonPressed(AbstractAction obj) {
    if (addButton.getAction() == obj) {
      TreePath tp = tree.getSelectionModel().getSelectionPath();
      if (tp != null) {
        MutableTreeNode node = (MutableTreeNode)tp.getLastPathComponent();
        if (node instanceof UserNode) {
          UserModel user = ((UserNode)node).getUserObject();
          ListModelEntry entry = new ListModelEntry(user);
          entry.setDisplayString(user.getEmail());
          listModel.addElement(entry);
          chosenField.setSelectedIndex(listModel.size() - 1);
          selectingInTree(node);
        }
      }
    }
  }

  /**
   * Requires a selected list entry, which the list selection listener ensures by enabling this
   * button only then. After removal the selection stays at the same index, or moves to the new
   * last entry; for example, removing index 2 of three entries selects index 1. selectingInTree
   * then re-enables adding the tree's user.
   */
  private void removeButtonPressed(AbstractAction obj) {
    if (removeButton.getAction() == obj) {
      int selIndex = chosenField.getSelectedIndex();
      listModel.removeElementAt(selIndex);
      if (listModel.size() > selIndex) {
        chosenField.setSelectedIndex(selIndex);
      } else {
        if (listModel.size() > 0) {
          chosenField.setSelectedIndex(listModel.size() - 1);
        }
      }
      TreePath tp = tree.getSelectionModel().getSelectionPath();
      if (tp != null) {
        MutableTreeNode node = (MutableTreeNode)tp.getLastPathComponent();
        if (node instanceof UserNode) {
          selectingInTree(node);
        }
      }
    }
  }

  /**
   * Builds the search field above a scrolling tree. The tree starts without a model, has a hidden
   * root, and allows a single selection.
   */
  public JPanel getTreePanel() {

    double[] cols =
    {
        -1
    };
    double[] rows =
    {
        -2, 10,
        -1
    };
    JPanel panel = new JPanel(new TableLayout(cols, rows));
    suchText = new JTextField();
    suchText.setName("suchen");
    panel.add(suchText, "0,0");

    tree = new JTree((TreeNode)null);
    tree.setName("UserTree");
    tree.setRootVisible(false);
    tree.setShowsRootHandles(true);

    tree.setBorder(UtilFunctions.EMPTY_TREE_BORDER);
    tree.setCellRenderer(new UserSelectionTreeRenderer(this));
    tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

    treePane = new JScrollPane();
    treePane.setMinimumSize(new Dimension(20, 20));
    treePane.setPreferredSize(new Dimension(250, 80));
    treePane.setViewportView(tree);
    panel.add(treePane, "0,2");
    return panel;
  }

  /**
   * With the panel's button at index 4 enabled, Enter on a unit clears the search and toggles its
   * expansion. On a user it adds from the tree, and on the list it removes the selected entry or
   * presses that button when nothing is selected. If the button is disabled, either a "Neu" action
   * is fired through actionPerformed or the dialog is closed.
   */
  private void handleEnterKey() {
    if (buttonPanel != null && buttonPanel.getButton(4).isEnabled()) {
      TreePath tp = tree.getSelectionModel().getSelectionPath();
      if (tp != null && tp.getLastPathComponent() instanceof UnitNode) {
        new TextSetter("", "", suchText, this);
        if (tree.isExpanded(tp)) {
          tree.collapsePath(tp);
        } else {
          tree.expandPath(tp);
        }
      } else {
        if (tree.isFocusOwner()) {
          addButton.doClick();
        } else if (chosenField.isFocusOwner()) {
          if (chosenField.getSelectedIndex() != -1) {
            removeButton.doClick();
          } else {
            buttonPanel.getButton(4).doClick();
          }
        }
      }
      // Pressing a button may have run cleanUp, leaving the fields null.
      if (usrDisplayDialog == null) {
        // Dialog Closes; avoid to use any components!!!
        return;
      }
    } else if (neuBut != null) {
      actionPerformed(new ActionEvent(neuBut, 0, "Neu"));
    } else {
      cleanUp();
    }
  }

  private JRadioButton getRadioButton(String showString, ButtonGroup group, boolean slected) {
    JRadioButton rb = new JRadioButton(showString);
    rb.setSelected(slected);
    rb.addItemListener(this);
    rb.setName(showString);
    group.add(rb);
    return rb;
  }

  /**
   * Only SELECTED events are handled, because a ButtonGroup also fires DESELECTED for the button
   * losing its selection. Each button passes its fixed value and keeps the other two settings. The
   * search text is then selected and focused for further typing.
   */
  public void itemStateChanged(ItemEvent evt) {
    if (evt.getStateChange() == ItemEvent.SELECTED) {
      Object source = evt.getSource();
      if (source == keineAuswahl) {
        strukturChanged(0, nodeDisplay, emailSettings);
      } else if (source == gebAuswahl) {
        strukturChanged(4, nodeDisplay, emailSettings);
      } else if (source == bgrAuswahl) {
        strukturChanged(8, nodeDisplay, emailSettings);
      } else if (source == showUsername) {
        strukturChanged(baumStruktur, 0, emailSettings);
      } else if (source == showNachname) {
        strukturChanged(baumStruktur, 1, emailSettings);
      } else if (source == showVorname) {
        strukturChanged(baumStruktur, 2, emailSettings);
      } else if (source == showEmail) {
        strukturChanged(baumStruktur, 3, emailSettings);
      } else if (source == keineFilter) {
        strukturChanged(baumStruktur, nodeDisplay, WITHOUT_FILTER);
      } else if (source == memberFilter) {
        strukturChanged(baumStruktur, nodeDisplay, RESOURCE_FILTER);
      }
      if (suchText != null) {
        suchText.setSelectionStart(0);
        suchText.setSelectionEnd(suchText.getText().length());
        suchText.requestFocus();
      }
    }
  }

  /**
   * Registers a new user so that the next executeWork includes it; the tree is not updated
   * directly, because defModel is set to null. Nothing happens before prepareData has run. The
   * user joins the member set only if the member set exists and the email is longer than nine
   * characters.
   */
  public void addNew(UserModel user, boolean isResMember) {
    if (!isTreeStrukturInitialized()) {
      return;
    }
    UserNode node = new UserNode(user);
    setName(node, nodeDisplay);
    displayableNodes.put(user.getUsrId(), node);
    if (isResMember && memberNodes != null) {
      if (user.getEmail() != null && user.getEmail().length() > 9) {
        memberNodes.put(user.getUsrId(), node);
      }
    }
    defModel = null;
  }

  /**
   * wird von außen gesetzt, wenn bei einem Benutzer tatsächlich daten geant wurden.
   * Diese Informationen sollen in irgendeiner Weise sofort sichtbar sein
   */
  public void noticeChange(int usrID, int changesFlag, UserDataTab toread) {
    if (!isTreeStrukturInitialized()) {
      return;
    }
    // Deleted users leave both maps and, if their node hangs under the current root either
    // directly or through a unit, the tree. The comparison with rootNode skips nodes that belong
    // to an older model.
    UserNode node = displayableNodes.get(usrID);
    if (node != null) {
      if (node.getUserObject().isDeleted()) {
        displayableNodes.remove(usrID);
        if (memberNodes != null) {
          memberNodes.remove(usrID);
        }
        if (defModel == null) {
          return;
        }
        TreeNode parent = node.getParent();
        if (parent != null) {
          if (parent instanceof UserSelectionRootNode) {
            if (node.getParent() == rootNode) {
              rootNode.remove(node);
            }
          } else if (parent instanceof UnitNode) {
            if (parent.getParent() == rootNode) {
              UnitNode parentN = (UnitNode)parent;
              parentN.remove(node);
            }
          }
          if (defModel != null) {
            defModel.nodeStructureChanged(parent);
          }
        }
      } else {
        // for faster local changes
        if (toread != null) {
          UserModel user = node.getUserObject();
          // Copies changed fields from toread into the cached user, according to the flag bits
          // 0x02, 0x04, 0x08, 16 and 32.
          if ((changesFlag & 0x02) > 0) {
            user.setSurname(toread.getField(2).getStringValue()); //get surname
          }
          if ((changesFlag & 0x04) > 0) {
            user.setFirstname(toread.getField(3).getStringValue()); //get firstname
          }
          if ((changesFlag & 0x08) > 0) {
            user.setEmail(toread.getField(9).getStringValue()); // get Email
          }
          if ((changesFlag & 0x10) > 0) {
            DataObject daoGeb = (DataObject)toread.getField(4).getValue();
            user.setCustomer((CustomerModel)cache.getCustomer(daoGeb.key));
          }
          if ((changesFlag & 0x20) > 0) {
            DataObject daoBg = (DataObject)toread.getField(5).getValue();
            user.setUsergroup(cache.getUsergroup(daoBg.key));
          }
        }

        // if we need to resort or change the visible string
        boolean rename = false;
        boolean changeGroup = false;
        // Display text changes when bits 0x01 to 0x04 are set in display modes 0 to 2, or bits
        // 0x01 or 0x08 in the email view (9 = 0x01 | 0x08). A customer or group change matters
        // only when the tree is grouped by that unit.
        if (((changesFlag & 7) != 0) && !(nodeDisplay >= 3)) {
          rename = true;
        }
        if (((changesFlag & 9) != 0) && (nodeDisplay == 3)) {
          rename = true;
        }
        if (((changesFlag & (GEB_CHANGED)) != 0) && (baumStruktur == 4)) {
          changeGroup = true;
        }
        if ((((changesFlag & BG_CHANGED)) != 0) && (baumStruktur == 8)) {
          changeGroup = true;
        }

        if (rename) {
          setName(node, nodeDisplay);
        }

        if (defModel == null) {
          return;
        }

        // A group change cannot be shown by re-sorting, so the model is dropped for a rebuild. A
        // rename re-sorts only the node's siblings and notifies the model for that parent.
        if (changeGroup) {
          defModel = null;
        } else if (rename) {
          if (node.getParent() == null) {
            // nur ungeordnet möglich sein
          } else if (node.getParent() instanceof UserSelectionRootNode) {
            if (node.getParent() == rootNode) {
              Arrays.sort(rootNode.getUsers(), generateComparator());
              defModel.nodeStructureChanged(rootNode);
            }
          } else if (node.getParent() instanceof UnitNode) {
            if (node.getParent().getParent() == rootNode) {
              Arrays.sort(((UnitNode)node.getParent()).getChildren(), generateComparator());
              defModel.nodeStructureChanged(node.getParent());
            }
          }
        }
      }
    }
  }

  /**
   * Sorts by the same text the tree shows, using the client collator. Entries carrying the no-mail
   * prefix compare as the empty string, so their names do not affect their order among each other.
   */
  private UserNodeComparator generateComparator() {
    UserComparator userComparator = new UserComparator(nodeDisplay, HelpDeskClient.getCollator()) {
      @Override
      protected String getCompareValue(UserModel user, boolean secondCompare) {
        String display = MultiUserSelection.this.getDisplayText(nodeDisplay, user);
        if (display.startsWith(NO_MAIL)) {
          return NOTHING;
        }
        return display;
      }
    };
    return new UserNodeComparator(userComparator);
  }

  /**
   * gruppierung decides whether typ is taken as the grouping value (0, 4, 8) or as the display
   * mode (0 to 3).
   */
  public void strukturChanged(int typ, boolean gruppierung) {
    if (gruppierung) {
      strukturChanged(typ, nodeDisplay, emailSettings);
    } else {
      strukturChanged(baumStruktur, typ, emailSettings);
    }
  }

  /**
   * Applies one change per call, checked in this order: a new grouping rebuilds the tree, a new
   * filter rebuilds it, and otherwise the display mode is applied in place by renaming all nodes
   * and re-sorting each sibling array. The packed settings are then saved, and the chosen list
   * model is reassigned and repainted with its selection kept.
   */
  public void strukturChanged(int treeStruktur, int display, int displayFilter) {
    if (treeStruktur != baumStruktur) {
      baumStruktur = treeStruktur;
      treeStrukturChanged();
    } else if (displayFilter != emailSettings) {
      emailSettings = displayFilter;
      treeStrukturChanged();
    } else {
      nodeDisplay = display;
      int[] keys = displayableNodes.getAllKeys();
      for (int i = 0; i < keys.length; i++) {
        UserNode node = displayableNodes.get(keys[i]);
        setName(node, nodeDisplay);
      }
      UserNode usr = getSelectedUserNode();
      if (baumStruktur == 0) {
        Arrays.sort(rootNode.getUsers(), generateComparator());
        ((DefaultTreeModel)tree.getModel()).nodeStructureChanged(rootNode);
      } else {
        for (int i = 0; i < rootNode.getChildCount(); i++) {
          UnitNode org = (UnitNode)rootNode.getChildAt(i);
          Arrays.sort(org.getChildren(), generateComparator());
          ((DefaultTreeModel)tree.getModel()).nodeStructureChanged(org);
        }
      }
      setNodeSelectedAndVisible(usr);
    }
    // Example: grouping 8, display 2 and filter 16 are saved as 26.
    instance.setUserOption(SHOW_TYP, String.valueOf(baumStruktur + nodeDisplay + emailSettings));
    int selectedRow = chosenField.getSelectedIndex();
    chosenField.setModel(chosenField.getModel());
    chosenField.setSelectedIndex(selectedRow);
    chosenField.repaint();
  }

  /**
   * Built once from the client's membership map: a displayable user belongs to the set when the
   * map has an entry for its id. Later calls return the cached set, which addNew extends.
   */
  private TypespecificIntMap<UserNode> getResourceNodes() {
    TypespecificIntMap<ArrayList<int[]>> allResourceMembers = instance.getMemberShips();
    if (memberNodes == null) {
      int[] keys = displayableNodes.getAllKeys();
      memberNodes = new TypespecificIntMap<UserNode>(128);
      for (int i = 0; i < keys.length; i++) {
        UserNode node = displayableNodes.get(keys[i]);
        if (allResourceMembers.get(keys[i]) != null) {
          memberNodes.put(node.getUserObject().getUsrId(), node);
        }
      }
    }
    return memberNodes;
  }

  /**
   * Non-empty chosen list; selectingInTree uses it to choose the state passed to the button panel.
   */
  private boolean emailAddrsAvailable() {
    return listModel.size() > 0;
  }

  public void actionPerformed(ActionEvent evt) {

    String actionCommand = evt.getActionCommand();
    if ("BUTTON_OK".equals(actionCommand)) {
      successful = true;
      cleanUp();
    } else if ("BUTTON_CANCEL".equals(actionCommand)) {
      cleanUp();
    } else if ("BUTTON_HELP".equals(actionCommand)) {
      help();
    }

  }

  public void help() {
    instance.showHelp("multi-user", usrDisplayDialog);
  }

  /**
   * Returns the chosen users in list order after OK, and null after cancel, Escape or closing the
   * window.
   */
  public List<User> getSelectedUsers() {
    if (successful) {
      List<User> result = new ArrayList<User>();
      for (int i = 0; i < listModel.size(); i++) {
        result.add(((ListModelEntry)listModel.elementAt(i)).getUser());
      }
      return result;
    }
    return null;
  }

  /**
   * The expansion state is stored on the unit node itself, so sortItems and the rebuild code can
   * reopen the same units.
   */
  public void treeExpanded(TreeExpansionEvent event) {
    Object lastPathComponent = event.getPath().getLastPathComponent();
    if (lastPathComponent instanceof UnitNode) {
      ((UnitNode)lastPathComponent).setExpanded(true);
    }
  }

  public void treeCollapsed(TreeExpansionEvent event) {
    Object lastPathComponent = event.getPath().getLastPathComponent();
    if (lastPathComponent instanceof UnitNode) {
      ((UnitNode)lastPathComponent).setExpanded(false);
    }
  }

  /**
   * Rebuilds the model after a grouping or filter change while keeping the selected user.
   * expansionNeeded is read from the old root before getTreeStruktur replaces it; units marked
   * expanded by sortItems are then reopened.
   */
  public void treeStrukturChanged() {
    UserNode usr = getSelectedUserNode();

    boolean expansionNeeded =
        rootNode != null && rootNode.getTreeStructureType() > 0 && baumStruktur == rootNode.getTreeStructureType();
    defModel = new DefaultTreeModel(getTreeStruktur(false), false);
    tree.setModel(defModel);
    if (expansionNeeded) {
      for (int i = 0; i < rootNode.getChildCount(); i++) {
        UnitNode org = (UnitNode)rootNode.getChildAt(i);

        if (org.isExpanded()) {
          TreePath path = new TreePath(new TreeNode[] {
              rootNode, org
          });
          tree.expandPath(path);
        }
      }
    }
    setNodeSelectedAndVisible(usr);
  }

  private MutableTreeNode getSelectedNode() {
    TreePath tp = tree.getSelectionModel().getSelectionPath();
    if (tp != null) {
      return (MutableTreeNode)tp.getLastPathComponent();
    }
    return null;
  }

  private UserNode getSelectedUserNode() {
    MutableTreeNode node = getSelectedNode();
    if (node != null) {
      if (node instanceof UserNode) {
        return (UserNode)node;
      }
    }
    return null;
  }

  /**
   * auf zwei verschiedene Arten verwenden:
   * 1. usr ist der ausgewählte Benutzer oder
   * 2. die Struktur des Trees hat sich geändert und die Liste muss neu sortiert werden
   */
  private void setNodeSelectedAndVisible(UserNode usr) {
    if (usr != null) {
      TreePath path; // will be filled
      if (usr.getParent() == null) {
        path = new TreePath(((DefaultTreeModel)tree.getModel()).getPathToRoot(usr));
      } else if (baumStruktur == 0) {
        path = new TreePath(new TreeNode[] {
            usr.getParent(), usr
        });
      } else {
        path = new TreePath(new TreeNode[] {
            rootNode, usr.getParent(), usr
        });
      }

      TypespecificIntMap<UserNode> availableNodes = getAvailableNodes();
      List<UserNode> list = availableNodes.getValueList();
      // compare by user id
      boolean userIsStillAvailable = false;
      for (UserNode u : list) {
        if (u.getUserObject().getUsrId() == usr.getUserObject().getUsrId()) {
          userIsStillAvailable = true;
          break;
        }
      }
      if (userIsStillAvailable) {
        tree.setSelectionPath(path);
        setNodeVisible(path);
      } else {
        selectingInTree(null);
      }
    }

  }

  /**
   * Scrolls only when the row lies outside a band of a quarter of the visible row count around the
   * viewport centre, then centres it. Example: 200 px visible, rows of 20 px and scroll 0 give
   * displayCount 10 and centre row 5, so rows 3 to 7 stay put; row 15 scrolls to (15-5)*20 = 200,
   * clamped to between 0 and rowCount*20-200.
   */
  private void setNodeVisible(TreePath path) {

    JScrollBar vScroll = treePane.getVerticalScrollBar();
    if (vScroll.isVisible()) {
      int row = tree.getRowForPath(path);
      int rowHeight = tree.getRowHeight();
      int scrollValue = vScroll.getValue();
      int horizontalHeight = treePane.getHorizontalScrollBar().isVisible() ? treePane.getHorizontalScrollBar().getHeight() : 0;
      Insets treeIns = UtilFunctions.EMPTY_TREE_BORDER.getBorderInsets();
      Insets paneIns = treePane.getBorder().getBorderInsets(treePane);
      int visibleHeigth = treePane.getHeight() - horizontalHeight - treeIns.top - treeIns.bottom - paneIns.top - paneIns.bottom;
      int displayCount = visibleHeigth / tree.getRowHeight();
      int mitte = (visibleHeigth / 2 + scrollValue) / rowHeight;
      if ((row < mitte - displayCount / 4) || (row > mitte + displayCount / 4)) {

        int newScrollValue = (row - displayCount / 2) * rowHeight;
        int max = tree.getRowCount() * rowHeight - visibleHeigth;
        if (newScrollValue < 0) {
          newScrollValue = 0;
        } else if (newScrollValue > max) {
          newScrollValue = max;
        }
        if (scrollValue != newScrollValue) {
          vScroll.setValue(newScrollValue);
        }
      }
    }
  }

  /**
   * Runs once the window opens. It prepares the nodes, builds a model unless an existing one
   * matches the current packed settings, and reopens remembered units. Listeners are added only
   * after the model is set, so the setup does not reach the selection and document handlers.
   * Finally it selects the user with id toSelect if it is displayable.
   */
  public void executeWork() {
    boolean rename = prepareData();
    if (defModel == null || rootNode.getStructureType() != getCurrentTyp()) {
      defModel = new DefaultTreeModel(getTreeStruktur(rename), false);
    }
    tree.setModel(defModel);
    if (baumStruktur != 0) {
      for (int i = 0; i < rootNode.getChildCount(); i++) {
        UnitNode org = (UnitNode)rootNode.getChildAt(i);
        if (org.isExpanded()) {
          TreePath path = new TreePath(new TreeNode[] {
              rootNode, org
          });
          tree.expandPath(path);
        }
      }
    }

    treeSelection = null;

    tree.addTreeExpansionListener(this);
    tree.addTreeSelectionListener(this);

    selectUserWithID(toSelect);
    inputText = NOTHING;
    suchText.addKeyListener(this);
    suchText.getDocument().addDocumentListener(this);
    suchText.requestFocusInWindow();
    tree.addMouseListener(this);
  }

  public void selectUserWithID(int userID) {
    UserNode selNode = displayableNodes.get(userID);
    if (selNode != null) {
      setNodeSelectedAndVisible(selNode);
    }
  }

  /**
   * True once prepareData has built displayableNodes; addNew and noticeChange do nothing before
   * that.
   */
  public boolean isTreeStrukturInitialized() {
    return displayableNodes != null;
  }

  /**
   * sollte immer erfolgreich sein, da wir im Objekt auf UserNode beschränkt sind.
   * Nur Anpassungen an der Sortierung oder Struktur kann nötig sein
   *
   * @return true wenn die Sortierung evtl gekippt ist und neu sortiert werden muss
   */
  private boolean prepareData() {
    if (displayableNodes == null) {
      List<UserModel> users = cache.getValidUsersList();
      displayableNodes = new TypespecificIntMap<UserNode>(512);

      UserModel sessionOwner = instance.getSessionOwner();
      ArrayList<UsergroupModel> usergroups = new ArrayList<UsergroupModel>();
      usergroups.add(sessionOwner.getUsergroup());
      if (instance.isUserOfTyp(2)) {
        int[] values = UtilFunctions.konvertKommaSeperatedStringToIntArray(instance.getInstanceProperty("UsrBgrIDs"));
        for (int value : values) {
          usergroups.add(cache.getUsergroup(value));
        }
      }

      for (UserModel user : users) {
        if (filter == 0) {
          displayableNodes.put(user.getUsrId(), new UserNode(user));
        } else if (filter == 1) {
          if (user.getCustomer().equals(sessionOwner.getCustomer())) {
            displayableNodes.put(user.getUsrId(), new UserNode(user));
          }
        } else { // wenn hier mehr befüllt werden sollen, dann hier weitermachen
          if (usergroups.indexOf(user.getUsergroup()) > -1) {
            displayableNodes.put(user.getUsrId(), new UserNode(user));
          }
        }
      }

      int[] keys = displayableNodes.getAllKeys();
      for (int key : keys) {
        setName(displayableNodes.get(key), nodeDisplay);
      }
      return false; // warten auf user
    }
    return true;// wir haben alles notwendige
  }

  public int getTreeStructure() {
    return baumStruktur;
  }

  /**
   * Selects the node found for the search text: user nodes go through setNodeSelectedAndVisible,
   * and unit nodes get the path root to unit.
   */
  public MutableTreeNode findMatchingNode(String toFind, MutableTreeNode[] forSearch) {

    // An empty forSearch gives null, since there is nothing to select. If the found element
    // still sorts below the pattern, the next element is the first candidate that can start with
    // it. For example, with ["anna","bernd","carl"] and "be", the search stops at "anna" and the
    // step selects "bernd".
    if (forSearch.length == 0) {
      return null;
    }
    int index = rekursiveSuche(toFind, forSearch, 0, forSearch.length - 1);
    MutableTreeNode nodeToSelect = forSearch[index];
    String text = nodeToSelect.toString();
    if (compareMatchingStart(text, toFind) < 0) {
      if (index < forSearch.length - 1) {
        nodeToSelect = forSearch[index + 1];
      }
    }

    if (nodeToSelect instanceof UserNode) {
      setNodeSelectedAndVisible((UserNode)nodeToSelect);
    } else {
      TreePath path = new TreePath(new TreeNode[] {
          rootNode, nodeToSelect
      });
      tree.setSelectionPath(path);
      setNodeVisible(path);
    }
    return nodeToSelect;
  }

  /**
   * Binary search for the last element not sorting above the pattern, narrowing first and last
   * until they are adjacent and then returning first. Example: ["anna","bernd","carl","dora"] and
   * "c" narrows to (1,3), then to (1,2), and returns 1 ("bernd"); findMatchingNode then steps on
   * to "carl". If the first element already sorts at or above the pattern, the search returns 0.
   */
  private int rekursiveSuche(String toFind, MutableTreeNode[] forSearch, int first, int last) {

    if ((first == last) || (first + 1) == last) {
      return first;
    }

    String min = forSearch[first].toString();
    String max = forSearch[last].toString();

    if (compareMatchingStart(max, toFind) <= 0) {
      return last;
    }

    if (compareMatchingStart(min, toFind) >= 0) {
      return first;
    }

    int mitte = (first + last) / 2;
    String middle = forSearch[mitte].toString();

    if (compareMatchingStart(middle, toFind) <= 0) {
      return rekursiveSuche(toFind, forSearch, mitte, last);
    }

    return rekursiveSuche(toFind, forSearch, first, mitte);

  }

  /**
   * Collator comparison in which null counts as the empty string and every entry with the no-mail
   * prefix sorts below any pattern.
   */
  private static int compareMatchingStart(String compareString, String patternString) {
    if (compareString == null) {
      compareString = NOTHING;
    }
    if (compareString.startsWith(NO_MAIL)) {
      return -1; // behandle alle 'Email: Keine...' als kleiner als alles andere
    }
    return HelpDeskClient.getCollator().compare(compareString, patternString);
  }

  public void windowActivated(WindowEvent e) {
  }

  public void windowClosed(WindowEvent e) {
  }

  public void windowClosing(WindowEvent e) {
    cleanUp();
  }

  public void windowDeactivated(WindowEvent e) {
  }

  public void windowDeiconified(WindowEvent e) {
  }

  public void windowIconified(WindowEvent e) {
  }

  /**
   * The tree is filled here rather than in showUsersDialog, which is blocked in setVisible while
   * the dialog is open.
   */
  public void windowOpened(WindowEvent e) {
    executeWork();
  }

  public void insertUpdate(DocumentEvent e) {
    handleDocumentChange();
  }

  public void changedUpdate(DocumentEvent e) {
    handleDocumentChange();
  }

  /**
   * Emptying the field resets inputText and skips the search. Other deletions are also skipped
   * when the remaining text equals the last processed input.
   */
  public void removeUpdate(DocumentEvent e) {
    String str = suchText.getText().toLowerCase();
    if (str.length() == 0) {
      inputText = str;
    }
    if (str.equals(inputText)) {
      return;
    }
    handleDocumentChange();
  }

  /**
   * Type-ahead: compares the lowercased field text with inputText and the selected node. A shorter
   * text searches again from scratch. A text that still prefixes the selected node keeps the
   * selection and passes the node text and typed prefix to TextSetter for completion. Otherwise a
   * new match is searched among all users (flat tree), the selected user's siblings, an expanded
   * unit's children for a single character, or the units.
   */
  private void handleDocumentChange() {
    String test = suchText.getText().toLowerCase();
    MutableTreeNode selctedNode = null;
    TreePath tp = tree.getSelectionPath();
    if (tp != null) {
      selctedNode = (MutableTreeNode)tp.getLastPathComponent();
    }

    if (selctedNode != null) {
      String text = selctedNode.toString();
      if (test.length() < inputText.length()) {
        inputText = test;
        if (baumStruktur == 0) {
          selctedNode = findMatchingNode(test, rootNode.getUsers());
        } else if (selctedNode instanceof UserNode) {
          // A selected user in a grouped tree always has a UnitNode parent, so its siblings are
          // searched.
          selctedNode = findMatchingNode(test, ((UnitNode)selctedNode.getParent()).getChildren());
        } else {
          selctedNode = findMatchingNode(test, rootNode.getUnits());
        }

      } else {
        if (text.toLowerCase().startsWith(test)) {
          if ((text.length() > test.length()) && (test.length() >= inputText.length())) {
            new TextSetter(text, test, suchText, this);
          } else if (text.length() == test.length()) {
            new TextSetter(test, test, suchText, this);
          }
          inputText = test;
        } else {

          inputText = test;
          MutableTreeNode node;

          if (baumStruktur == 0) {
            node = findMatchingNode(inputText, rootNode.getUsers());
          } else if (selctedNode instanceof UserNode) {
            node = findMatchingNode(inputText, ((UnitNode)selctedNode.getParent()).getChildren());
          } else if (inputText.length() == 1 && ((UnitNode)selctedNode).isExpanded()) {
            node = findMatchingNode(inputText, ((UnitNode)selctedNode).getChildren());
          } else {
            node = findMatchingNode(inputText, rootNode.getUnits());
          }

          text = node != null ? node.toString() : NOTHING;
          if (text.toLowerCase().startsWith(inputText)) {
            if (text.length() > inputText.length()) {
              new TextSetter(text, inputText, suchText, this);
            } else if (text.length() == inputText.length()) {
              new TextSetter(inputText, inputText, suchText, this);
            }
          }
        }
      }
    } else {
      // With nothing selected, the search covers all users or all units, and only a longer match
      // is completed in the field.
      inputText = test;
      MutableTreeNode node = findMatchingNode(inputText, baumStruktur == 0 ? rootNode.getUsers() : rootNode.getUnits());
      String text = node != null ? node.toString() : NOTHING;
      if (text.toLowerCase().startsWith(inputText)) {
        if (text.length() > inputText.length()) {
          new TextSetter(text, inputText, suchText, this);
        }
      }

    }
    if (buttonPanel != null) {
      if (test.length() > 0) {
        buttonPanel.setSaveButtonState(4);
      }
    }
  }

  public void keyReleased(KeyEvent evt) {
  }

  public void keyTyped(KeyEvent evt) {
  }

  /**
   * Keys pressed in the search field drive the tree. Enter adds the selected user when the text
   * matches it, or when the field is empty and focused; on a unit it collapses the unit or selects
   * its first child. Arrow and page keys are forwarded to the tree, except that an arrow key with
   * no selection first selects the topmost visible row.
   */
  public void keyPressed(KeyEvent evt) {
    switch (evt.getKeyCode()) {
      case KeyEvent.VK_ENTER: {
        MutableTreeNode node = getSelectedNode();
        if (node instanceof UserNode) {
          if (UserSelection.checkGermanEquals(suchText.getText(), node.toString())) {
            addButton.doClick();
            new TextSetter(NOTHING, NOTHING, suchText, this);
          } else if ((suchText.getText().length() == 0 && suchText.isFocusOwner())) {
            if (addButton.isEnabled()) {
              addButton.doClick();
              new TextSetter(NOTHING, NOTHING, suchText, this);
            } else {
              buttonPanel.getButton(4).doClick();
            }
          }
        } else if (node instanceof UnitNode) {
          UnitNode oNode = (UnitNode)node;
          TreePath tp = new TreePath(((DefaultTreeModel)tree.getModel()).getPathToRoot(oNode));
          if (tree.isExpanded(tp)) {
            tree.collapsePath(tp);
          } else {
            TreePath path = new TreePath(((DefaultTreeModel)tree.getModel()).getPathToRoot(node.getChildAt(0)));
            tree.setSelectionPath(path);
          }
          return;
        }
        if (suchText.getText().length() == 0 && suchText.isFocusOwner()) {
          buttonPanel.getButton(4).doClick();
        }
        break;
      }
      case KeyEvent.VK_UP:
      case KeyEvent.VK_DOWN:
      case KeyEvent.VK_PAGE_DOWN:
      case KeyEvent.VK_PAGE_UP: {
        if (tree.getSelectionCount() == 0 &&
            evt.getKeyCode() != KeyEvent.VK_PAGE_UP &&
            evt.getKeyCode() != KeyEvent.VK_PAGE_DOWN) {
          // x 4 and half a row below the scroll offset point at the first row in the viewport.
          tree.setSelectionPath(tree.getPathForLocation(4, treePane.getVerticalScrollBar().getValue() + tree.getRowHeight() / 2));
        } else {
          tree.dispatchEvent(evt);
          if (inputText.length() > 0 && evt.getKeyCode() == KeyEvent.VK_RIGHT) {
            if (treeSelection instanceof UnitNode) {
              if (((UnitNode)treeSelection).isExpanded()) {
                new TextSetter(NOTHING, NOTHING, suchText, this);
              }
            }
          }
        }
        break;
      }
      case KeyEvent.VK_LEFT:
      case KeyEvent.VK_RIGHT: {
        if (baumStruktur == 0) {
          return;
        }
        int pos = suchText.getCaretPosition();
        if (evt.getKeyCode() == KeyEvent.VK_RIGHT && pos < suchText.getText().length()) {
          return;
        }
        if (evt.getKeyCode() == KeyEvent.VK_LEFT && pos > 0) {
          return;
        }
        break;
      }
      default: {
        break;
      }
    }

  }

  /**
   * A double click on a user enables the panel's button at index 4 if needed and clears the
   * search, then clicks the add button.
   */
  public void mouseClicked(MouseEvent e) {
    if (e.getClickCount() >= 2 && buttonPanel != null) {
      UserNode sun = getSelectedUserNode();
      if (sun != null) {
        if (!buttonPanel.getButton(4).isEnabled()) {
          buttonPanel.getButton(4).setEnabled(true);
          new TextSetter(NOTHING, NOTHING, suchText, this);
        }
      }
      addButton.doClick();
    }
  }

  public void mouseEntered(MouseEvent e) {
  }

  public void mouseExited(MouseEvent e) {
  }

  public void mousePressed(MouseEvent e) {
  }

  public void mouseReleased(MouseEvent e) {
  }

  public void valueChanged(TreeSelectionEvent evt) {
    TreePath path = tree.getSelectionPath();
    Object newSelection = path != null ? path.getLastPathComponent() : null;
    selectingInTree(newSelection);
  }

  /**
   * Sets the button panel to state 0 only when the list is empty and no user is selected, else to
   * 4. Search text is cleared on a switch between a unit and a user. Adding is enabled for a user
   * with a non-empty email who is not yet in the list; the list check compares UserModel objects
   * by identity.
   */
  private void selectingInTree(Object newSelection) {
    if (buttonPanel != null) {
      int user = (!emailAddrsAvailable() && !(newSelection instanceof UserNode)) ? 0 : 4;
      buttonPanel.setSaveButtonState(user);
      if (addButton != null) {
        addButton.setEnabled(user != 0);
      }
    }
    if (suchText.getText().length() > 0) {
      if (treeSelection instanceof UnitNode) {
        if (newSelection instanceof UserNode) {
          new TextSetter(NOTHING, NOTHING, suchText, this);
        }
      } else {
        if (newSelection instanceof UnitNode && treeSelection instanceof UserNode) {
          new TextSetter(NOTHING, NOTHING, suchText, this);
        }
      }
    }
    treeSelection = newSelection;
    if (treeSelection instanceof UserNode) {
      UserModel obj = ((UserNode)treeSelection).getUserObject();
      if (obj != null) {
        boolean alreadyHaveThisOneSelected = false;
        for (int i = 0; i < listModel.size(); i++) {
          ListModelEntry el = (ListModelEntry)listModel.elementAt(i);
          if (obj == el.getUser()) {
            alreadyHaveThisOneSelected = true;
            break;
          }
        }
        String email = obj.getEmail() != null ? obj.getEmail() : NOTHING;
        boolean hasEmail = false;
        if (email.length() > 0) {
          hasEmail = true;
        }

        addButton.setEnabled(hasEmail && !alreadyHaveThisOneSelected);
      }
    } else if (treeSelection == null) {
      addButton.setEnabled(false);
    }
  }

  /**
   * Any filter value other than 16 shows all displayable users.
   */
  private TypespecificIntMap<UserNode> getAvailableNodes() {
    if (emailSettings == 0) {
      return displayableNodes;
    } if (emailSettings == RESOURCE_FILTER) {
      return getResourceNodes();
    } else {
      return displayableNodes; //nur der Grundfall sollte hier ankommen
    }
  }

  /**
   * Packs the current settings in the same disjoint bits as the profile integer, for example
   * 8|2|16 = 26; executeWork compares it with the type stored in the root to decide on a rebuild.
   */
  private int getCurrentTyp() {
    return baumStruktur | nodeDisplay | emailSettings;
  }

  /**
   * Builds a new root: the flat variant holds all available users sorted, and grouped variants are
   * built by sortItems. Both store the new root in rootNode.
   */
  private MutableTreeNode getTreeStruktur(boolean newNames) {
    TypespecificIntMap<UserNode> availableNodes = getAvailableNodes();
    if (baumStruktur == 0) {
      // einzige Variante ohne organisatorischeEinheiten
      int[] keys = availableNodes.getAllKeys();
      Vector<UserNode> displayObjects = new Vector<UserNode>(keys.length);
      for (int i = 0; i < keys.length; i++) {
        displayObjects.addElement(availableNodes.get(keys[i]));
      }
      return (rootNode = new UserSelectionRootNode(getSortedData(displayObjects, newNames), null, getCurrentTyp()));
    } else
    {
      return sortItems(availableNodes, baumStruktur, newNames);
    }
  }

  /**
   * Buckets the nodes by customer id when type is 4 and by user group id otherwise, makes one
   * sorted UnitNode per bucket, and sorts the units by their natural order. A unit keeps its
   * expansion state when the old root had the same grouping and contains a unit with the same key.
   */
  private MutableTreeNode sortItems(TypespecificIntMap<UserNode> availableNodes, int type, boolean newNames) {
    TypespecificIntMap<Vector<UserNode>> myOrgs = new TypespecificIntMap<Vector<UserNode>>(128);
    int[] keys = availableNodes.getAllKeys();
    for (int i = 0; i < keys.length; i++) {
      UserNode node = availableNodes.get(keys[i]);
      UserModel user = node.getUserObject();
      int parentKey = type == 4 ? user.getCustomer().getCustomerId() : user.getUsergroup().getGroupId();
      Vector<UserNode> orgData = myOrgs.get(parentKey);
      if (orgData == null) {
        orgData = new Vector<UserNode>();
        myOrgs.put(parentKey, orgData);
      }
      orgData.add(node);
    }
    int[] allOrgKeys = myOrgs.getAllKeys();
    UnitNode[] organisations = new UnitNode[allOrgKeys.length];
    for (int i = 0; i < allOrgKeys.length; i++) {
      ModelObject mo = type == 4 ? (ModelObject)cache.getCustomer(allOrgKeys[i]) : (ModelObject)cache.getUsergroup(allOrgKeys[i]);
      organisations[i] = new UnitNode(mo);
      organisations[i].setChildren(getSortedData(myOrgs.get(allOrgKeys[i]), newNames));
      myOrgs.put(allOrgKeys[i], null);

      if (rootNode != null && (rootNode.getStructureType() & 12) == type) {
        for (int n = 0; n < rootNode.getUnits().length; n++) {
          ModelObject other = rootNode.getUnits()[n].getUserObject();
          if (other.getKey() == mo.getKey()) {
            organisations[i].setExpanded(rootNode.getUnits()[n].isExpanded());
            break;
          }
        }
      }
    }

    Arrays.sort(organisations);
    rootNode = new UserSelectionRootNode(null, organisations, getCurrentTyp());
    return rootNode;
  }

  /**
   * With name set, each node's display text is recomputed; otherwise each node's parent link is
   * cleared. The result is sorted with the display comparator.
   */
  private UserNode[] getSortedData(Vector<UserNode> inData, boolean name) {
    UserNode[] toSort = new UserNode[inData.size()];
    for (int i = 0; i < inData.size(); i++) {
      toSort[i] = inData.elementAt(i);
      if (name) {
        setName(toSort[i], nodeDisplay);
      } else {
        toSort[i].setParent(null);
      }
    }
    Arrays.sort(toSort, generateComparator());
    return toSort;
  }

  /**
   * Joins two name parts with a separator when both are non-empty, else uses whichever is present,
   * else the default; none of the strings may be null. Example: ("Meier", ", ", "Anna", "?") gives
   * "Meier, Anna", and ("", ", ", "Anna", "?") gives "Anna".
   */
  public static void appendName(StringBuilder buf, String first, String trenner, String second, String defaultWert) {

    if (second.length() > 0 && first.length() > 0) {
      buf.append(first).append(trenner).append(second);
    } else {
      if (second.length() > 0) {
        buf.append(second);
      } else if (first.length() > 0) {
        buf.append(first);
      } else {
        buf.append(defaultWert);
      }
    }
  }

  /**
   * The remove button is usable only while a list entry is selected, which removeButtonPressed
   * requires.
   */
  public void valueChanged(ListSelectionEvent e) {
    removeButton.setEnabled(chosenField.getSelectedIndex() != -1);
  }

  public void setName(UserNode userNode, int typ) {
    UserModel user = userNode.getUserObject();
    String text = getDisplayText(typ, user);
    userNode.setDisplayText(text);
  }

  /**
   * Outside the email view, the address, or the translated no-email text, is appended in angle
   * brackets. In the email view, a user without a valid address gets the no-mail prefix instead,
   * and one with a valid address keeps the base text.
   */
  private String getDisplayText(int typ, UserModel user) {
    String text = UserSelection.getDisplayText(user, typ);
    boolean hasEmail = Email.checkAddressString(user.getEmail());
    if (typ != TYP_SPERR) {
      text += " <";
      text += (hasEmail ? user.getEmail() : HelpDeskClient.getTranslation("KeineEmail"));
      text += ">";
    } else if (!hasEmail) {
      text = NO_MAIL + text;
    }
    return text;
  }
}
