/*
 * JSON request data carrying one view configuration string, which is stored and returned exactly
 * as given, without parsing; it is null until set.
 */
package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

@JsonData
public class SaveViewConfigRequestData
{

  private String viewConfig;

  /**
   * @return {@link #viewConfig}
   */
  public String getViewConfig()
  {
    return viewConfig;
  }

  /**
   * @param viewConfig {@link #viewConfig}
   */
  public void setViewConfig( String viewConfig )
  {
    this.viewConfig = viewConfig;
  }

}
