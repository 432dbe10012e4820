package com.inet.helpdesk.core.components;

import javax.swing.JPanel;

/**
 * Each subclass must return its own copy from clone. TYPE currently has only ATTACHMENT.
 */
@SuppressWarnings( "serial" )
public abstract class DisplayableItem
  extends JPanel
  implements Cloneable
{
  /***
   * Enumerates the possible types.
   *
   */
  public enum TYPE
  {
    ATTACHMENT;
  }

  public abstract TYPE getType();

  public abstract int getKeyValue();

  /**
   * Initialize the listeners of this displayable item.
   */
  public abstract void initListeners();

  /**
   * Create a clone of myself. Has to be implemented in every subclass.
   */
  @Override
  public abstract DisplayableItem clone();
}
