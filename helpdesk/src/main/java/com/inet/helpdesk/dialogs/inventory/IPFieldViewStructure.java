/*
 * Groups devices as SingleFieldViewStructure does, but first tags each inserted device object with
 * type 3, and makes level 2 group nodes edit GerFeld1.
 */
package com.inet.helpdesk.dialogs.inventory;

import com.inet.helpdesk.components.tree.SorterTreeNode;
import com.inet.helpdesk.shared.util.TypespecificIntMap;

public class IPFieldViewStructure extends SingleFieldViewStructure
{

    @SuppressWarnings("unchecked")
    public SorterTreeNode insertNode(SorterTreeNode deviceobjnode, TypespecificIntMap<SorterTreeNode> lokaldevicemap, boolean fireChange, boolean useFilter)
    {
        DeviceObject deviceobj = getDeviceObject(deviceobjnode);
        // A null device object is passed on to the base class untagged.
        if (deviceobj != null)
        {
            deviceobj.setType(3);
        }
        return super.insertNode(deviceobjnode, lokaldevicemap, fireChange, useFilter);
    }

    public String getEditedFieldName(SorterTreeNode source)
    {
        if (source != null && source.getLevel() == 2)
        {
            return "GerFeld1";
        }
        return null;
    }
}
