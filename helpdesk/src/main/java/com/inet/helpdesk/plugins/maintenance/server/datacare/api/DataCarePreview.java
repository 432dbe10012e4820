/*
 * Carries the result of a task trial back to the client as JSON data: a message for the user and a
 * list of example entries showing what would be affected.
 */
package com.inet.helpdesk.plugins.maintenance.server.datacare.api;

import com.inet.annotations.JsonData;

import java.util.ArrayList;

/**
 * DataClass returned on "trial" of a DataCareTask.
 *
 */
@JsonData
public class DataCarePreview
{
  private String msg;

  /**
   * The wildcard allows a list of any one concrete entry type, such as ticket or user entries. The
   * setter stores the given list as it is.
   */
  private ArrayList<? extends PreviewEntry<?>> examples;

  public String getPreviewMsg()
  {
    return msg;
  }

  public void setPreviewMsg( String msg )
  {
    this.msg = msg;
  }

  public ArrayList<? extends PreviewEntry<?>> getExamples()
  {
    return examples;
  }

  public void setExamples( ArrayList<? extends PreviewEntry<?>> examples )
  {
    this.examples = examples;
  }
}
