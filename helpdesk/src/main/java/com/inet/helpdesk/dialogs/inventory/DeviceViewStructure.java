/*
 * Lays out the inventory tree in three levels under the root: one node per device type, one node
 * per device designation within that type, and the device nodes themselves at level 3. Type and
 * designation nodes are cached across rebuilds, keyed by the type key and by
 * "typeKey_designation", so insertNode reuses and reattaches them instead of creating duplicates.
 * setUp detaches the old nodes before the base class refills the tree, and cleanUp drops the
 * caches. Level 2 designation nodes are the only editable ones and show the child count, and they
 * report -1 for both device and user ID.
 */
package com.inet.helpdesk.dialogs.inventory;

import com.inet.helpdesk.components.tree.SorterTreeNode;
import com.inet.helpdesk.db.DataEditHandler;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.dialogs.Geraetebestand;
import com.inet.helpdesk.dialogs.orderdata.model.UserModel;
import com.inet.helpdesk.shared.util.TypespecificIntMap;

import inet.HelpDeskClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class DeviceViewStructure extends ViewStructure
{
    /**
     * Device type nodes by type key; an entry survives setUp, so the same node object is attached
     * under the root again on the next insert.
     */
    private TypespecificIntMap<SorterTreeNode> cachedDeviceTypes  = new TypespecificIntMap<SorterTreeNode>();
    /**
     * Designation nodes keyed by type key, underscore and designation text, e.g. type key 5 and
     * designation "Laser" give "5_Laser", so equal designations under different types stay
     * separate nodes.
     */
    private HashMap<String,SorterTreeNode> cachedDeviceNames = new HashMap<String, SorterTreeNode>();

    public void cleanUp()
    {

        if (cachedDeviceNames != null)
        {
            // cleanUp has to be the last call on this structure, because insertNode and setUp use
            // both caches without creating them again.
            cachedDeviceNames.clear();
            cachedDeviceNames = null;
        }
        if (cachedDeviceTypes != null)
        {
            cachedDeviceTypes.clear();
            cachedDeviceTypes = null;
        }
        super.cleanUp();
    }

    public void setUp(TypespecificIntMap<SorterTreeNode> lokaldevicemap)
    {
        if (cachedDeviceNames != null)
        {
            Iterator<SorterTreeNode> cachedIteration = cachedDeviceNames.values().iterator();
            SorterTreeNode deviceobjnode;
            while (cachedIteration.hasNext())
            {
                deviceobjnode = cachedIteration.next();
                // Clears the parent's whole child list rather than removing just this node, then
                // marks the node detached; nodes with no parent are already detached and are
                // skipped.
                if (deviceobjnode.getParent() != null)
                {
                    ((SorterTreeNode)deviceobjnode.getParent()).removeAllChildren();
                    deviceobjnode.setParent(null);
                }
            }

        }
        for (int key : cachedDeviceTypes.getAllKeys())
        {
            SorterTreeNode  deviceobjnode = cachedDeviceTypes.get(key);
            if (deviceobjnode.getParent() != null)
            {
                ((SorterTreeNode)deviceobjnode.getParent()).removeAllChildren();
                deviceobjnode.setParent(null);
            }
        }
        // Fired once after the cached type and designation nodes are detached, so listeners reload
        // from the root before the device nodes are detached and refilled.
        super.getModel().nodeStructureChanged(super.getRoot());
        // Device nodes from the passed map are detached the same way, so the base setUp can attach
        // each of them fresh.
        for (int key : lokaldevicemap.getAllKeys())
        {
            SorterTreeNode  deviceobjnode = lokaldevicemap.get(key);
            if (deviceobjnode.getParent() != null)
            {
                ((SorterTreeNode)deviceobjnode.getParent()).removeAllChildren();
                deviceobjnode.setParent(null);
            }
        }
        super.setUp(lokaldevicemap);
    }

    public int getGeraeteID(SorterTreeNode selectedNode)
    {
        // Level 2 is a designation group node rather than a device, so it yields no device ID;
        // every other level is resolved by the base class.
        if (selectedNode != null && selectedNode.getLevel() == 2)
        {
            return -1;
        }
        return super.getGeraeteID(selectedNode);
    }

    public int getUserID(SorterTreeNode selectedNode)
    {
        if (selectedNode == null)
        {
            return -1;
        }
        // Same level rule as getGeraeteID, and a null node also gives -1 here before the base
        // class is asked.
        if (selectedNode.getLevel() == 2)
        {
            return -1;
        }
        return super.getUserID(selectedNode);
    }

    @SuppressWarnings("unchecked")
    public SorterTreeNode insertNode(SorterTreeNode deviceobjnode, TypespecificIntMap<SorterTreeNode> lokaldevicemap, boolean fireChange, boolean useFilter)
    {
        //Erzeugen und einfügen aller Oberknoten im Baum
        DeviceObject deviceobj = getDeviceObject(deviceobjnode);
        //der filter traf nicht auf das Gerät zu, daher nicht einfügen
        if (useFilter
                && super.getFilterIds() != null
                && super.getFilterIds().size() > 0
                && !super.getFilterIds().contains(new Integer(deviceobj.getGerID())))
        {
            return null;
        }
        // InventoryNodeRenderer shows device objects of type 1 with the user name minus its
        // domain.
        deviceobj.setType(1);

        SorterTreeNode highestnewuser = null;
        //Gerätetypknoten prüfen
        SorterTreeNode devicetypenode = null;

        // Reuses the cached type node if there is one; otherwise it builds an OrgObject of kind 1
        // from the type's DataObject and display string, caches it and adds it to the root.
        devicetypenode = cachedDeviceTypes.get(deviceobj.getGerTyp().key);
        if (devicetypenode == null)
        {
            DataObject dao = super.getGerData().getDao(deviceobj.getGerTyp().key);
            OrgObject orgobj = new OrgObject(1,dao,dao.getDisplayString());
            devicetypenode = new SorterTreeNode(orgobj);

            cachedDeviceTypes.put(deviceobj.getGerTyp().key, devicetypenode);

            super.getRoot().add(devicetypenode);
            highestnewuser = devicetypenode;

            if (fireChange)
            {
                int nodeindex = super.getRoot().getIndex(devicetypenode);
                // The insert event is fired only when fireChange is set and the index lies within
                // the root's child list.
                if (nodeindex < super.getRoot().getChildCount())
                {
                    super.getModel().nodesWereInserted(super.getRoot(), new int[]{nodeindex});
                }
            }
        }
        else
        {
            // A cached type node that setUp detached (parent null) is attached under the root
            // again; in both branches the type node becomes the return value.
            if (devicetypenode.getParent() == null || devicetypenode.getParent() != super.getRoot())
            {
                super.getRoot().add(devicetypenode);

                if (fireChange)
                {
                    int nodeindex = super.getRoot().getIndex(devicetypenode);
                    if (nodeindex < super.getRoot().getChildCount())
                    {
                        super.getModel().nodesWereInserted(super.getRoot(), new int[]{nodeindex});
                    }
                }
            }
            highestnewuser = devicetypenode;
        }

        SorterTreeNode parent = null;
        // Looks up this type's designation node. A new one is an OrgObject of kind 2 whose value
        // and text are the designation, and it also holds the type's DataObject.
        parent = cachedDeviceNames.get(deviceobj.getGerTyp().key + "_" + deviceobj.getGerBezeichnung());
        if (parent == null)
        {
            OrgObject bezOrgObject = new OrgObject(2,deviceobj.getGerBezeichnung(),deviceobj.getGerBezeichnung());
            parent = new SorterTreeNode(bezOrgObject);

            DataObject geraet = super.getGerData().getDao(deviceobj.getGerTyp().key);
            bezOrgObject.setGeraet(geraet);

            devicetypenode.add(parent);
            cachedDeviceNames.put(deviceobj.getGerTyp().key + "_" + deviceobj.getGerBezeichnung(), parent);
            if (highestnewuser == null)
            {
                highestnewuser = parent;
            }

            if (fireChange)
            {
                int nodeindex = devicetypenode.getIndex(parent);
                if (nodeindex < devicetypenode.getChildCount())
                {
                    super.getModel().nodesWereInserted(devicetypenode, new int[]{nodeindex});
                }
            }
        }
        else if (parent.getParent() == null || parent.getParent() != devicetypenode)
        {
            devicetypenode.add(parent);
            if (highestnewuser == null)
            {
                highestnewuser = parent;
            }

            if (fireChange)
            {
                int nodeindex = devicetypenode.getIndex(parent);
                if (nodeindex < devicetypenode.getChildCount())
                {
                    super.getModel().nodesWereInserted(devicetypenode, new int[]{nodeindex});
                }
            }
        }


        // Attaches the device only when it is not already under this designation node, so repeated
        // calls for the same device fire no duplicate insert events.
        if (deviceobjnode.getParent() == null || deviceobjnode.getParent() != parent)
        {
            // The comparator is set on the designation node before the device is added to it.
            parent.setInternalComparator(ViewStructure.USER_COMPARATOR);
            parent.add(deviceobjnode);

            if (fireChange)
            {
                int nodeindex = parent.getIndex(deviceobjnode);
                if (nodeindex < parent.getChildCount())
                {
                    super.getModel().nodesWereInserted(parent, new int[]{nodeindex});
                }
            }
        }

        // Returns the device type node at the top of the branch, whether it was newly created,
        // reattached or already in place.
        return highestnewuser;
    }

    public SorterTreeNode createNewNode(SorterTreeNode selectedParentNode,
                                        DataEditHandler interndatahandler,
                                        HashMap<Integer, UserModel> existingUsers)
    {
        DeviceObject devObj = null;
        OrgObject orgObj = null;
        if (selectedParentNode != null)
        {
            devObj = getDeviceObject(selectedParentNode);
            if (selectedParentNode.getUserObject() instanceof OrgObject)
            {
                orgObj = (OrgObject)selectedParentNode.getUserObject();
            }
        }
        // New device with placeholder ID -111, empty asset number and field 1, parent 0 and the
        // translated default designation; the branches below prefill it from the node the user
        // selected.
        DeviceObject deviceobj = new DeviceObject(-111);
        deviceobj.setAnlagennummer("");
        deviceobj.setGerBezeichnung(HelpDeskClient.getTranslation("NeuGer"));
        deviceobj.setParentID(0);
        deviceobj.setGerFeld1("");

        // A level 1 node is a type node, so its OrgObject value is the type's DataObject.
        if (selectedParentNode != null && selectedParentNode.getLevel() == 1 && orgObj != null)
        {
            deviceobj.setGerTyp((DataObject)orgObj.getValue());
        }
        else if (selectedParentNode != null && selectedParentNode.getLevel() == 2 && devObj != null)
        {
            deviceobj.setGerTyp(devObj.getGerTyp());
            deviceobj.setGerBezeichnung(devObj.getGerBezeichnung());
        }
        else if (selectedParentNode != null && selectedParentNode.getLevel() == 2 && devObj == null)
        {
            //group was target
            OrgObject parentOrgObj = (OrgObject)((SorterTreeNode)selectedParentNode.getParent()).getUserObject();
            // When a level 2 node has no device object, the designation group itself was picked:
            // the type comes from the parent type node and the designation from the group's text.
            deviceobj.setGerTyp((DataObject)parentOrgObj.getValue());
            deviceobj.setGerBezeichnung(orgObj.toString());
        }
        else if (selectedParentNode != null && selectedParentNode.getLevel() >= 3 && devObj != null)
        {
            // On a device node (level 3 or deeper), the new device also takes over that device's
            // user.
            deviceobj.setGerTyp(devObj.getGerTyp());
            deviceobj.setGerBezeichnung(devObj.getGerBezeichnung());
            deviceobj.setUsername(devObj.getUsername());
            deviceobj.setUserID(devObj.getUserID());
        }
        else
        {
            // With no usable selection, the first entry of the device type data is the default
            // type, so that list must not be empty.
            DataObject defaultGerTyp = super.getGerData().getDataVector().get(0);
            deviceobj.setGerTyp(defaultGerTyp);
        }
        // A user ID of -1 means no user was taken over, so getNewUser is asked for one; if it
        // returns null, the creation is dropped and null is returned.
        if (deviceobj.getUserID() == -1)
        {
            //user wants to add a new user?
            if (getNewUser(deviceobj, existingUsers) == null)
            {
                //ok was canceled, nothing there
                return null;
            }
        }
        return new SorterTreeNode(deviceobj);
    }

    public boolean isStructureChange(DataEditHandler[] edithandlers)
    {
        boolean structurechanged = false;
        DataEditHandler handler;
        DbFieldValues field;
        // Checks every handler without stopping at the first match. A changed type or designation
        // moves devices into other groups, so the result is true if any handler changed either
        // field, and false for an empty array.
        for (int i = 0; i < edithandlers.length; i++)
        {
            handler = edithandlers[i];
            field = handler.getField("GTyID");
            //The device type has changed, so we will need to resort these devices
            if (field != null && field.isValueChanged())
            {
                structurechanged = true;
            }
            field = handler.getField("GerBezeichnung");
            //the devices name has changed, so we will need to check for new root nodes etc.
            if (field != null && field.isValueChanged())
            {
                structurechanged = true;
            }
        }
        return structurechanged;
    }

    public boolean isStructureChangeField(String fieldName)
    {
        // Same two fields that isStructureChange checks, matched ignoring case.
        return "GTyID".equalsIgnoreCase(fieldName)
               || "GerBezeichnung".equalsIgnoreCase(fieldName);
    }

    public boolean editAllowed(SorterTreeNode source)
    {
        // Only designation group nodes can be renamed, and getEditedFieldName makes that rename
        // write GerBezeichnung.
        if (source != null && source.getLevel() == 2)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public String getEditedFieldName(SorterTreeNode source)
    {
        if (source != null && source.getLevel() == 2)
        {
            return "GerBezeichnung";
        }
        return null;
    }

    public ArrayList<SorterTreeNode> getEditedNodes(SorterTreeNode source)
    {
        ArrayList<SorterTreeNode> nodes = new ArrayList<SorterTreeNode>();
        // Whatever Geraetebestand.getChildsRecursive yields for the source, copied into a new
        // list.
        nodes.addAll(Geraetebestand.getChildsRecursive(source));
        return nodes;
    }

    public int getLevelForChildCountValue()
    {
        // Child counts appear on designation nodes, e.g. "Laser (4)" for four devices with that
        // designation.
        return 2;//Nach Bezeichnung
    }

}
