/*
 * Groups inventory device nodes by user: each user gets a cached level-1 node under the root, and
 * each device hangs under its user or under its parent device when that device is in the local
 * map. setUp detaches the cached user nodes and all device nodes before the base class rebuilds.
 * insertNode places one device, first inserting a missing parent device through recursion, and
 * fires model events on request. createNewNode presets a new device from the selection, and drag
 * and drop moves devices through the caller's changeDeviceUsers.
 */
package com.inet.helpdesk.dialogs.inventory;

import com.inet.helpdesk.components.table.UsernameCellRenderer;
import com.inet.helpdesk.components.tree.SorterTreeNode;
import com.inet.helpdesk.db.DataEditHandler;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.dialogs.Geraetebestand;
import com.inet.helpdesk.dialogs.orderdata.model.UserModel;
import com.inet.helpdesk.shared.util.TypespecificIntMap;

import inet.HelpDeskClient;

import java.awt.dnd.DnDConstants;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.tree.DefaultMutableTreeNode;

public class UserViewStructure extends ViewStructure
{

	/**
	 * Maps a user id to its level-1 node. The map survives setUp calls and is set to null by
	 * cleanUp.
	 */
	private HashMap<Integer,SorterTreeNode> cachedUsers=new HashMap<Integer,SorterTreeNode>();

	public UserViewStructure()
	{
		super();

	}

	/**
	 * Level-1 nodes are users rather than devices, so a user node or null gives -1.
	 */
	public int getGeraeteID(SorterTreeNode selectedNode)
	{
		if(selectedNode!=null&&selectedNode.getLevel()!=1)
		{
			return super.getGeraeteID(selectedNode);
		}
		else
		{
			return -1;
		}
	}

	@Override
	public void cleanUp()
	{
		if(cachedUsers!=null)
		{
			cachedUsers.clear();
			cachedUsers=null;
		}
		super.cleanUp();
	}

	@Override
	public void setUp(TypespecificIntMap<SorterTreeNode> lokaldevicemap)
	{
		// Unlike the special field view, the model event fires only when the cache exists.
		if(cachedUsers!=null)
		{
			Iterator<SorterTreeNode> iterator=cachedUsers.values().iterator();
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
			super.getModel().nodeStructureChanged(super.getRoot());
		}

		// Parents here can be user nodes or device nodes, because devices nest under other
		// devices, so each nesting level is cleared.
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
		if(useFilter&&super.getFilterIds()!=null&&super.getFilterIds().size()>0&&!super.getFilterIds().contains(new Integer(deviceobj.getGerID())))
		{
			return null;
		}
		deviceobj.setType(0);
		SorterTreeNode highestNewNode=null;
		SorterTreeNode usernode=null;
		// A new user node is labelled with the user name stripped of its domain and is flagged as
		// deleted when isUserValid fails for the id.
		Integer userId=deviceobj.getUserID();
		usernode=cachedUsers.get(userId);
		if(usernode==null)
		{
			OrgObject orgobj=new OrgObject(0,userId,UsernameCellRenderer.getUserNameWithOutDomain(deviceobj.getUsername()));
			orgobj.setDeletedUserNode(!isUserValid(userId));
			usernode=new SorterTreeNode(orgobj);

			cachedUsers.put(userId,usernode);

			super.getRoot().add(usernode);
			highestNewNode=usernode;
			if(fireChange)
			{
				int nodeindex=super.getRoot().getIndex(usernode);
				if(nodeindex<super.getRoot().getChildCount())
				{
					super.getModel().nodesWereInserted(super.getRoot(),new int[]{nodeindex});
				}
			}
		}
		else
		{
			if(usernode.getParent()==null||usernode.getParent()!=super.getRoot())
			{
				super.getRoot().add(usernode);
				if(fireChange)
				{
					//insert users
					int nodeindex=super.getRoot().getIndex(usernode);
					if(nodeindex<super.getRoot().getChildCount())
					{
						super.getModel().nodesWereInserted(super.getRoot(),new int[]{nodeindex});
					}
				}
			}
			highestNewNode=usernode;
		}

		// A parent id that is not in the local map places the device directly under its user node.
		int parentid=deviceobj.getParentID();
		SorterTreeNode parentNode=lokaldevicemap.get(parentid);
		if(parentNode==null)
		{
			if(deviceobjnode.getParent()==null||deviceobjnode.getParent()!=usernode)
			{

				SorterTreeNode oldparent=(SorterTreeNode)deviceobjnode.getParent();
				// Only when events are fired is the device taken from its old parent with a
				// removal event. If that leaves a user node on the root with no children, the user
				// node is removed from the root as well but stays in the cache.
				if(fireChange&&oldparent!=null)
				{
					int oldindex=oldparent.getIndex(deviceobjnode);
					((DefaultMutableTreeNode)oldparent).remove(deviceobjnode);

					super.getModel().nodesWereRemoved(oldparent,new int[]{oldindex},new Object[]{deviceobjnode});
					if(oldparent.getChildCount()==0&&oldparent.getParent()==super.getRoot())
					{ //oldparent wurde entfern da keine kinder mehr vorhanden sind
						//entferne user
						int userindex=super.getRoot().getIndex(oldparent);
						super.getRoot().remove(userindex);
						super.getModel().nodesWereRemoved(super.getRoot(),new int[]{userindex},new Object[]{oldparent});
					}
				}
				usernode.add(deviceobjnode);
				if(fireChange)
				{
					int nodeindex=usernode.getIndex(deviceobjnode);
					if(nodeindex<usernode.getChildCount())
					{
						super.getModel().nodesWereInserted(usernode,new int[]{nodeindex});
					}
				}
			}
		}
		else
		{ // parentNode ist bekannt...
			// The parent device is known, so the device moves under it. Its removal from the old
			// parent is always done but reported only when events are fired.
			if(deviceobjnode.getParent()==null||deviceobjnode.getParent()!=parentNode)
			{
				if(deviceobjnode.getParent()!=null)
				{
					SorterTreeNode oldparent=(SorterTreeNode)deviceobjnode.getParent();

					int oldindex=oldparent.getIndex(deviceobjnode);
					oldparent.remove(deviceobjnode);
					if(fireChange)
					{
						super.getModel().nodesWereRemoved(oldparent,new int[]{oldindex},new Object[]{deviceobjnode});
					}
				}
				parentNode.add(deviceobjnode);
				highestNewNode=deviceobjnode;
				// A parent that is not in the tree is inserted recursively without filtering,
				// which also creates or reattaches its user node. The recursive result becomes the
				// node to report. Example: device 7 with detached parent 3 is added to 3, then 3
				// is placed under its user node and that user node is returned.
				if(parentNode.getParent()==null)
				{ //parentNode ist nicht im Tree
					highestNewNode=insertNode(parentNode,lokaldevicemap,fireChange,false);
				}

				if(fireChange)
				{
					int nodeindex=parentNode.getIndex(deviceobjnode);
					if(nodeindex<parentNode.getChildCount())
					{
						super.getModel().nodesWereInserted(parentNode,new int[]{nodeindex});
					}
				}
			}
		}
		// Returns null if filtered out. Otherwise it returns the device itself when it was newly
		// nested under an attached parent, the recursive result when the parent had to be
		// inserted, and the user node in every other case.
		return highestNewNode;
	}

	public SorterTreeNode createNewNode(SorterTreeNode selectedParentNode,DataEditHandler interndatahandler,HashMap<Integer,UserModel> existingUsers)
	{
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

		// The first device type is always the default, so the type list must not be empty.
		DataObject defaultGerTyp=super.getGerData().getDataVector().get(0);

		int i=-111;
		DeviceObject deviceobj=new DeviceObject(i);
		deviceobj.setAnlagennummer("");
		deviceobj.setGerBezeichnung(HelpDeskClient.getTranslation("NeuGer"));
		deviceobj.setGerFeld1("");
		deviceobj.setGerTyp(defaultGerTyp);

		// A selected device takes priority: its user is copied. Otherwise the user comes from the
		// OrgObject, whose value is either a DeviceObject or a Number holding the user id. At
		// level 2 or deeper the selected device also becomes the parent.
		if(devObj!=null||orgObj!=null)
		{
			if(selectedParentNode.getLevel()>=1)
			{
				if(devObj!=null)
				{
					deviceobj.setUsername(devObj.getUsername());
					deviceobj.setUserID(devObj.getUserID());
				}
				else if(orgObj!=null)
				{
					if(orgObj.getValue() instanceof DeviceObject)
					{
						deviceobj.setUsername(((DeviceObject)orgObj.getValue()).getUsername());
						deviceobj.setUserID(((DeviceObject)orgObj.getValue()).getUserID());
					}
					else if(orgObj!=null)
					{
						deviceobj.setUsername(orgObj.getDisplayString());
						deviceobj.setUserID(((Number)orgObj.getValue()).intValue());
					}
				}
			}
			if(selectedParentNode.getLevel()>=2&&devObj!=null)
			{
				deviceobj.setParentID(devObj.getGerID());
			}
		}

		// A user id of -1 means no user yet; getNewUser is asked, and a null answer cancels
		// creation.
		if(deviceobj.getUserID()==-1)
		{
			UserModel newUser=getNewUser(deviceobj,existingUsers);
			if(newUser==null)
			{
				return null;
			}
		}

		SorterTreeNode newTreeNode=new SorterTreeNode(deviceobj);
		return newTreeNode;
	}

	@Override
	public boolean isStructureChange(DataEditHandler[] edithandlers)
	{
		boolean structurechanged=false;
		for (DataEditHandler handler : edithandlers) 
		{
			// The tree depends on the user, so only a change of UsrID in any handler changes the
			// structure.
			DbFieldValues field=handler.getField("UsrID");
			if(field!=null&&field.isValueChanged())
			{
				structurechanged=true;
			}
		}
		return structurechanged;
	}


	@Override
	public boolean isStructureChangeField(String fieldName)
	{
		// These fields decide where a device sits or how it is labelled.
		return "Username".equalsIgnoreCase(fieldName)||"ParentID".equalsIgnoreCase(fieldName)||"GerBezeichnung".equalsIgnoreCase(fieldName);
	}

	@Override
	public boolean dropAllowed(SorterTreeNode source,SorterTreeNode target,int dropAction)
	{
		// A drop needs a deletable source and a target that resolves to a user id other than -1
		// and does not lie under the source. A move onto the source's current parent is refused,
		// but a copy there is allowed.
		if(deleteAllowed(source)&&getUserID(target)!=-1&&!target.isNodeAncestor(source))
		{
			if(source.getParent()!=target||dropAction==DnDConstants.ACTION_COPY)
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean performDrop(SorterTreeNode source,SorterTreeNode target,Geraetebestand caller)
	{
		if(source!=null&&target!=null)
		{
			// On a type-0 user node the user id is read from a DeviceObject or an Integer value,
			// and parent 0 puts the source directly under that user.
			if(target.getLevel()==1)
			{
				Object userOnj=target.getUserObject();
				if(userOnj instanceof OrgObject)
				{
					OrgObject orgObj=(OrgObject)userOnj;
					if(orgObj.getType()==0)
					{
						int userID=-1;
						if(orgObj.getValue() instanceof DeviceObject)
						{
							userID=((DeviceObject)orgObj.getValue()).getUserID();
						}
						else if(orgObj.getValue() instanceof Integer)
						{
							userID=((Number)orgObj.getValue()).intValue();
						}
						caller.changeDeviceUsers(source,userID,0);
						return true;
					}
				}
			}
			// On a device node the source takes the target's user and becomes the target's child.
			if(target.getLevel()>=2)
			{
				DeviceObject targetDeviceObject=super.getDeviceObject(target);
				caller.changeDeviceUsers(source,targetDeviceObject.getUserID(),targetDeviceObject.getGerID());
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean editAllowed(SorterTreeNode source)
	{
		return false;
	}


	@Override
	public String getEditedFieldName(SorterTreeNode source)
	{
		// Only device nodes at level 2 or deeper have the GerBezeichnung field as their label.
		if(source.getLevel()>=2)
		{
			return "GerBezeichnung";
		}
		else
		{
			return null;
		}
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
		return -1;
	}

}
