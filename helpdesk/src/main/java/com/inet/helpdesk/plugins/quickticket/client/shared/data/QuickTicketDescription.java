package com.inet.helpdesk.plugins.quickticket.client.shared.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * Defines the data for a QuickTicket that is send to the client and returned from there
 */
@JsonData
public class QuickTicketDescription
{
  /** The ID for the QuickTicket in the configurationFile */
  private GUID quickTicketId;
  /** The ID of the folder this QuickTicket belongs to */
  private GUID quickTicketFolder;

  /** The name of the QuickTicket */
  private String quickTicketName = "";

  /**
   * Set the ID of the QuickTicket
   * 
   * @param quickTicketId The new ID of the QuickTicket
   */
  public void setQuickTicketId( GUID quickTicketId )
  {
    this.quickTicketId = quickTicketId;
  }

  /**
   * Get the ID of the QuickTicket
   * 
   * @return The ID of the QuickTicket
   */
  public GUID getQuickTicketId()
  {
    // This is null until setQuickTicketId is called.
    return quickTicketId;
  }

  /**
   * Get the name of the QuickTicket
   * 
   * @return The name of the QuickTicket
   */
  public String getQuickTicketName()
  {
    // The name defaults to an empty string, so it is not null unless it is explicitly set to null.
    return quickTicketName;
  }

  /**
   * Set the name of the QuickTicket
   * 
   * @param quickTicketName The new name of the QuickTicket
   */
  public void setQuickTicketName( String quickTicketName )
  {
    this.quickTicketName = quickTicketName;
  }

  /**
   * Get the ID of the folder this QuickTicket belongs to.
   * 
   * @return The GUID of tne folder this QuickTicket belongs to
   */
  public GUID getQuickTicketFolder()
  {
    // This is null until a folder is set. The field is independent of the ID and the name.
    return quickTicketFolder;
  }

  /**
   * Set the ID of the folder this QuickTicket belongs to.
   * 
   * @param quickTicketFolder The new ID of the folder for this QuickTicket
   */
  public void setQuickTicketFolder( GUID quickTicketFolder )
  {
    this.quickTicketFolder = quickTicketFolder;
  }
}
