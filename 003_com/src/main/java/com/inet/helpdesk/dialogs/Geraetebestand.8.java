package com.inet.helpdesk.dialogs;

import com.inet.guilib.AsyncWorker;
import com.inet.helpdesk.components.ControllerButtonPanel;
import com.inet.helpdesk.components.tree.SorterTreeNode;
import com.inet.helpdesk.core.DataChangeListener;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.Changeable;
import com.inet.helpdesk.db.DataEditHandler;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.dialogs.inventory.DeviceObject;
import com.inet.helpdesk.dialogs.inventory.ITreeStructure;
import com.inet.helpdesk.dialogs.inventory.OrgObject;
import com.inet.helpdesk.dialogs.inventory.UserViewStructure;
import com.inet.helpdesk.dialogs.orderdata.model.UserModel;
import com.inet.helpdesk.dialogs.reports.ReportWindow;
import com.inet.helpdesk.dialogs.subdlgs.TicketUserDataTab;
import com.inet.helpdesk.shared.communication.CopyDeleteDevices;
import com.inet.helpdesk.shared.search.rpc.UserListEntry2;
import com.inet.helpdesk.shared.util.TypespecificIntMap;
import com.inet.helpdesk.usersearch.DbFieldValuesUserSearchPanelController;
import com.inet.helpdesk.util.CommandHandler;
import com.inet.helpdesk.util.UserDataChangeListener;
import com.inet.helpdesk.util.UserDataUtilities;
import inet.HelpDeskClient;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;
import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class Geraetebestand extends HelpDeskDialog
  implements DataChangeListener, UserDataChangeListener, DbFieldValuesUserSearchPanelController.NewUserCreator
{
  private ControllerButtonPanel buttonPanel;
  private AbstractButton buttonZoom;
  private JMenu menuNewRequest;
  private JMenuItem menuEditDevice;
  private JMenuItem menuDelDevice;
  private JMenuItem menuNewDevice;
  private JMenuItem menuCopyDevice;
  private JMenuItem menuCutDevice;
  private JMenuItem menuPasteDevice;
  private JMenuItem menuClearSearch;
  private JTabbedPane tab;
  private JPanel gerTab;
  private TicketUserDataTab ticketUserDataTab;
  private DataEditHandler userDataHandler;
  private TypespecificIntMap<SorterTreeNode> mapOfDevicesNodes = new TypespecificIntMap<>();
  private Vector<Integer> filterIds = new Vector<>();
  private String currentTreeStructur = "MenBestand1";
  private HashMap<Integer, UserModel> existingUsers = new HashMap<>();
  private String currentWhereClause = null;
  private SorterTreeNode currentNode = null;
  private ITreeStructure treeStructur;
  private String additionalColumn = "";
  private boolean dataSaveable = true;
  /**
   * Both stay -1 until controllDataSet runs, and handleReConnect compares them to decide on a
   * reload.
   */
  private int currentDeviceCount = -1;
  private int currentDeviceMaxID = -1;
  private Thread loadingthread;
  /**
   * -1 means no device is waiting to be shown.
   */
  private int rememberedgerid = -1;
  private int currentUserID = -1;
  /**
   * Clipboard for cut and paste. Either node being set enables paste.
   */
  private SorterTreeNode cuttedNode = null;
  private SorterTreeNode copiedNode = null;
  private CachedDataDisposer cache;
  private CopyDeleteDevices afterCopyDeleteHandler;

  public void print()
  {
    Integer userId = -1;
    String sql = null;
    int gerid = -1;
    if (this.currentNode != null) {
      gerid = this.treeStructur.getGeraeteID(this.currentNode);
      userId = this.treeStructur.getUserID(this.currentNode);
      sql = this.treeStructur.getNodeSQL(this.currentNode);
    }
    String search = this.currentWhereClause == null ? "" : this.currentWhereClause;
    String callString = "";
    // A device node gives a single-device report and clears both the search and the node SQL. A
    // user node gives that user's report. Otherwise the report depends on the tree view.
    if (gerid != -1) {
      callString = getStartClass().getReportPrefix() + "Geraet.rpt&prompt0=" + gerid;

      search = "";
      sql = "";
    } else if ((userId != null) && (userId.intValue() > -1)) {
      callString = getStartClass().getReportPrefix() + "GeraeteUsers.rpt&prompt0=[" + userId + "]";
    }
    else {
      callString = getStartClass().getReportPrefix() + getReportDescriptionString();
    }

    // The node SQL is added to the search with AND, unless the search is empty or already contains
    // it.
    if (sql != null)
    {
      if (search.length() == 0)
        search = sql;
      else if (search.indexOf(sql) == -1) {
        search = search + " AND " + sql;
      }
    }
    System.out.println(callString);
    new ReportWindow(callString, this);
  }

  private String getReportDescriptionString()
  {
    // MenBestand1 and MenBestand2 have their own reports. The other views report on the attribute
    // the tree is grouped by.
    if ("MenBestand1".equals(this.currentTreeStructur))
      return "GeraeteUsers.rpt&prompt0=[]";
    if ("MenBestand2".equals(this.currentTreeStructur))
    {
      String value = "";
      String deviceName = "";
      if ((this.currentNode != null) && ((this.currentNode.getUserObject() instanceof OrgObject)))
      {
        OrgObject obj = (OrgObject)this.currentNode.getUserObject();
        Object data = obj.getValue();
        // Type 1 nodes carry a DataObject whose key fills prompt0. Type 2 nodes carry a device
        // name for prompt1.
        if ((obj.getType() == 1) && ((data instanceof DataObject)))
          value = String.valueOf(((DataObject)data).getKeyValue());
        else if ((obj.getType() == 2) && ((data instanceof String))) {
          deviceName = data.toString();
        }
      }
      return "GeraeteTypsShown.rpt&prompt0=[" + value + "]&prompt1=" + deviceName;
    }

    Object userObj = this.currentNode != null ? this.currentNode.getUserObject() : null;
    String[] shownField = null;
    if ("MenBestand3".equals(this.currentTreeStructur))
      shownField = TBLGER_ANLNR;
    else if ("MenBestand4".equals(this.currentTreeStructur))
      shownField = TBLGER_GER1;
    else if ("MenBestand5".equals(this.currentTreeStructur))
    {
      // MenBestand5 groups by a user-chosen column, matched case-insensitively against the second
      // entry of each column pair.
      for (String[] dbfield : DB_COLUMNNAMES) {
        if (dbfield[1].equalsIgnoreCase(this.additionalColumn)) {
          shownField = dbfield;
          break;
        }
      }
    }
    String type = "";
    if ((userObj instanceof OrgObject))
    {
      OrgObject obj = (OrgObject)this.currentNode.getUserObject();
      Object data = obj.getValue();
      if ((obj.getType() == 1) && ((data instanceof DataObject))) {
        type = String.valueOf(((DataObject)data).getKeyValue());
      }
    }

    DbFieldValues dfv = getInternDataHandler().getField(shownField);
    return "GeraeteAttributShown.rpt&prompt0=" + dfv.getColumnName() + 
      "&prompt1=" + dfv.getDisplayColumnName() + "&prompt2=[" + type + "]";
  }

  public void help()
  {
    getStartClass().showHelp("inventorymainoverview", this);
  }

  public void handlePopupEvent(MouseEvent e)
  {
  }

  public void handleReConnect()
  {
    Object theKey = getInternDataHandler().getCurrentKey();
    Object userKey = theKey != null ? this.userDataHandler.getCurrentKey() : null;
    if (theKey != null) {
      try {
        // Pending edits are posted before the reload in the background thread, so they are not
        // lost when the handlers re-execute.
        getInternDataHandler().postChange(false);
        this.userDataHandler.postChange(false);
      }
      catch (Exception e) {
      }
    }
    new Thread(new Runnable()
    {
      public void run() {
        try {
          if (theKey != null) {
            // The user handler is reloaded only when the device handler had a current key, since
            // userKey is null otherwise.
            Geraetebestand.this.getInternDataHandler().execute(theKey);
            Geraetebestand.this.userDataHandler.execute(userKey);
          }
        } catch (SQLException e) {
          HelpDeskClient.stacktraceOut(e, "Geraetebestand", Geraetebestand.this.getStartClass());
        }
        // Reload the tree only when the device count or the highest device id changed after
        // controllDataSet, which spares a full reload when nothing was added or removed.
        int oldmaxid = Geraetebestand.this.currentDeviceMaxID;
        int oldcount = Geraetebestand.this.currentDeviceCount;
        Geraetebestand.this.controllDataSet();
        if ((oldmaxid != Geraetebestand.this.currentDeviceMaxID) || (oldcount != Geraetebestand.this.currentDeviceCount))
          Geraetebestand.this.loadTreeData();
      }
    }).start();
  }

  public DbFieldValues getField(String[] name)
  {
    // The device handler is tried first. Fields it does not know come from the user handler.
    DbFieldValues field = getInternDataHandler().getField(name);
    if (field != null) {
      return field;
    }

    return this.userDataHandler.getField(name);
  }

  public Object getFieldValue(String[] name)
  {
    // The user name comes from the cached UserModel of the current node's user when there is one,
    // not from the user handler.
    if ((TBLUSER_NAME[0].equals(name[0])) && 
      (TBLUSER_NAME[1].equals(name[1]))) {
      int userId = this.treeStructur.getUserID(this.currentNode);
      UserModel user = this.existingUsers.get(userId);
      if (user != null) {
        return user.getUsername();
      }
    }
    DbFieldValues field = getField(name);
    return field != null ? field.getValue() : null;
  }

  public void fieldValueChanged(Changeable field)
  {
    if (field.isDbField(TBLAUF_USER)) {
      // The value of TBLAUF_USER must be a Number here, or the cast fails.
      UserModel user = this.cache.getUser(((Number)field.getValue()).intValue());
      this.ticketUserDataTab.setUserDisplayName(user);
    }
  }

  private void updateMoveButtonState()
  {
    int moveButtons = 0;
    DefaultMutableTreeNode root = (DefaultMutableTreeNode)getTree().getModel().getRoot();
    if ((root != null) && (root.getChildCount() > 0)) {
      if (this.currentNode != null) {
        // Up flags (128, 256) are set unless the node is the first child or the root. Down flags
        // (512, 1024) are set unless it is the last leaf. An empty tree sets no flags.
        if ((!this.currentNode.equals(root.getFirstChild())) && (!this.currentNode.equals(root))) {
          moveButtons += 128;
          moveButtons += 256;
        }
        if (!this.currentNode.equals(root.getLastLeaf())) {
          moveButtons += 1024;
          moveButtons += 512;
        }
      }
      else {
        // With no selection, 1152 sets 1024 and 128.
        moveButtons += 1152;
      }
    }
    this.buttonPanel.setMoveOptions(moveButtons, null);
  }

  private void updateActionButtons()
  {
    int currentButtonConfig = getDefaultButtons();
    // Bits 16 and 32 are removed when more than 10000 devices are shown unfiltered, when the
    // filter has more than 10000 ids, or when the tree is empty.
    if (((this.mapOfDevicesNodes.size() > 10000) && ((this.filterIds == null) || (this.filterIds.size() == 0))) || (
      (this.filterIds != null) && (this.filterIds.size() > 10000)) || (getTree().getModel().getRoot() == null))
    {
      currentButtonConfig -= 16;
      currentButtonConfig -= 32;
    }
    Integer newUserId = -1;
    if (this.treeStructur != null) {
      newUserId = this.treeStructur.getUserID(this.currentNode);
    }
    // Bit 1 (new) is removed while loading, under privilege 256, without a node or structure, when
    // the node's user is not in existingUsers (-1 excepted), or when the node is nested 10 or more
    // levels deep.
    if (((this.loadingthread != null) && (this.loadingthread.isAlive())) || (getStartClass().hasPrivilege(256)) || (this.currentNode == null) || (getTree().getModel().getRoot() == null) || (this.treeStructur == null) || ((!this.existingUsers.containsKey(newUserId)) && (newUserId.intValue() != -1)) || (getParentCount(this.currentNode) >= 10))
    {
      currentButtonConfig--;
    }

    if (((this.loadingthread != null) && (this.loadingthread.isAlive())) || (getStartClass().hasPrivilege(256)) || (this.treeStructur == null) || (this.currentNode == null) || (!this.treeStructur.deleteAllowed(this.currentNode)))
    {
      currentButtonConfig -= 4;
    }
    // Bit 2 (save) needs a node that is a device or a user.
    if (((this.loadingthread != null) && (this.loadingthread.isAlive())) || (!this.dataSaveable) || (getStartClass().hasPrivilege(256)) || (this.treeStructur == null) || (this.currentNode == null) || ((this.treeStructur.getGeraeteID(this.currentNode) == -1) && (this.treeStructur.getUserID(this.currentNode) == -1)))
    {
      currentButtonConfig -= 2;
    }
    // The save button state follows bit 2: 16 when it is set, 0 when it is not.
    this.buttonPanel.setSaveButtonState((currentButtonConfig & 0x2) > 0 ? 16 : 0);

    getStartClass().getMainTabPanel().setButtonState(currentButtonConfig);

    setPossibleActions(currentButtonConfig);

    if (this.menuNewDevice != null) {
      this.menuNewDevice.setEnabled((currentButtonConfig & 0x1) > 0);
    }
    if (this.menuEditDevice != null)
      this.menuEditDevice.setEnabled(
        (this.currentNode != null) && (this.treeStructur != null) && (this.treeStructur.editAllowed(this.currentNode)) && 
        (!getStartClass().hasPrivilege(256)));

    if (this.menuDelDevice != null)
      this.menuDelDevice.setEnabled((currentButtonConfig & 0x4) > 0);
    if ((this.menuNewRequest != null) && (this.menuNewRequest.getItemCount() > 0))
    {
      DeviceObject devObj = null;
      if ((this.treeStructur != null) && (this.currentNode != null))
      {
        devObj = this.treeStructur.getDeviceObject(this.currentNode);
      }

      this.menuNewRequest.setEnabled((devObj != null) && (!devObj.isDeviceOfDeletedUser()));
    }
    if (this.menuCutDevice != null) {
      // Cut uses the delete bit, while copy and paste use the new bit. All three work only in the
      // user view, and paste also needs a user node and a copied or cut node.
      this.menuCutDevice.setEnabled(
        ((currentButtonConfig & 0x4) > 0) && ((this.treeStructur instanceof UserViewStructure)) && 
        (this.currentNode != null) && (this.treeStructur.getGeraeteID(this.currentNode) != -1));
    }

    if (this.menuCopyDevice != null) {
      this.menuCopyDevice.setEnabled(
        ((currentButtonConfig & 0x1) > 0) && ((this.treeStructur instanceof UserViewStructure)) && 
        (this.treeStructur != null) && (this.currentNode != null) && (this.treeStructur.getGeraeteID(this.currentNode) != -1));
    }

    if (this.menuPasteDevice != null) {
      this.menuPasteDevice.setEnabled(((currentButtonConfig & 0x1) > 0) && 
        ((this.treeStructur instanceof UserViewStructure)) && (this.currentNode != null) && 
        (this.treeStructur.getUserID(this.currentNode) != -1) && 
        ((this.copiedNode != null) || (this.cuttedNode != null)));
    }

    // Cursor type 3 is the wait cursor. The zoom button is left unchanged while it shows.
    if ((getCursor().getType() != 3) && (this.buttonZoom != null)) {
      this.buttonZoom.setEnabled(this.tab.getSelectedComponent().equals(this.gerTab));
    }
  }

  /**
   * Copies the device row of the given node in the database under the given parent and
   * returns a new tree node for the copy.
   */
  private SorterTreeNode cloneTreeNode(SorterTreeNode originalNode, int parentID)
  {
    DeviceObject origDevObj = this.treeStructur.getDeviceObject(originalNode);
    DeviceObject devObj = origDevObj.clone();

    devObj.setParentID(parentID);

    SorterTreeNode newTreeNode = new SorterTreeNode(devObj);
    CommandHandler.PreparedStatementWrapper readpst = null;
    CommandHandler.PreparedStatementWrapper writepst = null;
    ResultSet readrs = null;
    ResultSet writers = null;
    try {
      // Reads the original row by its GerID.
      readpst = getStartClass().getCommandHandler().getPreparedStatement("HDS", "GeraeteBestand", 1, false);

      readpst.setObject(1, new Integer(origDevObj.getGerID()));
      readrs = readpst.executeQuery();

      writepst = getStartClass().getCommandHandler().getPreparedStatement("HDS", "GeraeteBestandUpdate", 1, true);

      // This result set is opened with key -1 and used only through its insert row.
      writepst.setObject(1, new Integer(-1));
      writers = writepst.executeQuery();

      String[] colnames = { 
        "GerBezeichnung", 
        "GTyID", 
        "Computername", 
        "UserID", 
        "KaufDatum", 
        "Preis", 
        "Seriennummer", 
        "Anlagennummer", 
        "GebID", 
        "Zimmer", 
        "SlaID", 
        "Gewaehrleistung", 
        "Beschreibung", 
        "VerkID", 
        "Kostenstelle", 
        "Rechnungsnummer", 
        "LizID", 
        "GerFeld1", 
        "GerFeld2", 
        "GerFeld3", 
        "GerFeld4", 
        "GerFeld5", 
        "GerFeld6", 
        "GerFeld7", 
        "GerFeld8", 
        "GerFeld9" };

      while (readrs.next()) {
        writers.moveToInsertRow();
        for (String colname : colnames) {
          writers.updateObject(colname, readrs.getObject(colname));
        }
        // The copy is linked to the new parent instead of the original's parent.
        writers.updateObject("ParentID", new Integer(parentID));
        writers.insertRow();
        // The new row is read back to get its generated GerID for the DeviceObject and for the
        // node map.
        writers.last();
        devObj.setGerID(writers.getInt("GerID"));
      }
      callAfterCopyCallback(origDevObj.getGerID(), devObj.getGerID());
    }
    catch (Exception er)
    {
      HelpDeskClient.stacktraceOut(er, "Geraetebestand", getStartClass());
    }
    finally {
      // Each close has its own try, so a null or failing resource does not stop the others from
      // closing.
      try {
        readrs.close(); } catch (Throwable e) {
      }try {
        writers.close(); } catch (Throwable e) {
      }try {
        readpst.close(); } catch (Throwable e) {
      }try {
        writepst.close(); } catch (Throwable e) {
      }
    }
    this.mapOfDevicesNodes.put(devObj.getGerID(), newTreeNode);
    return newTreeNode;
  }

  private void callAfterCopyCallback(final int originalDeviceID, final int newDeviceID)
  {
    // The after-copy handler runs off the calling thread. Success needs no action, and a failure
    // is only logged.
    AsyncWorker<Void, Void> worker = new AsyncWorker<Void, Void>()
    {
      public Void call() throws Exception
      {
        Geraetebestand.this.afterCopyDeleteHandler.afterCopyDevice(originalDeviceID, newDeviceID);
        return null;
      }

      public void onSuccess(Void t)
      {
      }

      public void onFailure(Throwable caught)
      {
        HelpDeskClient.stacktraceOut(caught, "Geraetebestand", Geraetebestand.this.getStartClass());
      }
    };
    worker.execute();
  }

  private SorterTreeNode cloneChildNodes(SorterTreeNode pNode, int parentID)
  {
    // Depth-first copy: each child is inserted under the GerID of its freshly copied parent. If
    // the copy has no DeviceObject, the children keep the parentID that was passed in.
    SorterTreeNode cloneTreeNode = cloneTreeNode(pNode, parentID);
    this.treeStructur.insertNode(cloneTreeNode, this.mapOfDevicesNodes, true, false);
    DeviceObject deviceObject = this.treeStructur.getDeviceObject(cloneTreeNode);
    if (deviceObject != null) {
      parentID = deviceObject.getGerID();
    }
    Enumeration<TreeNode> children = pNode.children();
    while (children.hasMoreElements()) {
      SorterTreeNode nextElement = (SorterTreeNode)children.nextElement();
      cloneChildNodes(nextElement, parentID);
    }
    return cloneTreeNode;
  }

  private void updateNodeStructure(SorterTreeNode rootNode)
  {
    DefaultTreeModel defaultTreeModel = this.treeStructur.getTreeModel();
    // Expanded paths must be saved before nodeStructureChanged, because the JTree collapses the
    // changed subtree and the paths are restored afterwards.
    ArrayList<SorterTreeNode> expandedNodes = saveExpandedStates(rootNode);
    rootNode.sortChildren(true);
    defaultTreeModel.nodeStructureChanged(rootNode);
    restoreExpandedState(expandedNodes);
    expandedNodes.clear();
    expandedNodes = null;
  }

  private void restoreExpandedState(ArrayList<SorterTreeNode> expandedNodes)
  {
    for (SorterTreeNode child : expandedNodes)
      getTree().expandPath(new TreePath(child.getPath()));
  }

  private ArrayList<SorterTreeNode> saveExpandedStates(SorterTreeNode rootNode) {
    ArrayList<SorterTreeNode> expandedNodes = new ArrayList<>();
    ArrayList<SorterTreeNode> childsRecursive = getChildsRecursive(rootNode);
    for (SorterTreeNode child : childsRecursive) {
      if (getTree().isExpanded(new TreePath(child.getPath()))) {
        expandedNodes.add(child);
      }
    }
    return expandedNodes;
  }

  public void showDevice(int gerid)
  {
    // While the tree is loading or empty, the id is remembered in rememberedgerid.
    if (((this.loadingthread == null) || (!this.loadingthread.isAlive())) && (this.mapOfDevicesNodes != null) && (this.mapOfDevicesNodes.size() > 0))
    {
      // A device hidden by an active search is made current, and the search is cleared by firing
      // the menu's listeners with a null event, so those listeners must accept null.
      if ((this.filterIds.size() > 1) && (!this.filterIds.contains(Integer.valueOf(gerid))) && (this.menuClearSearch.isEnabled()))
      {
        this.currentNode = findNodeForGerID(gerid);
        for (ActionListener al : this.menuClearSearch.getActionListeners()) {
          al.actionPerformed(null);
        }
        return;
      }
      SorterTreeNode selectNode = findNodeForGerID(gerid);
      if (selectNode != null) {
        setTreeSelection(new TreePath(selectNode.getPath()));
      }
    }
    else this.rememberedgerid = gerid;
  }

  /**
   * Returns null when no structure or map exists or the id is not mapped.
   */
  private SorterTreeNode findNodeForGerID(int gerid)
  {
    if ((this.treeStructur == null) || (this.mapOfDevicesNodes == null)) {
      return null;
    }
    SorterTreeNode foundnode = null;
    Object foundobject = this.mapOfDevicesNodes.get(gerid);
    if ((foundobject != null) && ((foundobject instanceof SorterTreeNode))) {
      foundnode = (SorterTreeNode)foundobject;
    }
    return foundnode;
  }

  public ITreeStructure getTreeStructur() {
    return this.treeStructur;
  }

  public UserListEntry2 createNewUser()
  {
    UserListEntry2 entry = UserDataUtilities.createNewUser(getStartClass(), this.ticketUserDataTab, getField(TBLAUF_USER), 
      getField(TBLUSER_GEB).getValue(), getField(TBLUSER_BGR).getValue());
    if (entry != null) {
      // The entry's id name must parse as an int.
      this.currentUserID = Integer.parseInt(entry.getIdName());
      UserModel user = this.cache.getUser(this.currentUserID);
      this.existingUsers.put(user.getUsrId(), user);
      // The tree structure gets the updated set, so nodes of the new user count as existing users.
      this.treeStructur.setValidUserIds(this.existingUsers.keySet());
    }
    return entry;
  }
}
