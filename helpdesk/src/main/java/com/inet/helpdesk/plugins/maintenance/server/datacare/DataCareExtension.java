package com.inet.helpdesk.plugins.maintenance.server.datacare;

import com.inet.helpdesk.plugins.maintenance.HelpDeskMaintenanceServerPlugin;
import com.inet.maintenance.api.MaintenanceExtension;

/**
 * The data care extension that provides the html content for the data-care fields in the maintenance console.
 */
public class DataCareExtension implements MaintenanceExtension
{

  @Override
  public String getId()
  {
    // Id of the data care page in the maintenance console. getHelpKey returns the same value.
    return "datacare";
  }

  @Override
  public String getName()
  {
    return HelpDeskMaintenanceServerPlugin.MSG.getMsg( "dataCare.title" );
  }

  @Override
  public String getHtmlPage()
  {
    return "weblib/datacare/datacare.html";
  }

  @Override
  public String getHelpKey()
  {
    return "datacare";
  }
}
