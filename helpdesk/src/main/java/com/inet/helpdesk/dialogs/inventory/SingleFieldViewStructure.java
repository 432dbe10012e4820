package com.inet.helpdesk.dialogs.inventory;

import com.inet.helpdesk.components.tree.SorterTreeNode;
import com.inet.helpdesk.db.DataEditHandler;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.dialogs.orderdata.model.UserModel;
import com.inet.helpdesk.shared.util.TypespecificIntMap;

import inet.HelpDeskClient;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * base class for view structures in which the device objects are ranged in the tree directly under the devicetype
 * entry. Most of the operations depend on subclass objects
 */
public abstract class SingleFieldViewStructure extends ViewStructure {

	/**
	 * cache of the device type nodes
	 */
	private TypespecificIntMap<SorterTreeNode> cachedDeviceTypes = new TypespecificIntMap<SorterTreeNode>();

	/**
	 * After cleanUp() the cache is null, and setUp() and insertNode() both use it, so the instance
	 * is not used again afterwards.
	 */
	public void cleanUp() {
		if (cachedDeviceTypes != null) {
			cachedDeviceTypes.clear();
			cachedDeviceTypes = null;
		}
		super.cleanUp();
	}
	
	/**
	 * detach the cached device type nodes and the device nodes from the tree, then set up the base class
	 * 
	 * @param lokaldevicemap the underlying device map
	 */
	@Override
	public void setUp(TypespecificIntMap<SorterTreeNode> lokaldevicemap) {

		// Removes all children of each cached type node's parent, then detaches the node, so every
		// type node can be re-attached by insertNode(). A single structure event follows.
		for (int key : cachedDeviceTypes.getAllKeys()) {
			SorterTreeNode deviceobjnode = cachedDeviceTypes.get(key);
			if (deviceobjnode.getParent() != null) {
				((SorterTreeNode)deviceobjnode.getParent()).removeAllChildren();
				deviceobjnode.setParent(null);
			}
		}
		super.getModel().nodeStructureChanged(super.getRoot());

		// Device nodes are detached from their type nodes the same way before the base class
		// rebuilds the tree.
		for (int key : lokaldevicemap.getAllKeys()) {
			SorterTreeNode deviceobjnode = lokaldevicemap.get(key);
			if (deviceobjnode.getParent() != null) {
				((SorterTreeNode)deviceobjnode.getParent()).removeAllChildren();
				deviceobjnode.setParent(null);
			}
		}

		super.setUp(lokaldevicemap);
	} // end of setUp()

	/**
	 * add device of device node to the tree structure under its device type node, creating and caching the device
	 * type node if required
	 * 
	 * @param deviceobjnode - node for insert
	 * @param lokaldevicemap hashmap with all active devices
	 * @param fireChange - flag to fire change
	 * @param useFilter - flag for filtering
	 * @return the device type node of the inserted node, or null if the device is filtered out
	 */
	@Override
	public SorterTreeNode insertNode(SorterTreeNode deviceobjnode, TypespecificIntMap<SorterTreeNode> lokaldevicemap,
	        boolean fireChange, boolean useFilter) {
		DeviceObject deviceobj = getDeviceObject(deviceobjnode);
		// The filter applies only when the id set is non-empty; a null or empty set shows every
		// device. A filtered device is not attached and null is returned.
		if (useFilter && (super.getFilterIds() != null) && (super.getFilterIds().size() > 0)
		        && !super.getFilterIds().contains(new Integer(deviceobj.getGerID()))) {
			return null;
		}
		SorterTreeNode highestnewuser = null;
		SorterTreeNode devicetypenode = null;

		// There is one type node per type key, and it is reused across setUp() calls.
		devicetypenode = cachedDeviceTypes.get(deviceobj.getGerTyp().key);
		if (devicetypenode == null) {
			OrgObject orgobj = new OrgObject(OrgObject.TYPE_GERTYP, deviceobj.getGerTyp(), deviceobj.getGerTyp()
			        .getDisplayString());
			devicetypenode = new SorterTreeNode(orgobj);
			cachedDeviceTypes.put(deviceobj.getGerTyp().key, devicetypenode);

			SorterTreeNode rootNode = getRoot();
			rootNode.add(devicetypenode);
			// A new type node is sorted into the root and the whole root structure is refreshed,
			// whatever fireChange says.
			rootNode.sortChildren(true);
			getModel().nodeStructureChanged(rootNode);
			highestnewuser = devicetypenode;
		} else {
			// A cached type node not under the root is appended without sorting; the insert event
			// fires only with fireChange.
			if ((devicetypenode.getParent() == null) || (devicetypenode.getParent() != super.getRoot())) {
				// cached node has to be hung into the tree again
				getRoot().add(devicetypenode);
				if (fireChange) {
					int nodeindex = super.getRoot().getIndex(devicetypenode);
					if (nodeindex < super.getRoot().getChildCount()) {
						super.getModel().nodesWereInserted(super.getRoot(), new int[]{nodeindex});
					}
				}
			}
			highestnewuser = devicetypenode;
		}

		// The device node is attached under its type node only when it is not already there.
		if ((deviceobjnode.getParent() == null) || (deviceobjnode.getParent() != devicetypenode)) {
			devicetypenode.add(deviceobjnode);
			if (fireChange) {
				int nodeindex = devicetypenode.getIndex(deviceobjnode);
				if (nodeindex < devicetypenode.getChildCount()) {
					super.getModel().nodesWereInserted(devicetypenode, new int[]{nodeindex});
				}
			}
		}

		return highestnewuser;
	} // end of insertNode()

	@Override
	public SorterTreeNode createNewNode(SorterTreeNode selectedParentNode, DataEditHandler interndatahandler,
	        HashMap<Integer, UserModel> existingUsers) {
		DeviceObject devObj = null;
		OrgObject orgObj = null;
		if (selectedParentNode != null) {
			devObj = getDeviceObject(selectedParentNode);
			if (selectedParentNode.getUserObject() instanceof OrgObject) {
				orgObj = (OrgObject)selectedParentNode.getUserObject();
			}
		}
		// zur baumansicht passender devicenode
		final DeviceObject deviceobj = new DeviceObject(-111);
		deviceobj.setAnlagennummer("");
		deviceobj.setGerBezeichnung(HelpDeskClient.getTranslation("NeuGer"));
		deviceobj.setParentID(0);
		deviceobj.setGerFeld1("");

		// Level 1 is a type node, so its type is used. Level 2 is a device node, whose type and
		// user are copied. Otherwise the first entry of the type data is used, so that list must
		// not be empty.
		if ((selectedParentNode != null) && (selectedParentNode.getLevel() == 1) && (orgObj != null)) {
			deviceobj.setGerTyp((DataObject)orgObj.getValue());
		} else if ((selectedParentNode != null) && (selectedParentNode.getLevel() == 2) && (devObj != null)) {
			deviceobj.setGerTyp(devObj.getGerTyp());
			deviceobj.setUsername(devObj.getUsername());
			deviceobj.setUserID(devObj.getUserID());
		} else {
			DataObject defaultGerTyp = super.getGerData().getDataVector().get(0);
			deviceobj.setGerTyp(defaultGerTyp);
		}
		// Without a user, getNewUser() is asked. A null answer cancels creation and returns null.
		if ((deviceobj.getUserID() == -1) && (getNewUser(deviceobj, existingUsers) == null)) {
			return null; // no user chosen
		}

		return new SorterTreeNode(deviceobj);
	} // end of createNewNode()
	

	/**
	 * checks if selected field is a structurechange field
	 * 
	 * @param edithandlers handler for all fields
	 * @return true if strukturechangefield
	 */
	@Override
	public boolean isStructureChange(DataEditHandler[] edithandlers) {
		boolean structurechanged = false;
		// All handlers are checked; any changed GTyID field marks a structure change.
		for (DataEditHandler handler : edithandlers) {
			final DbFieldValues field = handler.getField("GTyID");
			if ((field != null) && field.isValueChanged()) {
				structurechanged = true;
			} 
		}

		return structurechanged;
	} // end of isStructureChange()

	/**
	 * test if the given field is structurechange field
	 * 
	 * @param fieldName - fieldname to test
	 * @return true if is structurechange field
	 */
	@Override
	public boolean isStructureChangeField(String fieldName) {
		return "GTyID".equalsIgnoreCase(fieldName);
	} // end of isStructureChangeField()

	/**
	 * If edit is allowed for the given node
	 * 
	 * @param source the source node
	 * @return false
	 */
	@Override
	public boolean editAllowed(SorterTreeNode source) {
		return false;
	} // end of editAllowed()

	/**
	 * the list with all nodes to be edited
	 * 
	 * @param source the source node
	 * @return multiple nodes to be edited, but default only the source node
	 */
	@Override
	public ArrayList<SorterTreeNode> getEditedNodes(SorterTreeNode source) {

		final ArrayList<SorterTreeNode> nodes = new ArrayList<SorterTreeNode>();
		nodes.add(source);

		return nodes;
	} // end of getEditedNodes()

	/**
	 * return level for change of childcount value
	 *
	 * @return level for child change
	 */
	@Override
	public int getLevelForChildCountValue() {
		// Level 1 holds the device type nodes.
		return 1;
	}

}
