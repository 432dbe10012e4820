/*
 * Contract for the interchangeable inventory tree layouts. An implementation builds its node
 * hierarchy in a DefaultTreeModel from the device node map, then tells callers what a selected
 * node stands for (device ID, user ID, SQL), which nodes may be edited, dropped or deleted, and
 * which field an edit writes.
 */
package com.inet.helpdesk.dialogs.inventory;

import com.inet.helpdesk.components.tree.SorterTreeNode;
import com.inet.helpdesk.db.DataEditHandler;
import com.inet.helpdesk.db.DataHandler;
import com.inet.helpdesk.dialogs.Geraetebestand;
import com.inet.helpdesk.dialogs.orderdata.model.UserModel;
import com.inet.helpdesk.shared.util.TypespecificIntMap;

import inet.HelpDeskClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

import javax.swing.tree.DefaultTreeModel;

public interface ITreeStructure
{
    DefaultTreeModel getTreeModel();

    public void cleanUp();
    /**
     * In DeviceViewStructure, setUp detaches old nodes before the tree is refilled from the map,
     * and cleanUp empties its caches, so cleanUp comes last.
     */
    public void setUp(TypespecificIntMap<SorterTreeNode> lokaldevicemap);
    public void setFilterVector(Vector<Integer> filterIDS);
    /**
     * May return null when a filter excludes the device, as DeviceViewStructure does.
     */
    public SorterTreeNode insertNode(SorterTreeNode deviceobjnode, TypespecificIntMap<SorterTreeNode> lokaldevicemap, boolean fireChange, boolean useFilter);
    public ArrayList<Integer> removeNode(SorterTreeNode node, TypespecificIntMap<SorterTreeNode> lokaldevicemap, boolean fireChange, boolean removeFromDevMap);
    /**
     * DeviceViewStructure returns -1 for group nodes and for null.
     */
    public int getUserID(SorterTreeNode selectedNode);
    public void setUserID(SorterTreeNode node, int userID, boolean fireChange);
    public int getGeraeteID(SorterTreeNode selectedNode);
    public String getNodeSQL(SorterTreeNode node);
    public void setDeviceTypeData(DataHandler gerData);
    public void setStartClass(HelpDeskClient startClass);
    public DeviceObject getDeviceObject(SorterTreeNode node);
    public SorterTreeNode createNewNode(SorterTreeNode selectedParentNode,
                                        DataEditHandler interndatahandler,
                                        HashMap<Integer, UserModel> existingUsers);
    //returns true if a structural change has occured, false otherwise
    public boolean isStructureChange(DataEditHandler[] edithandlers);
    /**
     * Names the fields for which isStructureChange would report true; DeviceViewStructure compares
     * them ignoring case.
     */
    public boolean isStructureChangeField(String fieldName);

    public boolean deleteAllowed(SorterTreeNode source);
    public boolean dropAllowed(SorterTreeNode source, SorterTreeNode target, int action);
    public boolean performDrop(SorterTreeNode source, SorterTreeNode target, Geraetebestand gerbestand);
    public boolean editAllowed(SorterTreeNode source);
    /**
     * Null means the node has no editable field.
     */
    public String getEditedFieldName(SorterTreeNode source);
    public ArrayList<SorterTreeNode> getEditedNodes(SorterTreeNode source);
    public int[] getChangedIDs();
    public void insertChangeId(int gerID);
    //Level, in der ChildCount angehängt wird (mit Gruppennamen)
    public int getLevelForChildCountValue();
    public void setValidUserIds(Set<Integer> validUserIDs);
}
