/*
 * JSON response data holding a list of form fields. The list is null until setFieldStates is
 * called, and the getter returns the same list reference the setter stored.
 */
package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.model.ticket.FormField;

import java.util.ArrayList;

@JsonData
public class InquiryResponseData
{

  private ArrayList<FormField> fieldStates;

  /**
   * @return {@link #fieldStates}
   */
  public ArrayList<FormField> getFieldStates()
  {
    return fieldStates;
  }

  /**
   * @param fieldStates {@link #fieldStates}
   */
  public void setFieldStates( ArrayList<FormField> fieldStates )
  {
    this.fieldStates = fieldStates;
  }

}
