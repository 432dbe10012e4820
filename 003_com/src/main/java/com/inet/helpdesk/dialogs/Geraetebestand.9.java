package com.inet.helpdesk.dialogs;

import com.inet.helpdesk.components.tree.SorterTreeNode;
import com.inet.helpdesk.core.DataChangeListener;
import com.inet.helpdesk.core.control.DbFieldReplacementPanelController;
import com.inet.helpdesk.db.DataEditHandler;
import com.inet.helpdesk.db.DbFieldPanelAdapter;
import com.inet.helpdesk.dialogs.inventory.ITreeStructure;
import com.inet.helpdesk.dialogs.orderdata.model.UserModel;
import com.inet.helpdesk.usersearch.DbFieldValuesUserSearchPanelController;
import com.inet.helpdesk.util.UserDataChangeListener;
import com.inet.helpdesk.util.UserDataUtilities;
import inet.HelpDeskClient;
import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import javax.swing.JOptionPane;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

// Drag-and-drop handling for the device tree: a drop target adapter that highlights hovered nodes,
// validates drags and moves or copies devices, plus a callback that refreshes user data when a user changes.
// Members from other parts of the class that this code uses:
//   private void setTreeSelection(TreePath treepath)
//   private void setWaitCursor()
//   private void resetWaitCursor()
//   private boolean checkForChanges(SorterTreeNode selectNode)
//   private SorterTreeNode cloneChildNodes(SorterTreeNode pNode, int parentID)
//   private void updateNodeStructure(SorterTreeNode rootNode)
//   private void restoreExpandedState(ArrayList<SorterTreeNode> expandedNodes)
//   private ArrayList<SorterTreeNode> saveExpandedStates(SorterTreeNode rootNode)
//   private SorterTreeNode findNodeForGerID(int gerid)
public class Geraetebestand extends HelpDeskDialog implements DataChangeListener, UserDataChangeListener,
        DbFieldValuesUserSearchPanelController.NewUserCreator {

    private DataEditHandler userDataHandler;

    /** The known users, by user id. */
    private HashMap<Integer, UserModel> existingUsers = new HashMap<>();

    /** The currently selected node, which is the node being dragged. */
    private SorterTreeNode currentNode = null;

    /** The tree structure, which provides operations on the tree component. */
    private ITreeStructure treeStructur;

    /** The node, which is currently under the drag. */
    private SorterTreeNode lastHoveredNode = null;

    /**
     * Drop target for the device tree. It marks the node under the pointer as a valid target. It
     * only accepts drops when the user may write, the dragged node has device and user ids, and
     * the target node is a known user. On drop it moves or copies the device after the user
     * confirms.
     */
    private class InventoryDropTargetAdapter extends DropTargetAdapter {

        @Override
        public void dropActionChanged(DropTargetDragEvent dtde) {
            //unmark node if it was marked before
            if (lastHoveredNode != null) {
            	// The field is cleared before nodeChanged, so the old node is repainted while no
            	// node is marked as hovered.
            	SorterTreeNode lastcopy = lastHoveredNode;
                lastHoveredNode = null;
                ((DefaultTreeModel) getTree().getModel()).nodeChanged(lastcopy);
                lastcopy=null;
            }
            // Re-run the full check, because dropAllowed depends on the drop action; switching
            // between copy and move can turn an accepted drag into a rejected one and back.
            dragEnter(dtde);
        }

        @Override
        public void drop(DropTargetDropEvent dtde) {
            //unmark node if it was marked before
            if (lastHoveredNode != null) {
            	SorterTreeNode lastcopy = lastHoveredNode;
                lastHoveredNode = null;
                ((DefaultTreeModel) getTree().getModel()).nodeChanged(lastcopy);
                lastcopy=null;
            }
            //If User has only the right to read the data, reject drop.
            if ((getStartClass().getPrivileges() & 0x100) != 0) {
                dtde.rejectDrop();
                return;
            }
            // A -1 device or user id means the selected node is not a device with a user, so there
            // is nothing to drag.
            if ((treeStructur == null) || (currentNode == null) ||
                    (treeStructur.getGeraeteID(currentNode) == -1) || (treeStructur.getUserID(currentNode) == -1)) {
                dtde.rejectDrop();
                return;
            }
            //If there was an active change of an object, wait for a decision to drop or reject.
            if(!checkForChanges(null)){
                return;
            }
            Point location = dtde.getLocation();
            TreePath path = getTree().getPathForLocation(location.x, location.y);
            if (path == null) {
                return;
            }
            Object obj = path.getLastPathComponent();
            if ((obj != null) && (obj instanceof SorterTreeNode)) {
                String langkey;
                String title, msg;
                langkey = dtde.getDropAction() == DnDConstants.ACTION_COPY ? "GerCopy" : "GerMove";
                title = HelpDeskClient.getTranslation(langkey);
                langkey = dtde.getDropAction() == DnDConstants.ACTION_COPY ? "GerCopyMsg" : "GerMoveMsg";
                msg = HelpDeskClient.getTranslation(langkey, new String[]{currentNode.toString(), obj.toString()}, null);
                int result = JOptionPane.showConfirmDialog(Geraetebestand.this, msg, title, JOptionPane.YES_NO_OPTION);
                // Closing the dialog without choosing also gives a non-zero result, so it abandons
                // the drop like No.
                if (result != 0) {
                    //result might be Yes(0), No(1) or Canceled(2). If decide, not to drop, give up.
                    dtde.dropComplete(false);
                    return;
                }
                setWaitCursor();
                SorterTreeNode targetNode = (SorterTreeNode) obj;
                SorterTreeNode oldParent = (SorterTreeNode) currentNode.getParent();
                //remember expanded rows
                ArrayList<SorterTreeNode> expandedNodes = saveExpandedStates((SorterTreeNode) targetNode.getParent());
                if (dtde.getDropAction() == DnDConstants.ACTION_COPY) {
                    // For a copy, currentNode becomes the clone from here on. oldParent is reset
                    // to the clone's parent so that the rebuild below covers the place where the
                    // copy lives.
                    currentNode = cloneChildNodes(currentNode, 0);
                    oldParent = (SorterTreeNode) currentNode.getParent(); //remember the new parent
                    //dont like this here, but:
                    //right now the data in the database needs to be updated for following queries
                    try{
                    // Point both handlers at the clone's device and user before dropAllowed and
                    // performDrop run. A SQLException is only logged, and the drop goes on.
                    getInternDataHandler().execute(new Integer(treeStructur.getDeviceObject(currentNode).getGerID()),false);                    
                    userDataHandler.execute(new Integer(treeStructur.getDeviceObject(currentNode).getUserID()),false);
                    }catch(SQLException sqle){
                        HelpDeskClient.stacktraceOut(sqle, "Geraetebestand", getStartClass());
                    }
                }
                if (treeStructur.dropAllowed(currentNode, targetNode, dtde.getDropAction())) {
                    boolean accepted = treeStructur.performDrop(currentNode, targetNode, Geraetebestand.this);
                    dtde.dropComplete(accepted);
                    if (oldParent != null) {
                        // Take the device id before updateNodeStructure, so the moved or copied
                        // device can be found again by id in the rebuilt tree.
                        int id = treeStructur.getDeviceObject(currentNode).getGerID();
                        updateNodeStructure(oldParent);
                        SorterTreeNode findNode = findNodeForGerID(id);
                        setTreeSelection(new TreePath(findNode.getPath()));
                    }
                    //set deviceId for the local db-handlers from the treenode
                    try{
                    getInternDataHandler().execute(new Integer(treeStructur.getDeviceObject(currentNode).getGerID()),false);
                    userDataHandler.execute(new Integer(treeStructur.getDeviceObject(currentNode).getUserID()),false);
                    }catch(SQLException sqle){
                        HelpDeskClient.stacktraceOut(sqle, "Geraetebestand", getStartClass());
                    }                    
                }
                restoreExpandedState(expandedNodes);
                expandedNodes.clear();
                expandedNodes = null;
                setTreeSelection(new TreePath(currentNode.getPath()));
                resetWaitCursor();
            }
        }

        @Override
        public void dragExit(DropTargetEvent dte) {
            //unmark node if it was marked before
            if (lastHoveredNode != null) {
            	SorterTreeNode lastcopy = lastHoveredNode;
                lastHoveredNode = null;
                ((DefaultTreeModel) getTree().getModel()).nodeChanged(lastcopy);
                lastcopy=null;
            }
            super.dragExit(dte);
        }

        @Override
        public void dragEnter(DropTargetDragEvent dtde) {
            //If User has only the right to read the data, reject drag.
            if ((getStartClass().getPrivileges() & 0x100) != 0){
                dtde.rejectDrag();
                //unmark node if it was marked before
                if (lastHoveredNode != null) {
                	SorterTreeNode lastcopy = lastHoveredNode;
                    lastHoveredNode = null;
                    ((DefaultTreeModel) getTree().getModel()).nodeChanged(lastcopy);
                    lastcopy=null;
                }
                return;
            }
            if ((treeStructur == null) || (currentNode == null) || (treeStructur.getGeraeteID(currentNode) == -1) || (treeStructur.getUserID(currentNode) == -1)) {
                dtde.rejectDrag();
                //unmark node if it was marked before
                if (lastHoveredNode != null) {
                	SorterTreeNode lastcopy = lastHoveredNode;
                    lastHoveredNode = null;
                    ((DefaultTreeModel) getTree().getModel()).nodeChanged(lastcopy);
                    lastcopy=null;
                }
            }
            Point location = dtde.getLocation();
            TreePath path = getTree().getPathForLocation(location.x, location.y);
            if (path != null) {
                Object obj = path.getLastPathComponent();
                //remove marked parent node
                if (lastHoveredNode != null && !lastHoveredNode.equals(obj)) {
                	SorterTreeNode lastcopy = lastHoveredNode;
                    lastHoveredNode = null;
                    ((DefaultTreeModel) getTree().getModel()).nodeChanged(lastcopy);
                    lastcopy=null;
                }
                if ((obj != null) && (obj instanceof SorterTreeNode)) {
                    //If the UserID of the target node is a key in existingUsers, the node stands for an user and so a
                    // drop is allowed.
                    Integer newUserId = treeStructur.getUserID((SorterTreeNode) obj);
                    if (existingUsers.containsKey(newUserId)) {
                        if (treeStructur.dropAllowed(currentNode, (SorterTreeNode) obj, dtde.getDropAction())) {
                            dtde.acceptDrag(dtde.getDropAction());
                            //mark new parent node
                            if (lastHoveredNode == null || !lastHoveredNode.equals(obj)) {
                                lastHoveredNode = (SorterTreeNode) obj;
                                ((DefaultTreeModel) getTree().getModel()).nodeChanged(lastHoveredNode);
                            }
                            return;
                        }
                    }
                }
            }
            else if (lastHoveredNode != null){
            	SorterTreeNode lastcopy = lastHoveredNode;
                lastHoveredNode = null;
                ((DefaultTreeModel) getTree().getModel()).nodeChanged(lastcopy);
                lastcopy=null;
            }
            // Every path that did not accept above ends here, so an unsuitable target always
            // rejects the drag.
            dtde.rejectDrag();
        }

        @Override
        public void dragOver(DropTargetDragEvent dtde) {
            // Validate and mark on every movement, so acceptance and the highlight follow the node
            // under the pointer.
            dragEnter(dtde);
        }
    }

    /**
     * Refresh the user fields only when the changed user is the one loaded in userDataHandler. A
     * missing key maps to -1.
     */
    @Override
    public void userDataChanged(UserModel user) {
        Object obj = userDataHandler.getCurrentKey();
        int id = obj==null ? -1 : ((Number)obj).intValue();
        if(id == user.getUsrId()){            
            UserDataUtilities.updateUserData(null, userDataHandler, user);
            DbFieldPanelAdapter usernamefield = (DbFieldPanelAdapter)(Object)userDataHandler.getField("UsrID");
            DbFieldReplacementPanelController drpc = usernamefield.getInternalController();
            // Notify the controller first, then show the new username in the user field.
            drpc.notifyDataChanges();
            drpc.updateTextForObject(user.getUsername()); 
        }
    }
}
