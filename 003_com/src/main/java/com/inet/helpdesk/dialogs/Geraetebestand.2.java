package com.inet.helpdesk.dialogs;
import com.inet.helpdesk.components.MenuButtonPopup;
import com.inet.helpdesk.components.tree.SorterTreeNode;
import com.inet.helpdesk.core.DataChangeListener;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.DataEditHandler;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.dialogs.inventory.ITreeStructure;
import com.inet.helpdesk.dialogs.subdlgs.FieldContainer;
import com.inet.helpdesk.dialogs.subdlgs.TicketUserDataTab;
import com.inet.helpdesk.dialogs.subdlgs.UserDataTab;
import com.inet.helpdesk.shared.util.TypespecificIntMap;
import com.inet.helpdesk.usersearch.DbFieldValuesUserSearchPanelController;
import com.inet.helpdesk.util.UserDataChangeListener;
import com.inet.helpdesk.util.UtilFunctions;
import inet.HelpDeskClient;
import java.awt.Color;
import java.awt.dnd.DnDConstants;
import java.awt.event.ActionEvent;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class Geraetebestand extends HelpDeskDialog implements DataChangeListener, UserDataChangeListener, DbFieldValuesUserSearchPanelController.NewUserCreator
{
  private AbstractButton buttonSearch;
  private JMenuItem menuCopyDevice;
  private JMenuItem menuCutDevice;
  private JMenuItem menuPasteDevice;
  private JMenuItem menuClearSearch;
  private JPopupMenu searchHistoryPopup;
  private JTabbedPane tab;
  private JPanel gerTab;
  private UserDataTab userTab;
  private TicketUserDataTab ticketUserDataTab;
  private FieldContainer gerAttribute;
  private DataEditHandler userDataHandler;
  private TypespecificIntMap<SorterTreeNode> mapOfDevicesNodes = new TypespecificIntMap<SorterTreeNode>();
  private Vector<Integer> filterIds = new Vector<Integer>();
  private Vector<String> searchhistory = new Vector<String>();
  private String currentTreeStructur = "MenBestand1";
  private String currentWhereClause = null;
  private SorterTreeNode currentNode = null;
  private ITreeStructure treeStructur;
  private String additionalColumn = "";
  private SorterTreeNode lastHoveredNode = null;
  private int currentUserID = -1;
  private SorterTreeNode cuttedNode = null;
  private SorterTreeNode copiedNode = null;
  private CachedDataDisposer cache;

  protected void paste()
  {
    if (!menuPasteDevice.isEnabled())
    {
      return;
    }
    // Paste stops when bit 0x100 (256) of the privilege mask is set.
    if ((getStartClass().getPrivileges() & 0x100) != 0)
    {
      return;
    }
    // when no tree is loaded or currentNode or pastedNode is missing -> nothing to do
    if (treeStructur == null || currentNode == null || copiedNode == null && cuttedNode == null)
    {
      return;
    }
    if (copiedNode != null)
    {
      // only nodes with a device id and a user id can be pasted
      if (treeStructur.getGeraeteID(copiedNode) == -1 ||
              treeStructur.getUserID(copiedNode) == -1)
      {
        return;
      }
    }
    if (cuttedNode != null)
    {
      // only nodes with a device id and a user id can be pasted
      if (treeStructur.getGeraeteID(cuttedNode) == -1 ||
              treeStructur.getUserID(cuttedNode) == -1)
      {
        return;
      }
    }
    // The paste is abandoned if checkForChanges(null) returns false, before any handler reloads
    // the records.
    if (!checkForChanges(null))
    {
      return;
    }
    if (currentNode != null && currentNode instanceof SorterTreeNode)
    {
      setWaitCursor();
      SorterTreeNode targetNode = currentNode;
      SorterTreeNode oldParent = null;
      SorterTreeNode actionNode = null;
      if (copiedNode != null)
      {
        actionNode = copiedNode;
        oldParent = (SorterTreeNode) copiedNode.getParent();
      }
      else
      {
        actionNode = cuttedNode;
        oldParent = (SorterTreeNode) cuttedNode.getParent();
      }
      // Expansion is saved from the target's parent before the drop changes the tree, and restored
      // afterwards.
      ArrayList<SorterTreeNode> saveExpandedStates = saveExpandedStates((SorterTreeNode) targetNode.getParent());
      if (copiedNode != null)
      {
        // a copy works on cloned nodes
        actionNode = cloneChildNodes(actionNode, 0);
        oldParent = (SorterTreeNode) actionNode.getParent();
        try
        {
          getInternDataHandler().execute(new Integer(treeStructur.getDeviceObject(actionNode).getGerID()), false);
          userDataHandler.execute(new Integer(treeStructur.getDeviceObject(actionNode).getUserID()), false);
        } catch (SQLException e)
        {
          HelpDeskClient.stacktraceOut(e, "Geraetebestand", getStartClass());
        }
      }
      // The drop mode follows the clipboard: copy when copiedNode is set, otherwise move.
      if (treeStructur.dropAllowed(actionNode, targetNode, copiedNode != null ? DnDConstants.ACTION_COPY : DnDConstants.ACTION_MOVE))
      {
        // reload actionnodes internfields by geraeteids
        try
        {
          getInternDataHandler().execute(new Integer(treeStructur.getDeviceObject(actionNode).getGerID()), false);
          userDataHandler.execute(new Integer(treeStructur.getDeviceObject(actionNode).getUserID()), false);
        } catch (SQLException e)
        {
          HelpDeskClient.stacktraceOut(e, "Geraetebestand", getStartClass());
        }
        treeStructur.performDrop(actionNode, targetNode, this);
        if (oldParent != null)
        {
          updateNodeStructure(oldParent);
        }
        // The handlers are reloaded once more after performDrop, so they show the records as they
        // are after the drop.
        try
        {
          getInternDataHandler().execute(new Integer(treeStructur.getDeviceObject(actionNode).getGerID()), false);
          userDataHandler.execute(new Integer(treeStructur.getDeviceObject(actionNode).getUserID()), false);
        } catch (SQLException e)
        {
          HelpDeskClient.stacktraceOut(e, "Geraetebestand", getStartClass());
        }
      }
      // expand tree
      restoreExpandedState(saveExpandedStates);
      saveExpandedStates.clear();
      saveExpandedStates = null;
      // After a copy this selects the clone, not the original node.
      setTreeSelection(new TreePath(actionNode.getPath()));
      resetWaitCursor();
    }
    // The cut clipboard is emptied after any paste that passes the checks above, even when the
    // drop was not allowed. A copy stays, so it can be pasted again.
    if (cuttedNode != null)
    {
      cuttedNode = null;
    }
    updateActionButtons();
    getTree().repaint();
  }

  protected void copy()
  {
    if (!menuCopyDevice.isEnabled())
    {
      return;
    }
    // Copy and cut exclude each other, so at most one clipboard field is set.
    copiedNode = currentNode;
    cuttedNode = null;
    updateActionButtons();
    getTree().repaint();
  }

  protected void cut()
  {
    if (!menuCutDevice.isEnabled())
    {
      return;
    }
    copiedNode = null;
    cuttedNode = currentNode;
    updateActionButtons();
    getTree().repaint();
  }

  public SorterTreeNode getCuttedNode()
  {
    return cuttedNode;
  }

  public void clearFilter()
  {
    if (!checkForChanges(null))
    {
      return;
    }
    setWaitCursor();
    filterIds.clear();
    menuClearSearch.setEnabled(filterIds.size() > 0);
    buttonSearch.setSelected(filterIds.size() > 0);
    // The selected node is kept before the model is replaced and reselected by its path
    // afterwards.
    SorterTreeNode rememberedNode = currentNode;
    // With no where clause, buildSearchHistory marks no history entry.
    currentWhereClause = null;
    buildSearchHistory();
    final SorterTreeNode root = (SorterTreeNode) getTree().getModel().getRoot();
    final ArrayList<SorterTreeNode> saveExpandedStates = saveExpandedStates(root);
    final DefaultTreeModel model = buildTreeModel(true);
    try
    {
      getTree().setModel(model);
      updateNodeStructure(root);
    } catch (OutOfMemoryError oome)
    {
      model.setRoot(null);
    }
    restoreExpandedState(saveExpandedStates);
    if (rememberedNode != null)
    {
      setTreeSelection(new TreePath(rememberedNode.getPath()));
    }
    updateMoveButtonState();
    updateActionButtons();
    resetWaitCursor();
  }

  @Override
  public void configToolPopup(MenuButtonPopup mbp)
  {
    mbp.removeAll();
    JMenu felderMenu = new JMenu(HelpDeskClient.getTranslation("Dialogmodifikation"));
    if (tab.getSelectedComponent().equals(gerTab))
    {
      gerAttribute.configPopUp(felderMenu);
      // The first two entries that configPopUp adds are dropped. Index 0 is removed twice because
      // the list shifts after each removal.
      felderMenu.remove(0);
      felderMenu.remove(0);
      // border
      felderMenu.getPopupMenu().setBorder(BorderFactory.createCompoundBorder(
              new LineBorder(Color.black, 1, false), UtilFunctions.DIALOG_CENTER_BORDER));
    }
    else
    {
      // The field menu is only active while the device tab is shown.
      felderMenu.setEnabled(false);
    }
    mbp.add(felderMenu);
    // ansicht
    JMenu ansichtMenu = new JMenu(HelpDeskClient.getTranslation("AnsichtNach"));
    configViewMenu(ansichtMenu);
    mbp.add(ansichtMenu);
  }

  private void configViewMenu(JMenu viewMenu)
  {
    ButtonGroup menugroup = new ButtonGroup();
    JRadioButtonMenuItem radioMenuItem = HelpDeskClient.getRadioMenuItem(menugroup, "MenBestand1", currentTreeStructur.equals("MenBestand1"), this);
    viewMenu.add(radioMenuItem);
    radioMenuItem = HelpDeskClient.getRadioMenuItem(menugroup, "MenBestand2", currentTreeStructur.equals("MenBestand2"), this);
    viewMenu.add(radioMenuItem);
    radioMenuItem = HelpDeskClient.getRadioMenuItem(menugroup, HelpDeskClient.getCombinedTranslation("MenBestand", getInternDataHandler().getField(TBLGER_ANLNR).getLabelText()), "MenBestand3", currentTreeStructur.equals("MenBestand3"), this);
    viewMenu.add(radioMenuItem);
    radioMenuItem = HelpDeskClient.getRadioMenuItem(menugroup, HelpDeskClient.getCombinedTranslation("MenBestand", getInternDataHandler().getField(TBLGER_GER1).getLabelText()), "MenBestand4", currentTreeStructur.equals("MenBestand4"), this);
    viewMenu.add(radioMenuItem);
    // check if an additional column is defined
    if (additionalColumn.length() > 0)
    {
      for (String[] dbfield : DB_COLUMNNAMES)
      {
        if (dbfield[1].equalsIgnoreCase(additionalColumn))
        {
          radioMenuItem = HelpDeskClient.getRadioMenuItem(menugroup, HelpDeskClient.getCombinedTranslation("MenBestand", getInternDataHandler().getField(dbfield).getLabelText()), "MenBestand5", currentTreeStructur.equals("MenBestand5"), this);
          viewMenu.add(radioMenuItem);
        }
      }
    }
  }

  private void addSearchHistoryEntry(String whereClause)
  {
    if (whereClause == null || whereClause.length() == 0)
    {
      return;
    }
    // Only a clause already at the front is skipped. A clause found further down is inserted again
    // at the front, so the history can hold duplicates.
    if (searchhistory.indexOf(whereClause) == 0)
    {
      return;
    }
    else
    {
      searchhistory.add(0, whereClause);
    }
    // The history holds at most the 5 newest clauses. setSize drops the oldest ones at the end.
    if (searchhistory.size() > 5)
    {
      searchhistory.setSize(5);
    }
    buildSearchHistory();
  }

  private void buildSearchHistory()
  {
    // Component 0 of the popup is kept. Everything from index 1 on is rebuilt, starting with a new
    // separator.
    for (int i = searchHistoryPopup.getComponentCount() - 1; i >= 1; i--)
    {
      searchHistoryPopup.remove(i);
    }
    AbstractAction switchSearch = new AbstractAction()
    {
      private static final long serialVersionUID = 1L;

      @Override
      public void actionPerformed(ActionEvent e)
      {
        if (!checkForChanges(null))
        {
          // The popup is rebuilt when the switch is refused, so the radio mark goes back to the
          // entry matching currentWhereClause.
          buildSearchHistory();
          return;
        }
        // The action command is an index into searchhistory as it was when the menu was built. The
        // popup is rebuilt whenever the list changes, which keeps the two in step.
        currentWhereClause = searchhistory.get(Integer.parseInt(e.getActionCommand()));
        treeStructur.setUp(mapOfDevicesNodes);
        loadSearchResult(false, null, currentNode, false);
        menuClearSearch.setEnabled(filterIds.size() > 0);
        buttonSearch.setSelected(filterIds.size() > 0);
      }
    };
    searchHistoryPopup.add(new JSeparator());
    ButtonGroup bg = new ButtonGroup();
    // Because the history can hold duplicates, markisfree makes sure only the first entry equal to
    // currentWhereClause is selected.
    boolean markisfree = true;
    for (int i = 0; i < searchhistory.size(); i++)
    {
      boolean toSelect = searchhistory.get(i).equals(currentWhereClause) &&
              markisfree;
      if (toSelect)
      {
        markisfree = false;
      }
      // The action command is the list index, but the label counts down. With 5 entries, index 0
      // (the newest) reads "5" and index 4 reads "1".
      searchHistoryPopup.add(HelpDeskClient.getRadioMenuItem(bg, HelpDeskClient.getTranslation("Suchvorgang") + " " + (searchhistory.size() - i), String.valueOf(i), toSelect, switchSearch));
    }
  }

  public SorterTreeNode getLastHoveredNode()
  {
    return lastHoveredNode;
  }

  private void refreshAccordingToSelection(TreePath newLeadSelectionPath)
  {
    int gerid = -1;
    DbFieldValues usernamefield = userDataHandler.getField("UsrID");
    if (newLeadSelectionPath != null)
    {
      Object lastPathComponent = newLeadSelectionPath.getLastPathComponent();
      if (lastPathComponent != null && lastPathComponent instanceof SorterTreeNode)
      {
        SorterTreeNode selectedNode = (SorterTreeNode) lastPathComponent;
        // When the device handler's key is -1 and the user field holds a value, the change check
        // is skipped and data is always loaded, even for the node already selected.
        boolean hasNoDataloaded = new Integer(-1).equals(getInternDataHandler().getCurrentKey()) && usernamefield != null && usernamefield.getValue() != null;
        if (currentNode == selectedNode)
        {
          // Reselecting the current node only loads data when hasNoDataloaded is true. Otherwise
          // it returns early, after a postChange(false) on the device handler if the node has no
          // device id.
          if (!hasNoDataloaded)
          {
            if (treeStructur.getGeraeteID(currentNode) == -1)
            {
              try
              {
                getInternDataHandler().postChange(false);
              } catch (SQLException e1)
              {
                HelpDeskClient.stacktraceOut(e1, "Geraetebestand", getStartClass());
              }
            }
            return;
          }
        }
        else
        {
          if (!hasNoDataloaded)
          {
            boolean checkForChanges = checkForChanges(selectedNode);
            if (!checkForChanges)
            {
              // If checkForChanges refuses, the tree selection goes back to the node still being
              // edited.
              setTreeSelection(new TreePath(currentNode.getPath()));
              return;
            }
          }
        }
        currentNode = selectedNode;
        gerid = treeStructur.getGeraeteID(currentNode);
        currentUserID = treeStructur.getUserID(currentNode);
        // A node without a user gets -1 set explicitly through setUserID.
        if (currentUserID == -1)
        {
          treeStructur.setUserID(currentNode, -1, true);
        }
      }
    }
    else
    { // no node selected
      if (!checkForChanges(null))
      {
        setTreeSelection(new TreePath(currentNode.getPath()));
        return;
      }
      currentNode = null;
    }
    if (gerid != -1 || currentUserID >= 0)
    {
      setWaitCursor();
    }
    final int deviceId = gerid;
    // Database loads run on a new thread. Every Swing update is posted back with invokeLater.
    new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          if (currentUserID >= 0)
          {
            userDataHandler.execute(new Integer(currentUserID), false);
            userDataHandler.getField("UsrID").setInitialValue(Integer.valueOf(currentUserID));
            SwingUtilities.invokeLater(new Runnable()
            {
              @Override
              public void run()
              {
                try
                {
                  userTab.setEditable(false);
                  // The user field is editable only for a node with a device id, and only when
                  // privilege 256 is missing.
                  usernamefield.setEditable(deviceId > -1 && !getStartClass().hasPrivilege(256));
                } catch (Exception e)
                {
                  // ignored
                }
              }
            });
          }
          else
          {
            SwingUtilities.invokeLater(new Runnable()
            {
              @Override
              public void run()
              {
                try
                {
                  userTab.setEditable(false);
                  userDataHandler.postChange(false);
                  if (deviceId > -1)
                  {
                    DbFieldValues usernamefield = userDataHandler.getField("UsrID");
                    usernamefield.setEnabled(true);
                  }
                } catch (Exception ex)
                {
                  ex.printStackTrace();
                }
              }
            });
          }
          if (deviceId > -1)
          {
            // The device record is loaded only for a real device id. For -1, postChange(false) on
            // the device handler runs on the calling thread instead.
            getInternDataHandler().execute(new Integer(deviceId), false);
          }
          SwingUtilities.invokeLater(new Runnable()
          {
            @Override
            public void run()
            {
              // update userdataheader
              ticketUserDataTab.setUserDisplayName(cache.getUser(currentUserID));
              if (usernamefield.getButton() != null)
              {
                usernamefield.getButton().setEnabled(deviceId > -1);
              }
              // addonLoad is told whether a user id is set.
              addonLoad(currentUserID >= 0);
            }
          });
        } catch (SQLException e1)
        {
          HelpDeskClient.stacktraceOut(e1, "Geraetebestand", getStartClass());
        }
      }
    }).start();
    try
    {
      if (gerid < 0)
      {
        getInternDataHandler().postChange(false);
      }
    } catch (SQLException e2)
    {
      // ignored
    }
    updateMoveButtonState();
    updateActionButtons();
    if (gerid != -1 || currentUserID >= 0)
    {
      resetWaitCursor();
    }
    userTab.setEditable(false);
  }
}
