package com.inet.helpdesk.core.components;

/**
 * Definition for common used action to complete a dialog, tab, ...
 *
 */
public interface CompleteAction
{

  /**
   * executes an action to complete a dialog, tab, ...
   *
   */
  public void startExecution();
}
