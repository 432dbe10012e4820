package com.inet.helpdesk.plugins.grabaccess.shared;

import java.io.IOException;

/**
 * The interface to handle Messages between client and server
 *
 */
public interface GrabAccessConnect
{

  /**
   * Process the message from client.
   * 
   * @param requ message package from client
   * @throws IOException
   */
  public void handleMessage( GrabAccessMessage requ ) throws IOException;

}
