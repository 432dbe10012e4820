/*
 * Picks the icon for each node of the call tree after the superclass has prepared the cell. A node
 * whose user object is a CallNode gets an icon from that call's flags: live support wins over
 * everything, then attachments, then whether a locker session is set. Any other node is drawn as a
 * folder, open or closed by its expansion state. Icons are looked up by file name through
 * ResourceCache on every render.
 */
package com.inet.helpdesk.dialogs.orderdata.dispatch;

import com.inet.helpdesk.core.provider.ResourceCache;
import com.inet.looks.common.PlasticTreeCellRenderer;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Cell Renderer for Call Tree.
 */
public class CallsTreeCellRenderer extends PlasticTreeCellRenderer
{

    private static final String SIMPLE_CALL_IMAGE = "auftrag_16.gif";

    private static final String CALL_WITH_ATTACHMENTS_IMAGE = "attachment_16.gif";

    private static final String OPEN_CALL_WITH_ATTACHMENTS_IMAGE = "auftragPrivateAtt_16.gif";

    private static final String OPEN_CALL_IMAGE = "auftragPrivate_16.gif";

    private static final String LIVE_SUPPORT_CALL_IMAGE = "benutzergr_16.png";

    private static final String OPEN_FOLDER_IMAGE = "folder_open_16.gif";

    private static final String CLOSED_FOLDER_IMAGE = "folder_closed_16.gif";

    @Override
    public Component getTreeCellRendererComponent( JTree tree, Object value, boolean isSelected, boolean isExpanded,
            boolean isLeaf, int row, boolean hasFocus )
    {
        // The superclass call comes first so that the icon chosen below replaces whatever icon it
        // set.
        super.getTreeCellRendererComponent( tree, value, isSelected, isExpanded, isLeaf, row, hasFocus );
        // Default for a call that is not live support, has no attachments and has no locker
        // session.
        String imageName = CallsTreeCellRenderer.SIMPLE_CALL_IMAGE;
        // The cast assumes every node is a DefaultMutableTreeNode; any other node type throws
        // ClassCastException here.
        Object userObject = ( (DefaultMutableTreeNode)value ).getUserObject();
        if( userObject instanceof CallNode )
        {
            CallNode call = (CallNode)( (DefaultMutableTreeNode)value ).getUserObject();
            if( call.isLiveSupport() )
            {
                imageName = CallsTreeCellRenderer.LIVE_SUPPORT_CALL_IMAGE;
            }
            else
            {
                if( call.hasAttachments() )
                {
                    // A locker session of -1 is CallNode's initial value, so any other value picks
                    // the locked variant; for example attachments with session 5 gives the private
                    // attachment icon.
                    if( call.getLockerSession() != -1 )
                    {
                        imageName = CallsTreeCellRenderer.OPEN_CALL_WITH_ATTACHMENTS_IMAGE;
                    }
                    else
                    {
                        imageName = CallsTreeCellRenderer.CALL_WITH_ATTACHMENTS_IMAGE;
                    }
                }
                else if( call.getLockerSession() != -1 )
                {
                    imageName = CallsTreeCellRenderer.OPEN_CALL_IMAGE;
                }
            }
        }
        else
        {
            // Nodes without a CallNode, such as grouping nodes, are shown as folders.
            if( isExpanded )
            {
                imageName = CallsTreeCellRenderer.OPEN_FOLDER_IMAGE;
            }
            else
            {
                imageName = CallsTreeCellRenderer.CLOSED_FOLDER_IMAGE;
            }
        }

        setIcon( ResourceCache.getResourceImage( imageName ) );

        // Returns the renderer itself, as Swing reuses one renderer component for every cell.
        return this;
    }
}
