package com.inet.helpdesk.dialogs.telefon;

/**
 * The JtapiInformation object contains different states of the 
 * JTAPI-Interface. 
 */
public class JtapiInformation{
  /**
   * Set only by the phone-number constructor. The count constructor leaves this and
   * possiblyConnectedUsers null.
   */
  private String phoneNumber;
  private int[] possiblyConnectedUsers;
  private int observedTerminals;
   
  
  /**
   * Creates the information about a connected phone number.
   * @param phoneNumber the connected phone number
   * @param possiblyConnectedUsers the ids of the users possibly connected to the phone
   */
  public JtapiInformation(String phoneNumber, int[] possiblyConnectedUsers)
  {
    this.phoneNumber = phoneNumber;
    this.possiblyConnectedUsers = possiblyConnectedUsers;
  }
  
  
  /**
   * Creates the information about the observed terminals.
   * @param observedTerminals the count of observed terminals
   */
  public JtapiInformation(int observedTerminals)
  {
    this.observedTerminals = observedTerminals;
  }
  
  
  /**
   * Returns true if at least one terminal is observed.
   * @return boolean, information about connection observation
   */
  public boolean gotObservedTerminal()
  {
    // Always false for objects built with the phone-number constructor, because the count then
    // stays 0.
    return (observedTerminals > 0);
  }
  
  
  /**
   * Returns the count of user that are possibly connected to the
   * phone.
   * @return int, number of connected users
   */
  public int getCountOfPossiblyConnectedUsers()
  {
    // The object must come from the phone-number constructor; otherwise the array is null and this
    // throws NullPointerException.
    return possiblyConnectedUsers.length;
  }
  
  
  /**
   * Returns the phone number that is connected.
   * @return String, the connected phone number as string
   */
  public String getConnectedPoneNumber()
  {
    return phoneNumber;
  }
  
  
  /**
   * Returns the ids of the users that are possibly connected to the phone.
   * @return int[], an array with possibly connected usr ids
   */
  public int[] getPossiblyConnectedUsrIDs()
  {
    // Returns the array given to the constructor, not a copy.
    return possiblyConnectedUsers;
  }

}
