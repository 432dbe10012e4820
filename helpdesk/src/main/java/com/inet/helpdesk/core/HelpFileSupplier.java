package com.inet.helpdesk.core;

/**
 * This interface is used to get the name of a help file for a currently active dialog
 *
 */
public interface HelpFileSupplier
{
  
  /**
   * @return the name of the Help file relevant to a currently active dialog
   */
  public String getHelpFile();
  
}
