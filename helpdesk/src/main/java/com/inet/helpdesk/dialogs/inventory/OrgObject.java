package com.inet.helpdesk.dialogs.inventory;

import com.inet.helpdesk.core.components.IconSupport;
import com.inet.helpdesk.core.provider.ResourceCache;
import com.inet.helpdesk.db.DataObject;

import inet.HelpDeskClient;

import javax.swing.Icon;

/**
 * Object to display grouping nodes (user, device type, device name or special entries) in the inventory jtree
 */
public class OrgObject implements IconSupport {
	public final static int TYPE_USER = 0;
	public final static int TYPE_GERTYP = 1;
	public final static int TYPE_GERBEZ = 2;
	public final static int TYPE_SPECIAL = 3;
	/**
	 * Holds one of the TYPE_ constants. For TYPE_GERTYP the value must be a DataObject, because
	 * getIcon() and getNodeSQL() cast it.
	 */
	private int type;
	private Object value;
	private String displayString;
	private DataObject geraet = null;
	private boolean deletedUser = false;

	/**
	 * Default constructur
	 * @param type - object type
	 * @param value - object value
	 * @param displayString - string for display
	 */
	public OrgObject(int type, Object value, String displayString) {
		this.type = type;
		this.value = value;
		this.displayString = displayString;
	}

	/**
	 * returns the object as string
	 * @return display string
	 */
	public String toString() {
		return displayString;
	}

	/**
	 * return the object value
	 * @return value
	 */
	public Object getValue() {
		return value;
	}

	/**
	 * return the object type
	 * @return type
	 */
	public int getType() {
		return type;
	}

	/**
	 * get icon for usage in expanded state
	 * @return expanded icon
	 */
	public Icon getExpandedIcon() {
		return getIcon();
	}

	/**
	 * if type is device name, set the used device
	 * @param geraet - used device
	 */
	public void setGeraet(DataObject geraet) {
		this.geraet = geraet;
	}

	/**
	 * true if the usernode is ranged under the deleted folder
	 * @return deleted status if user is deleted
	 */
	public boolean isDeletedUserNode() {
		return deletedUser;
	}

	/**
	 * set if the current node is ranged under the deleted folder
	 * @param deletedUser - deleted flag
	 */
	public void setDeletedUserNode(boolean deletedUser) {
		this.deletedUser = deletedUser;
	}

	/**
	 * method to retrieve icon dependend on objects state
	 * @return icon for display in tree
	 */
	public Icon getIcon() {
		switch (type) {
			case TYPE_USER :
				if (deletedUser)
					return ResourceCache.getResourceImage("delete_16.gif");
				else
					return ResourceCache.getResourceImage("user_16.gif");
			case TYPE_GERTYP :
				return ((DataObject)value).getIcon();
			case TYPE_GERBEZ :
				// A device name node shows no icon until setGeraet() has been called.
				if (geraet != null)
					return geraet.getIcon();
				else
					return null;
			case TYPE_SPECIAL :
				return ResourceCache.getResourceImage("additional_16.gif");
		}
		// An unknown type has no icon.
		return null;
	}

	/**
	 * merge wildcard supporting where clause for nodeobject
	 * @param instanzKlasse client instance providing the sql utilities
	 * @return where clause
	 */
	public String getNodeSQL(HelpDeskClient instanzKlasse) {
		// Only device type and device name nodes give a condition. User and special nodes return
		// null, so callers must handle null.
		switch (type) {
			case TYPE_GERTYP :
				return "tblGeraeteBestand.GTyID=" + ((DataObject)value).key;
			case TYPE_GERBEZ :
				// The name goes through getSqlString() before quoting. Because LIKE is used,
				// wildcard characters in a name act as patterns.
				return "tblGeraeteBestand.GerBezeichnung LIKE '"
				        + instanzKlasse.getUtilInstance().getSqlString(value.toString(), false) + "'";
		}
		return null;
	}

	/**
	 * return the nodes display string
	 * @return name
	 */
	public String getDisplayString() {
		return displayString;
	}
}
