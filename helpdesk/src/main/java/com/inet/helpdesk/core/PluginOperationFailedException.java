package com.inet.helpdesk.core;

/**
 * An Exception to throw when some plugin operation , invoked to a certain model goes wrong
 *
 */
public class PluginOperationFailedException
  extends Exception
{

  /**
   * Create a PluginOperationFailedException with given message
   *
   * @param message the detail message of this exception
   */
  public PluginOperationFailedException( String message )
  {
    // Only a message is kept; there is no constructor that takes a cause.
    super( message );
  }

}
