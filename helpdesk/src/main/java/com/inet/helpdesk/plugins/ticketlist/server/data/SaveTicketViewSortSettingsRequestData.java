package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;
import com.inet.http.upload.AttachmentDescription;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * The request from the client for the sort settings of the ticket views.
 */
@JsonData
public class SaveTicketViewSortSettingsRequestData
{

  /**
   * Apart from the two dashboard getters, every getter returns the stored value, null included.
   */
  private ArrayList<SortDescription> ticketViewSortDescriptions;

  private ArrayList<TicketViewDescription> putTicketViewDescriptions;

  private ArrayList<String> removeViewSortDescriptionIDs;
  
  private ArrayList<String> newCreatedIds;

  private AttachmentDescription[] attachments;

  private ArrayList<String> viewIconReset;

  private Set<String> hiddenDashboards;

  private ArrayList<String> dashboardSorting;

  /**
   * @return the ticketViewSortDescriptions
   */
  public ArrayList<SortDescription> getTicketViewSortDescriptions()
  {
    return ticketViewSortDescriptions;
  }

  /**
   * @return the putTicketViewDescriptions
   */
  public ArrayList<TicketViewDescription> getPutTicketViewDescriptions()
  {
    return putTicketViewDescriptions;
  }

  /**
   * @return the removeViewSortDescriptionIDs
   */
  public ArrayList<String> getRemoveViewSortDescriptionIDs()
  {
    return removeViewSortDescriptionIDs;
  }

  /**
   * @return the newCreatedIds the ids of the new views
   */
  public ArrayList<String> getNewCreatedIds()
  {
    return newCreatedIds;
  }

  /**
   * @return the attachments
   */
  public AttachmentDescription[] getAttachments()
  {
    return attachments;
  }

  /**
   * Get the list of the custom view icons that should be reseted.
   *
   * @return the list of the custom view icons that should be reseted.
   */
  public ArrayList<String> getViewIconReset()
  {
    return viewIconReset;
  }

  /**
   * Set the list of the custom view icons that should be reseted.
   * 
   * @param viewIconReset the list of the custom view icons that should be reseted.
   */
  public void setViewIconReset( ArrayList<String> viewIconReset )
  {
    // Replaces the list reference; null is accepted.
    this.viewIconReset = viewIconReset;
  }

  /**
   * Get the hidden dashboard ids
   *
   * @return the hidden dashboard ids
   */
  public Set<String> getHiddenDashboards()
  {
    if( hiddenDashboards == null )
    {
      // A new empty set is returned on each call. Callers can iterate without a null check, but
      // anything added to it is not kept.
      return new HashSet<>();
    }
    return hiddenDashboards;
  }

  /**
   * Get the dashboard sorting ids
   *
   * @return the dashboard sorting ids
   */
  public ArrayList<String> getDashboardSorting()
  {
    if( dashboardSorting == null )
    {
      // Same rule as for the hidden dashboards: a new empty list each time, which is never stored
      // in the field.
      return new ArrayList<>();
    }
    return dashboardSorting;
  }

}
