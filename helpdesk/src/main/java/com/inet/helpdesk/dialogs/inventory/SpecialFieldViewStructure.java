/*
 * Groups device nodes of the inventory tree under one node per value of each device's special
 * field, giving root, group nodes at level 1 and devices at level 2. Group nodes are cached by the
 * first element of the special field array and reused across rebuilds. setUp detaches the cached
 * groups and every device node before the base class rebuilds, and insertNode then reattaches
 * groups to the root as devices arrive. createNewNode presets an unsaved device from the selection
 * and the configured AdditionalDeviceColumn, and the structure-change checks watch that same
 * column.
 */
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
import java.util.Iterator;
import java.util.Vector;

public class SpecialFieldViewStructure extends ViewStructure
{

	/**
	 * Maps the special field key (null stored as "") to its level-1 group node. cleanUp sets it to
	 * null, and insertNode reads it without a check, so insertNode must not run after cleanUp.
	 */
	private HashMap<Object,SorterTreeNode> cachedSpecialTypes=new HashMap<Object,SorterTreeNode>();


	public SpecialFieldViewStructure()
	{
		super();
	}

	@Override
	public void cleanUp()
	{
		if(cachedSpecialTypes!=null)
		{
			cachedSpecialTypes.clear();
			cachedSpecialTypes=null;
		}
		super.cleanUp();
	}

	@Override
	public void setUp(TypespecificIntMap<SorterTreeNode> lokaldevicemap)
	{
		// Removing all children from a cached group's parent detaches every group on the root at
		// once, so later groups already have no parent and are skipped. The groups keep their own
		// device children at this step.
		if(this.cachedSpecialTypes!=null)
		{
			Iterator<SorterTreeNode> iterator=this.cachedSpecialTypes.values().iterator();
			SorterTreeNode node;
			while(iterator.hasNext())
			{
				node=iterator.next();
				if(node.getParent()!=null)
				{
					((SorterTreeNode)node.getParent()).removeAllChildren();
					node.setParent(null);
				}
			}
		}
		// The model is told that the root's subtree changed before the device nodes are detached
		// below.
		super.getModel().nodeStructureChanged(super.getRoot());
		// Each device is taken out of its group by clearing that group's children, so insertNode
		// can put it under the group that matches its current special field value.
		int[] keys=lokaldevicemap.getAllKeys();
		for(int key:keys)
		{
			SorterTreeNode deviceobjnode=lokaldevicemap.get(key);
			if(deviceobjnode.getParent()!=null)
			{
				((SorterTreeNode)deviceobjnode.getParent()).removeAllChildren();
				deviceobjnode.setParent(null);
			}
		}

		super.setUp(lokaldevicemap);
	}

	@Override
	public SorterTreeNode insertNode(SorterTreeNode deviceobjnode,TypespecificIntMap<SorterTreeNode> lokaldevicemap,boolean fireChange,boolean useFilter)
	{
		DeviceObject deviceobj=super.getDeviceObject(deviceobjnode);
		// With filtering on and a non-empty id set, a device whose GerID is not in the set is
		// skipped and null is returned; a null or empty set lets every device through.
		if(useFilter&&super.getFilterIds()!=null&&super.getFilterIds().size()>0&&!super.getFilterIds().contains(new Integer(deviceobj.getGerID())))
		{
			return null;
		}
		deviceobj.setType(0);
		SorterTreeNode highestnewuser=null;
		SorterTreeNode specialtypenode=null;
		Object groupKey=null;
		// The special field is a pair: key at index 0 and display value at index 1. A null key
		// becomes "", so all devices without a value share one group.
		groupKey=deviceobj.getSpecialField()[0];

		if(groupKey==null)
		{
			groupKey="";
		}
		specialtypenode=this.cachedSpecialTypes.get(groupKey);
		if(specialtypenode==null)
		{
			Object displayObj=deviceobj.getSpecialField()[1];
			if(displayObj==null||displayObj.toString().length()==0)
			{
				displayObj=HelpDeskClient.getTranslation("noVal");
			}
			// The group keeps the device's whole special field array as its value, and
			// createNewNode copies that array into devices created under a level-1 group.
			OrgObject orgobj=new OrgObject(3,deviceobj.getSpecialField(),displayObj.toString());
			specialtypenode=new SorterTreeNode(orgobj);		
			this.cachedSpecialTypes.put(groupKey,specialtypenode);			
			super.getRoot().add(specialtypenode);
			highestnewuser=specialtypenode;
			if(fireChange)
			{
				int nodeindex=super.getRoot().getIndex(specialtypenode);
				if(nodeindex<super.getRoot().getChildCount())
				{
					super.getModel().nodesWereInserted(super.getRoot(),new int[]{nodeindex});
				}
			}
		}
		else
		{
			// A cached group that setUp detached is added to the root again here and returned just
			// like a new group.
			if(specialtypenode.getParent()==null||specialtypenode.getParent()!=super.getRoot())
			{
				super.getRoot().add(specialtypenode);
				if(fireChange)
				{
					int nodeindex=super.getRoot().getIndex(specialtypenode);
					if(nodeindex<super.getRoot().getChildCount())
					{
						super.getModel().nodesWereInserted(super.getRoot(),new int[]{nodeindex});
					}
				}
			}
			highestnewuser=specialtypenode;
		}

		// The device is added only when it is not already a child of its group, so no duplicate
		// insertion event is fired.
		if(deviceobjnode.getParent()==null||deviceobjnode.getParent()!=specialtypenode)
		{
			specialtypenode.add(deviceobjnode);
			
			if(fireChange)
			{
				int nodeindex=specialtypenode.getIndex(deviceobjnode);
				if(nodeindex<specialtypenode.getChildCount())
				{
					super.getModel().nodesWereInserted(specialtypenode,new int[]{nodeindex});
				}
			}
		}

		return highestnewuser;
	}

	@Override
	public SorterTreeNode createNewNode(SorterTreeNode selectedParentNode,DataEditHandler interndatahandler,HashMap<Integer,UserModel> existingUsers)
	{
		// Builds an unsaved device with id -111. Selecting a level-1 group presets its special
		// field array; selecting a level-2 device copies that device's type, user and special
		// field.
		DeviceObject devObj=null;
		OrgObject orgObj=null;
		if(selectedParentNode!=null)
		{
			devObj=super.getDeviceObject(selectedParentNode);
			if(selectedParentNode.getUserObject() instanceof OrgObject)
			{
				orgObj=(OrgObject)selectedParentNode.getUserObject();
			}
		}
		// The configured name is replaced by the field's real column name, or by "" when the
		// handler has no such field, which turns off the GebID and LizID presets below.
		String addColumn = super.getStartClass().getInstanceProperty("AdditionalDeviceColumn", "");
		DbFieldValues field=interndatahandler.getField(addColumn);
		if (field==null)
		{
			addColumn = "";
		}else
		{
			addColumn = field.getColumnName();
		}
		int i=-111;
		DeviceObject deviceobj=new DeviceObject(i);
		deviceobj.setAnlagennummer("");
		deviceobj.setGerBezeichnung(HelpDeskClient.getTranslation("NeuGer"));
		deviceobj.setParentID(0);
		deviceobj.setGerFeld1("");	
		if(orgObj!=null&&selectedParentNode.getLevel()==1)
		{
			deviceobj.setSpecialField((Object[])orgObj.getValue());
		}
		else if(devObj!=null&&selectedParentNode.getLevel()==2)
		{
			deviceobj.setGerTyp(devObj.getGerTyp());
			deviceobj.setUsername(devObj.getUsername());
			deviceobj.setUserID(devObj.getUserID());
			deviceobj.setSpecialField(devObj.getSpecialField());
		}
		if(deviceobj.getGerTyp()==null)
		{
			// Falls back to the first entry of the device type list, so that list must not be
			// empty.
			DataObject defaultGerTyp=super.getGerData().getDataVector().get(0);
			deviceobj.setGerTyp(defaultGerTyp);			
		}
		// A user id of -1 means no user yet; getNewUser is asked for one, and a null answer aborts
		// with null.
		if(deviceobj.getUserID()==-1)
		{
			UserModel newUser=getNewUser(deviceobj,existingUsers);
			if(newUser==null)
			{
				return null;
			}
			// For the GebID column, the building is looked up by the chosen user's customer id and
			// stored as a key and display string pair.
			if (deviceobj.getSpecialField()==null&&addColumn.equalsIgnoreCase("GebID"))
			{
				DataObject gebaeude=interndatahandler.getField("GebID").getDataProvider().getDataObject(newUser.getCustomer().getCustomerId());
				deviceobj.setSpecialField(new Object[] {new Integer(gebaeude.key),gebaeude.getDisplayString()});
			}
		} 
		// Last fallback: for GebID or LizID the first value of the field's provider is used.
		// Otherwise, or when the provider has no values, {null,null} is stored, which insertNode
		// groups under "" with the "noVal" label.
		if (deviceobj.getSpecialField()==null)
		{
			if (addColumn.equalsIgnoreCase("GebID")||addColumn.equalsIgnoreCase("LizID"))
			{
				DbFieldValues datafield=interndatahandler.getField(addColumn);
				Vector<DataObject> dataVector = datafield.getDataProvider().getValues(false);
				if (dataVector != null && !dataVector.isEmpty())
				{
					DataObject data = dataVector.get(0);
					deviceobj.setSpecialField(new Object[] {new Integer(data.key),data.getDisplayString()});
				}else
				{
					deviceobj.setSpecialField(new Object[]{null,null});
				}
			}else
			{
				deviceobj.setSpecialField(new Object[]{null,null});
			}
		}

		SorterTreeNode newTreeNode=new SorterTreeNode(deviceobj);
		return newTreeNode;
	}
	@Override
	public boolean isStructureChange(DataEditHandler[] edithandlers)
	{
		// All handlers are checked without stopping early. With no configured column the result is
		// always false.
		boolean structurechanged = false;
		String addColumn = super.getStartClass().getInstanceProperty("AdditionalDeviceColumn", "");
		if (addColumn.length()>0)
		{
			for (DataEditHandler handler : edithandlers) 
			{
				DbFieldValues field=handler.getField(addColumn);
				if(field!=null&&field.isValueChanged())
				{
					structurechanged=true;
				}
			}
		}
		return structurechanged;
	}

	@Override
	public boolean isStructureChangeField(String fieldName)
	{
		String addColumn = super.getStartClass().getInstanceProperty("AdditionalDeviceColumn", "");
		if (addColumn.length()==0)
		{
			return false;
		}
		return addColumn.equalsIgnoreCase(fieldName);
	}
	
	@Override
	public boolean editAllowed(SorterTreeNode source)
	{
		// In-place editing is always off in this view.
		return false;
	}

	@Override
	public ArrayList<SorterTreeNode> getEditedNodes(SorterTreeNode source)
	{
		ArrayList<SorterTreeNode> nodes=new ArrayList<SorterTreeNode>();
		nodes.add(source);
		return nodes;
	}
	
	@Override
	public int getLevelForChildCountValue()
	{
		// Level 1 is the group level in this view.
		return 1;
	}
}
