package com.inet.helpdesk.core.components;

import javax.swing.Icon;

/**
 * Extend an object to support an icon and an expanded icon if the object is used in a
 * {@link javax.swing.tree.TreeNode}.
 * 
 */
public interface IconSupport
{

  /**
   * Return a icon for the object.
   * 
   * @return the icon that represents the object
   */
  public Icon getIcon();

  /**
   * Return a expanded icon for the object.
   * 
   * @return the expanded icon that represents the object after expanding the associated node
   */
  public Icon getExpandedIcon();
}
