package com.inet.helpdesk.dialogs.inventory;

import com.inet.helpdesk.components.tree.SorterTreeNode;
import com.inet.helpdesk.shared.util.TypespecificIntMap;

/**
 * Extension of the SingleFieldViewStructure showing the asset number of the devices.
 */
public class AssetFieldViewStructure extends SingleFieldViewStructure
{

    /**
     * Sets the node type to asset while inserting the device
     */
    @Override
    public SorterTreeNode insertNode(SorterTreeNode deviceobjnode,
            TypespecificIntMap<SorterTreeNode> lokaldevicemap, boolean fireChange, boolean useFilter)
    {
        DeviceObject deviceobj = getDeviceObject(deviceobjnode);
        // The type must be set before the super call inserts the node, so the node shows the asset
        // number and the asset icon.
        deviceobj.setType(DeviceObject.TYPE_ASSET);
        return super.insertNode(deviceobjnode, lokaldevicemap, fireChange, useFilter);
    }

    /**
     * @see com.inet.helpdesk.dialogs.inventory.SingleFieldViewStructure#getEditedFieldName(SorterTreeNode)
     */
    @Override
    public String getEditedFieldName(SorterTreeNode source)
    {
        // Only level-2 nodes edit the asset number; any other node, or a null one, edits nothing.
        if (source != null && source.getLevel() == 2)
            return "Anlagennummer";
        return null;
    }
}
