package com.inet.helpdesk.core.components.popup;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JPanel;

/**
 * A Parent context for a Component-subclass to show a popup.
 */
public abstract class PopupInvoker extends JPanel{

  public PopupInvoker(){
    super(new BorderLayout());
  }

  /**
   * Called on every open. The returned panel is added to a newly created popup.
   */
  public abstract JPanel getContentPanel();

  /**
   * Returns true if the owner of the popup needs the focus,
   * otherwise false.
   * 
   * @return true if needed
   */
  public abstract boolean needsFocusing();

  /**
   * Used as the popup's preferred size, and for placing it above or below and for right alignment.
   */
  public abstract Dimension getPopupPreferredSize();

  /**
   * Returns true if popup which opened by comp needs to be right aligned.
   */
  public abstract boolean isRightAlignment();
}
