/*
 * JSON request data holding an action type string and a context type; both stay null until a
 * setter fills them.
 */
package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.shared.model.general.ContextType;

@JsonData
public class AutoTextRequestData
{
  /**
   * A plain string, not an enum, so its value is not checked here.
   */
  private String actionType;

  private ContextType contextType;

  /**
   * @return {@link #contextType}
   */
  public ContextType getContextType()
  {
    return contextType;
  }

  /**
   * @param contextType {@link #contextType}
   */
  public void setContextType( ContextType contextType )
  {
    this.contextType = contextType;
  }

  /**
   * @return {@link #actionType}
   */
  public String getActionType()
  {
    return actionType;
  }

  /**
   * @param actionType {@link #actionType}
   */
  public void setActionType( String actionType )
  {
    this.actionType = actionType;
  }

}
