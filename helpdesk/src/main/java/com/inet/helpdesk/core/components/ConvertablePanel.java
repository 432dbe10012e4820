package com.inet.helpdesk.core.components;

import java.awt.Component;

/**
 * This interface defines the methods that need to be added to a JPanel to act as a ConvertablePanel that can display
 * different components.
 *
 */
public interface ConvertablePanel
{

  /**
   * Display the state that is indicated by the given key.
   *
   * @param identifier the key that indicates the state to display
   */
  public void displayPreviousState( String identifier );

  /**
   * Display the given component as current content.
   *
   * @param identifier the key that indicates the new state
   * @param component the component to display
   */
  public void displayComponent( String identifier, Component component );

  /**
   * Get the identifier for the currently displayed component.
   *
   * @return the key
   */
  public String getDisplayedComponentKey();
}
