package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

import java.util.ArrayList;

/**
 * The settings of the sidebar (open/closed, open catecgories)
 */
@JsonData
public class SidebarSettings
{

  private boolean sidebarvisible;

  /**
   * Starts as an empty list rather than null.
   */
  private ArrayList<String> opengroups = new ArrayList<String>();

}
