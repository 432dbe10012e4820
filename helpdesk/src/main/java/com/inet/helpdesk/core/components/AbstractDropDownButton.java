package com.inet.helpdesk.core.components;

import javax.swing.JPanel;
import javax.swing.event.PopupMenuListener;

/**
 * Abstract super class of drop down buttons to have a basic super class for different sub classes.
 *
 */
@SuppressWarnings( "serial" )
public abstract class AbstractDropDownButton
  extends JPanel
{

  /**
   * Add a PopupMenuListener which should be called when the drop down menu is shown or hidden.
   * 
   * @param l the PopupMenuListener to add.
   * @see javax.swing.JComboBox#addPopupMenuListener(javax.swing.event.PopupMenuListener)
   */
  public abstract void addPopupMenuListener( PopupMenuListener l );
}
