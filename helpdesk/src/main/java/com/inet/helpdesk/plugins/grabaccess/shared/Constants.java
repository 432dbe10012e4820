package com.inet.helpdesk.plugins.grabaccess.shared;

/**
 * Constants shared between client and server
 *
 *
 */
public interface Constants
{
  
  /**
   * Name of the message stream to handle messages between client and server
   */
  public static final String GRABACCESS_MESSAGE = "grabaccess";
  
  /**
   * Title of the grab request message box
   */
  public static final String GRABACCESS_INFO_LABEL = "GRABACCESS_INFO_LABEL";
  
  /**
   * The grab access button key
   */  
  public static final String KEY_GRABACCESS_BUTTON = "grabaccessButton";

  /**
   * Grab access button command for unblock action.
   */
  public static final String COMMAND_BUTTON_UNBLOCK = "Freigeben";
  /**
   * Grab access button command for reject action.
   */
  public static final String COMMAND_BUTTON_REFUSE = "FreigebenNo";
  /**
   * Grab access button command for OK action (if no ticket owner available).
   */
  public static final String COMMAND_BUTTON_OK = "OK";
  /**
   * The grab Access Type Value for toolbar-button to start a new inquiry.
   */
  public int REQUEST_TICKET = 1;

  

}
