package com.inet.helpdesk.dialogs.userselection;

import com.inet.helpdesk.core.model.ModelObject;
import com.inet.helpdesk.core.provider.ResourceCache;
import com.inet.helpdesk.dialogs.orderdata.model.CustomerModel;
import com.inet.looks.common.PlasticTreeCellRenderer;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTree;

public class UserSelectionTreeRenderer extends PlasticTreeCellRenderer {

    /**
     * The serial version uid.
     */
    private static final long serialVersionUID = 1L;


    /**
     * The image used for usergroup user selection.
     */
    private final ImageIcon usergroupIcon = ResourceCache.getResourceImage("benutzergr_16.gif");
    /**
     * The image used for customer user selection.
     */
    private final ImageIcon customerIcon = ResourceCache.getResourceImage("folder_open_16.gif");

    /**
     * The deleted icon.
     */
    private final ImageIcon deletedIcon = ResourceCache.getResourceImage("delete_16.gif");

    /**
     * Provides the tree structure type.
     */
    private StructureInfo parent;


    /**
     * @param parent Provides the tree structure type.
     */
    public UserSelectionTreeRenderer(StructureInfo parent) {
        this.parent  = parent;
    }

    /*
     * (non-Javadoc)
     * @see javax.swing.tree.TreeCellRenderer#getTreeCellRendererComponent(javax.swing.JTree, java.lang.Object, boolean, boolean, boolean, int, boolean)
     */
    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean isSelected, boolean isExpanded, boolean isLeaf, int row, boolean hasFocus) {
        // The superclass call comes first so that its selection and focus styling are applied;
        // text and icon are then overwritten.
        JLabel lab  = (JLabel)super.getTreeCellRendererComponent(tree, value, isSelected, isExpanded, isLeaf, row, hasFocus);

        // Value must be non-null. The text is the node's toString, which is the user or unit name.
        lab.setText(value.toString());

        // Nodes that are neither users nor units keep the icon chosen by the superclass.
        if (value instanceof UserNode){
            // Users are shown without an icon.
            lab.setIcon(null);
        } else if (value instanceof UnitNode){
            // 8: usergroup/user structure
            if (parent.getTreeStructure()==8) {
                lab.setIcon(usergroupIcon);
            } else {
                // Every structure type other than 8 is treated as customer/user. The unit's object
                // is cast to CustomerModel, which throws ClassCastException for any other model
                // type. Deleted customers get the delete icon.
                ModelObject mo = ((UnitNode)value).getUserObject();
                if (((CustomerModel)mo).isDeleted()) {
                    lab.setIcon(deletedIcon);
                } else {
                    lab.setIcon(customerIcon);
                }
            }
        }

        return lab;
    }

}
