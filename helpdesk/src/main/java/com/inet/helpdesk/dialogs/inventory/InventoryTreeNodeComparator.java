package com.inet.helpdesk.dialogs.inventory;

import inet.HelpDeskClient;

import java.util.Comparator;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 *         comparator to sort a jtree branch
 */
public class InventoryTreeNodeComparator implements Comparator<Object> {

	/**
	 * compare two inventory treenodes on lexical base
	 * @param o1 first jtree node
	 * @param o2 second jtree node
	 * @return comparison status 
	 */	
	public int compare(Object o1, Object o2) {
		// Nodes holding an OrgObject are compared by display string. Any other argument goes to
		// the lexical comparator unchanged, so a mixed pair compares a string with a node.
		if ((o1 instanceof DefaultMutableTreeNode) && (o2 instanceof DefaultMutableTreeNode)) {
			Object userObj1 = ((DefaultMutableTreeNode)o1).getUserObject();
			Object userObj2 = ((DefaultMutableTreeNode)o2).getUserObject();
			if (userObj1 instanceof OrgObject) {
				o1 = ((OrgObject)userObj1).getDisplayString();
			}
			if (userObj2 instanceof OrgObject) {
				o2 = ((OrgObject)userObj2).getDisplayString();
			}
		}
		return HelpDeskClient.LEXICAL_COMPARATOR.compare(o1, o2);
	}// end of compare()
}
