package com.inet.helpdesk.core.components;

/**
 * 
 * Interface for doing some things at the end of activating a quicklink or some 3rd party plugin.
 *
 */
public interface FinalOperation
{

  /**
   * Operation to do after laoding data of some dummy content.
   */
  public void everythingDone();
}
