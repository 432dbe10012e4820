package com.inet.helpdesk.dialogs;
import com.inet.helpdesk.components.tree.NodeSelection;
import com.inet.helpdesk.components.tree.SorterTreeNode;
import com.inet.helpdesk.components.tree.TreeNodeRenderer;
import com.inet.helpdesk.core.DataChangeListener;
import com.inet.helpdesk.core.provider.ResourceCache;
import com.inet.helpdesk.db.DataEditHandler;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.dialogs.inventory.DeviceObject;
import com.inet.helpdesk.dialogs.inventory.ITreeStructure;
import com.inet.helpdesk.shared.util.TypespecificIntMap;
import com.inet.helpdesk.usersearch.DbFieldValuesUserSearchPanelController;
import com.inet.helpdesk.util.UserDataChangeListener;
import com.inet.jj.cli.JJResultSet;
import inet.HelpDeskClient;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EventObject;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * This dialog shows the tree to current available devices stored in the inventory.
 */
public class Geraetebestand extends HelpDeskDialog implements DataChangeListener, UserDataChangeListener, DbFieldValuesUserSearchPanelController.NewUserCreator {

    /** the zoom button. used for activating the key short cut */
    private AbstractButton buttonZoom;

    /** the search button. used for activating the key short cut */
    private AbstractButton buttonSearch;

    /** the refresh button. used for activating the key short cut */
    private AbstractButton buttonRefresh;

    /** the delete entry */
    private JMenuItem menuDelDevice;

    /** delete the current search */
    private JMenuItem menuClearSearch;

    private JPopupMenu popupmenu;

    private DataEditHandler userDataHandler;

    /**
     * Index of device nodes that is handed to the tree structure whenever a node is removed and
     * reinserted, so it stays in step with the tree.
     */
    private TypespecificIntMap<SorterTreeNode> mapOfDevicesNodes = new TypespecificIntMap<SorterTreeNode>();

    /**
     * Key of the active tree structure. refreshStructureMenu marks the menu item whose action
     * command equals this string, so the two must match exactly.
     */
    private String currentTreeStructur = "MenBestand1";

    /**
     * Node that the shortcuts, drag gesture and F2 editing act on. Most of them return early while
     * it is null.
     */
    private SorterTreeNode currentNode = null;

    private ITreeStructure treeStructur;

    /**
     * While this thread is alive, the F5 refresh and the clear-search shortcut are ignored, so a
     * second load never starts over a running one.
     */
    private Thread loadingthread;

    private JMenu viewStructureMenu;

    /**
     * Registers the tree listeners, drag and drop, the cell editor and the keyboard shortcuts.
     */
    private void registerListeners() {

        getTree().addTreeWillExpandListener(new TreeWillExpandListener() {

            @Override
            public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
                setWaitCursor();
            }

            @Override
            public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
                setWaitCursor();

                // check if changes are made in the currently active tree or the edited tree is an ancestor node of the
                // current edited
                if (currentNode != null
                        && currentNode.isNodeAncestor((TreeNode)event
                        .getPath().getLastPathComponent())) {
                    // there is some thing edited
                    DbFieldValues usernamefield = userDataHandler.getField("UsrID");
                    // A current key of -1 or an empty user ID means no record is loaded. In that
                    // case there is nothing to lose and the collapse goes ahead without asking.
                    boolean hasNoDataloaded = new Integer(-1).equals(getInternDataHandler().getCurrentKey())
                            || usernamefield != null && usernamefield.getValue() == null;
                    if (!hasNoDataloaded) {
                        boolean checkForChanges = checkForChanges((SorterTreeNode) event.getPath()
                                .getLastPathComponent());
                        if (!checkForChanges) {
                            // The cursor is reset before the veto because treeCollapsed never
                            // fires for a vetoed collapse. Without this the wait cursor would stay
                            // on.
                            resetWaitCursor();
                            // the changes shall not be made, so veto the collapsing function
                            throw new ExpandVetoException(event);
                        }
                    }
                }
            }
        });

        getTree().addTreeExpansionListener(new TreeExpansionListener() {

            @Override
            public void treeExpanded(TreeExpansionEvent event) {
                resetWaitCursor();
            }

            @Override
            public void treeCollapsed(TreeExpansionEvent event) {
                resetWaitCursor();
            }
        });

        getTree().addTreeSelectionListener(new TreeSelectionListener() {

            public void valueChanged(TreeSelectionEvent e) {

                TreePath newLeadSelectionPath = e.getNewLeadSelectionPath();

                refreshAccordingToSelection(newLeadSelectionPath);
            }
        });

        // drag and drop
        getTree().setDragEnabled(false);// done by hand in the dragGestureRecognized
        getTree().setAutoscrolls(true);

        final DragSource dragSource = new DragSource();
        dragSource.createDefaultDragGestureRecognizer(getTree(),
                DnDConstants.ACTION_COPY_OR_MOVE, new DragGestureListener() {
                             public void dragGestureRecognized(DragGestureEvent dge)
                             {
                                 // Reads the field once, so a selection change during the gesture
                                 // cannot null the node between the check and the drag.
                                 SorterTreeNode localNode = currentNode;
                                 if(localNode == null)
                                     return;
                                 InputEvent triggerEvent = dge.getTriggerEvent();
                                 if(triggerEvent instanceof MouseEvent)
                                 {
                                     MouseEvent me = (MouseEvent)triggerEvent;
                                     Point point = me.getPoint();
                                     JTree tree = getTree();
                                     // The drag only starts when the press lies inside the row of
                                     // the current node. A node that is not visible has no row,
                                     // getRowBounds returns null, and the method returns.
                                     Rectangle rowBounds = tree.getRowBounds(tree.getRowForPath(new TreePath(localNode.getPath())));
                                     if(rowBounds == null)
                                         return;
                                     if(!rowBounds.contains(point))
                                         return;
                                 }
                                 // The transferable carries no node. A null cursor lets the drag
                                 // source choose the default drag cursor.
                                 dragSource.startDrag(dge, null, new NodeSelection(null), null);
                             }
                         });

        getTree().setDropTarget(
                new DropTarget(getTree(), DnDConstants.ACTION_COPY_OR_MOVE, new InventoryDropTargetAdapter()));

        getTree().setEditable(true);
        getTree().setCellEditor(new DefaultTreeCellEditor(getTree(),
                (TreeNodeRenderer) getTree().getCellRenderer()) {

            @Override
            public boolean isCellEditable(java.util.EventObject event) {
                // read-only privilege
                if ((getStartClass().getPrivileges() & 0x100) != 0) {
                    return false;
                }
                if (event != null) {
                    // Only a double click on the tree starts editing. Single clicks and other
                    // sources fall through to false.
                    if (event.getSource() != null && event.getSource() instanceof JTree && event instanceof MouseEvent) {
                        if (((MouseEvent) event).getClickCount() >= 2) {
                            if (getTree().getSelectionCount() == 0) {
                                return false;
                            }
                            boolean editAllowed = treeStructur.editAllowed((SorterTreeNode) getTree()
                                    .getSelectionPath().getLastPathComponent());
                            if (editAllowed) {
                                // Pending changes that are not resolved block the edit.
                                if (!checkForChanges(null)) {
                                    return false;
                                }
                            }
                            return editAllowed;
                        }
                    }
                } else if (currentNode != null) {
                    // editing requested by accel acces
                    return treeStructur.editAllowed(currentNode);
                }
                return false;
            }

            @Override
            public Object getCellEditorValue() {
                return super.getCellEditorValue();
            }
        });

        getTree().getCellEditor().addCellEditorListener(new CellEditorListener() {

            @Override
            public void editingCanceled(javax.swing.event.ChangeEvent e) {
            }

            @Override
            public void editingStopped(ChangeEvent e) {
                if (e.getSource() instanceof TreeCellEditor) {
                    TreeCellEditor editor = (TreeCellEditor) e.getSource();
                    String newValue = editor.getCellEditorValue().toString().trim();
                    // Empty and one-character names are discarded by cancelling the edit.
                    if (getTree().getSelectionCount() > 0 && newValue.length() > 1) {
                        setWaitCursor();
                        String fieldName = treeStructur.getEditedFieldName(currentNode);
                        ArrayList<SorterTreeNode> editedNodes = treeStructur.getEditedNodes(currentNode);
                        ArrayList<SorterTreeNode> expanded = null;
                        // A field that changes the structure can move nodes anywhere, so expanded
                        // states are saved from the root. Otherwise only the parent subtree is
                        // affected.
                        if (treeStructur.isStructureChangeField(fieldName)) {
                            expanded = saveExpandedStates((SorterTreeNode) currentNode.getRoot());
                        } else {
                            expanded = saveExpandedStates((SorterTreeNode) currentNode.getParent());
                        }

                        if (editedNodes != null) {
                            // we have several nodes we have to update
                            getInternDataHandler().setCascadingExecution(false);
                            for (SorterTreeNode editNode : editedNodes) {
                                DeviceObject deviceObject = treeStructur.getDeviceObject(editNode);
                                if (deviceObject != null) {
                                    try {
                                        // Loads the device row by its ID so the new value can be
                                        // written through the result set. An SQLException is
                                        // logged and the loop goes on with the next node.
                                        getInternDataHandler().execute(
                                                new Integer(deviceObject.getGerID()), false);
                                        JJResultSet resultSet = getInternDataHandler().getResultSet();
                                        resultSet.updateString(fieldName, newValue);
                                        resultSet.updateRow();
                                    } catch (SQLException exp) {
                                        HelpDeskClient.stacktraceOut(exp, "Geraetebestand", getStartClass());
                                    }
                                    // Taken before the node is removed and reinserted, so the
                                    // check below can carry the expanded state over to the node's
                                    // new parent.
                                    TreeNode oldParent = editNode.getParent();
                                    deviceObject.setField(fieldName, newValue);
                                    treeStructur.insertChangeId(deviceObject.getGerID());

                                    if (treeStructur.isStructureChangeField(fieldName)) {
                                        // if it's also a structure change, we must also update the node
                                        // we remove the old node
                                        treeStructur.removeNode(editNode, mapOfDevicesNodes, true, false);
                                        // and insert a new one
                                        SorterTreeNode insertNode = treeStructur.insertNode(editNode,
                                                mapOfDevicesNodes, true, false);
                                        if (insertNode != null) {
                                            // The reinserted node replaces the old one as current,
                                            // so the later selection points at a node that is
                                            // still in the tree.
                                            currentNode = insertNode;
                                        }
                                    }
                                    if (expanded.contains(oldParent)) {
                                        expanded.add((SorterTreeNode) editNode.getParent());
                                    }
                                }
                            }
                            getInternDataHandler().setCascadingExecution(true);
                            DefaultTreeModel model = (DefaultTreeModel) getTree().getModel();
                            // A current node without a parent is the root, so the root's own
                            // children are sorted instead.
                            if (currentNode.getParent() != null) {
                                ((SorterTreeNode)currentNode.getParent()).sortChildren(true);
                                model.nodeStructureChanged(currentNode.getParent());
                            } else {
                                if (currentNode != null) {
                                    currentNode.sortChildren(true);
                                    model.nodeStructureChanged(currentNode);
                                }
                            }
                            // Reopens the branches saved earlier, including any new parents added
                            // in the loop.
                            restoreExpandedState(expanded);
                            expanded.clear();
                            expanded = null;
                        }

                        editor.cancelCellEditing();
                        // Reselects and scrolls to the current node, which may be the reinserted
                        // one.
                        setTreeSelection(new TreePath(currentNode.getPath()));
                        resetWaitCursor();
                        { // update standard combo box

                            // Passes the new name to the data provider of the device name field
                            // when that field has one.
                            DbFieldValues gerbezfield = getInternDataHandler().getField(TBLGER_BEZE);

                            if (gerbezfield.getDataProvider() != null) {
                                gerbezfield.getDataProvider().findStringObject(newValue);
                            }

                        }
                    } else {
                        editor.cancelCellEditing();
                    }

                }
            }
        });

        // acceleratoren tastaturkombinationen
        InputMap ipm = getTree().getInputMap(JComponent.WHEN_FOCUSED);
        ActionMap am = getTree().getActionMap();
        ipm.put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), "editTreeAction");
        am.put("editTreeAction", new AbstractAction() {

            private static final long serialVersionUID = 0;

            public void actionPerformed(ActionEvent ae) {
                // Same privilege bit that makes the cell editor read-only. F2, cut, copy and paste
                // all do nothing while it is set.
                if ((getStartClass().getPrivileges() & 0x100) != 0) {
                    return;
                }

                if (currentNode == null) {
                    return;
                }

                if (treeStructur.editAllowed(currentNode)) {
                    getTree().startEditingAtPath(new TreePath(currentNode.getPath()));
                }
            }
        });
        // The menu shortcut mask is Ctrl on most platforms and Command on macOS.
        ipm.put(KeyStroke.getKeyStroke(KeyEvent.VK_X, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),
                "cutTreeAction");
        am.put("cutTreeAction", new AbstractAction() {

            private static final long serialVersionUID = 0;

            public void actionPerformed(ActionEvent ae) {
                if ((getStartClass().getPrivileges() & 0x100) != 0) {
                    return;
                }

                if (currentNode == null) {
                    return;
                }
                cut();
            }
        });

        ipm.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),
                "copyTreeAction");
        am.put("copyTreeAction", new AbstractAction() {

            private static final long serialVersionUID = 0;

            public void actionPerformed(ActionEvent ae) {
                if ((getStartClass().getPrivileges() & 0x100) != 0) {
                    return;
                }

                if (currentNode == null) {
                    return;
                }
                copy();
            }
        });

        ipm.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),
                "pasteTreeAction");
        am.put("pasteTreeAction", new AbstractAction() {

            private static final long serialVersionUID = 0;

            public void actionPerformed(ActionEvent ae) {
                if ((getStartClass().getPrivileges() & 0x100) != 0) {
                    return;
                }

                if (currentNode == null) {
                    return;
                }
                paste();
            }
        });

        ipm.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delTreeAction");
        am.put("delTreeAction", new AbstractAction() {

            private static final long serialVersionUID = 0;

            public void actionPerformed(ActionEvent ae) {
                // Delete follows the enabled state of the context menu entry instead of checking
                // privileges itself.
                if (menuDelDevice.isEnabled()) {
                    delete();
                }
            }
        });

        // listener for tree handling by right mouse press
        getTree().addMouseListener(new MouseAdapter() {

            // The popup trigger is checked on both press and release because platforms differ on
            // which of the two events is the trigger.
            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    showPopup(e);
                } else {
                    super.mouseReleased(e);
                }
            }

            public void mousePressed(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    showPopup(e);
                } else {
                    super.mousePressed(e);
                }
            }

            private void showPopup(MouseEvent e) {
                // The menu is prepared for the clicked position before it is shown.
                handlePopupEvent(e);
                popupmenu.show((Component) e.getSource(), e.getX(), e.getY());
            }

        });

        {
            // registering this on the rootpanel 
            InputMap mainInputMap = getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
            ActionMap mainActionMap = getActionMap();

            mainInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F10, 0), "f10");
            mainActionMap.put("f10", new AbstractAction() {

                private static final long serialVersionUID = 0;

                public void actionPerformed(ActionEvent ae) {
                    buttonZoom.doClick();
                }
            });

            mainInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit()
                    .getMenuShortcutKeyMask()), "strgf");
            mainActionMap.put("strgf", new AbstractAction() {

                private static final long serialVersionUID = 0;

                public void actionPerformed(ActionEvent ae) {
                    // Calling the listeners directly skips the button's enabled check. The
                    // clear-search and refresh shortcuts therefore test isEnabled themselves.
                    ActionEvent e = new ActionEvent(buttonSearch, 1, "Filter_button");
                    for (ActionListener listener : buttonSearch.getActionListeners()) {
                        listener.actionPerformed(e);
                    }
                }
            });

            // Same key as the search shortcut but with Shift added, so it is bound as a separate
            // keystroke.
            mainInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit()
                    .getMenuShortcutKeyMask()
                    | InputEvent.SHIFT_MASK), "strgshiftf");
            mainActionMap.put("strgshiftf", new AbstractAction() {

                private static final long serialVersionUID = 0;

                public void actionPerformed(ActionEvent ae) {
                    if (menuClearSearch.isEnabled() && (loadingthread == null || !loadingthread.isAlive())) {
                        ActionEvent e = new ActionEvent(menuClearSearch, 1, "Filter_button");
                        for (ActionListener listener : menuClearSearch.getActionListeners()) {
                            listener.actionPerformed(e);
                        }
                    }
                }
            });

            mainInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "f5");
            mainActionMap.put("f5", new AbstractAction() {

                private static final long serialVersionUID = 0;

                public void actionPerformed(ActionEvent ae) {
                    ActionEvent e = new ActionEvent(buttonRefresh, 1, "GerBestakt");
                    if (buttonRefresh.isEnabled() && (loadingthread == null || !loadingthread.isAlive())) {
                        for (ActionListener listener : buttonRefresh.getActionListeners()) {
                            listener.actionPerformed(e);
                        }
                    }
                }
            });
        }
    }

    /**
     * Selects only the structure item whose action command equals the current structure key and
     * deselects all the others.
     */
    private void refreshStructureMenu() {
        for (Component comp : viewStructureMenu.getMenuComponents()) {
            if (comp instanceof JMenuItem) {
                JMenuItem item = (JMenuItem) comp;
                item.setSelected(item.getActionCommand().equals(currentTreeStructur));
            }
        }
    }

    /**
     * Scrolls after selecting so the selected node is visible even inside a long or freshly
     * rebuilt tree.
     */
    private void setTreeSelection(TreePath treepath) {
        getTree().setSelectionPath(treepath);
        getTree().scrollPathToVisible(treepath);
    }

    public Icon getIcon() {
        return (ResourceCache.getResourceImage("geraete_32.gif"));
    }

}
