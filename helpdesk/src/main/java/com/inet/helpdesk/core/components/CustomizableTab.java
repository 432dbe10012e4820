package com.inet.helpdesk.core.components;

import java.awt.Component;

/**
 * This interface defines the methods that need to be added to a JPanel or a TabItem to be used as customized content
 * display in a TabItem.
 *
 */
public interface CustomizableTab
{

  /**
   * Display the given component as current content of a tab.
   *
   * @param component the customized content
   * @param loginRequired montly used in case of filter handling and newly created filter. Because they are not bound
   *          until the admin adds new filter into them, they shouldn't be registered in the log in files.
   */
  public void displayCustomComponent( Component component, boolean loginRequired );

  /**
   * Display the default component as current content of a tab.
   */
  public void displayDefaultComponent();

  /**
   * Get the current displayed component of the tab.
   *
   * @return the current component
   */
  public Component getCurrentComponent();
}
