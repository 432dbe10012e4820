/*
 * Turns popup tree nodes into text. The display string is the node's user object's toString. The
 * field string is either that same text or, in path mode, the result of toPathString for the node.
 */
package com.inet.helpdesk.core.components.popup;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Default Renderer for the Popup-TreeModel.
 */
public class DefaultTreeValueRenderer extends ValueRenderer {

  private boolean pathModus;

  public DefaultTreeValueRenderer(boolean pathModus) {
    this.pathModus = pathModus;
  }

  @Override
  public String valueToString(final Object value) {
    // The value must be a DefaultMutableTreeNode or null; a null node or a null user object both
    // give the empty string.
    Object userObj = value == null ? null : ((DefaultMutableTreeNode)value).getUserObject();
    return userObj == null ? "": userObj.toString();
  }

  @Override
  public String valueToFieldString(final Object value){
    if (!isPathModus()){
      return valueToString(value);
    }
    return toPathString((DefaultMutableTreeNode)value);
  }

  public boolean isPathModus() {
    return pathModus;
  }

}
