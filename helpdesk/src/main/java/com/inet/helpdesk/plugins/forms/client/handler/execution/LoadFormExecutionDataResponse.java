/*
 * JSON reply of LoadFormData. It holds the form description, which may be null, the encoded form
 * execution ID echoed from the request, and the two flags derived from the form's type-2 submit
 * actions.
 */
package com.inet.helpdesk.plugins.forms.client.handler.execution;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.forms.client.data.model.FormDetailsDescription;

@JsonData
public class LoadFormExecutionDataResponse
{
  private FormDetailsDescription form;

  private String formExecutionId;

  private boolean supportsEditDuration;

  private boolean allowsCustomEndDate;

  public LoadFormExecutionDataResponse( FormDetailsDescription formDetailsDescription, String formExecutionId,
                                        boolean supportsEditDuration, boolean allowsCustomEndDate )
  {
    this.form = formDetailsDescription;
    this.formExecutionId = formExecutionId;
    this.supportsEditDuration = supportsEditDuration;
    this.allowsCustomEndDate = allowsCustomEndDate;
  }

  /**
   * Only the form has a getter; the other fields are written solely by the constructor.
   */
  public FormDetailsDescription getForm()
  {
    return form;
  }
}
