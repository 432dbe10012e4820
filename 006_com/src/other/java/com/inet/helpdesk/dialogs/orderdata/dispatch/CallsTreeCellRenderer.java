/*
 * Picks a tree icon per node: a node whose user object is a CallNode gets one of four call icons
 * by its attachment flag and lock session, and every other node gets an open or closed folder icon
 * by its expansion state. Each call returns this same renderer with only its icon replaced.
 */
package com.inet.helpdesk.dialogs.orderdata.dispatch;

import com.inet.helpdesk.core.provider.ResourceCache;
import com.inet.looks.common.PlasticTreeCellRenderer;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Custom renderer for the calls tab.
 */
public class CallsTreeCellRenderer extends PlasticTreeCellRenderer {

  private static final String SIMPLE_CALL_IMAGE = "auftrag_16.gif";

  private static final String CALL_WITH_ATTACHMENTS_IMAGE = "attachment_16.gif";

  private static final String OPEN_CALL_WITH_ATTACHMENTS_IMAGE = "auftragPrivateAtt_16.gif";

  private static final String OPEN_CALL_IMAGE = "auftragPrivate_16.gif";

  private static final String OPEN_FOLDER_IMAGE = "folder_open_16.gif";

  private static final String CLOSED_FOLDER_IMAGE = "folder_closed_16.gif";


  @Override
  public Component getTreeCellRendererComponent(JTree tree, Object value, boolean isSelected, boolean isExpanded, boolean isLeaf, int row, boolean hasFocus) {
    // The base renderer sets text and colours first; only the icon is replaced afterwards.
    super.getTreeCellRendererComponent(tree, value, isSelected, isExpanded, isLeaf, row, hasFocus);
    String imageName = SIMPLE_CALL_IMAGE;
    // Every value must be a DefaultMutableTreeNode, or this cast throws ClassCastException.
    if(((DefaultMutableTreeNode)value).getUserObject() instanceof CallNode) {
      CallNode call = (CallNode)((DefaultMutableTreeNode)value).getUserObject();
      // The combined case is checked first, so attachments with a lock session of 7 pick
      // OPEN_CALL_WITH_ATTACHMENTS_IMAGE; with neither condition the call keeps SIMPLE_CALL_IMAGE.
      if(call.hasAttachments() && call.getLockerSession() != -1) {
        imageName = OPEN_CALL_WITH_ATTACHMENTS_IMAGE;
      } else if(call.hasAttachments()) {
        imageName = CALL_WITH_ATTACHMENTS_IMAGE;
      } else if(call.getLockerSession() != -1) {
        imageName = OPEN_CALL_IMAGE;
      }
    } else {
      if (isExpanded) {
        imageName = OPEN_FOLDER_IMAGE;
      } else {
        imageName = CLOSED_FOLDER_IMAGE;
      }
    }
    setIcon(ResourceCache.getResourceImage(imageName));
    return this;
  }

}
