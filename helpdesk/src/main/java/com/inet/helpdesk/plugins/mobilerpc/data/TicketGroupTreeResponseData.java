package com.inet.helpdesk.plugins.mobilerpc.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.model.resource.Resource;

import java.util.ArrayList;

/**
 * The response data for the ticket group tree
 */
@JsonData
public class TicketGroupTreeResponseData
{

  /**
   * Stays -1 until setVersion is called. The resource list stays null until setResourceList is
   * called, and its getter returns the same list.
   */
  private int version = -1;
  /**
   * the fetched resources
   */
  private ArrayList<Resource> resources;

  /**
   * @param resources the list of resources to send
   */
  public void setResourceList( ArrayList<Resource> resources )
  {
    this.resources = resources;
  }

  /**
   * @return the fetched resources
   */
  public ArrayList<Resource> getResourceList()
  {
    return resources;
  }

  /**
   * @param version the version for the ticket tree
   */
  public void setVersion( int version )
  {
    this.version = version;
  }

  /**
   * @return the version for the ticket tree
   */
  public int getVersion()
  {
    return version;
  }
}
