package com.inet.helpdesk.plugins.mobilerpc.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.model.resource.Resource;

import java.util.ArrayList;

/**
 * The response data for resources
 */
@JsonData
public class ResourcesResponseData
{

  /**
   * the fetched resources
   */
  private ArrayList<Resource> resources;

  /**
   * @param resources the list of resources to send
   */
  public void setResourceList( ArrayList<Resource> resources )
  {
    // Keeps the reference as given. The list is null until this is called, and getResourceList
    // returns the same list.
    this.resources = resources;
  }

  /**
   * @return the fetched resources
   */
  public ArrayList<Resource> getResourceList()
  {
    return resources;
  }
}
