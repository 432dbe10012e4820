/*
 * Restricts the ticket list's select-option lookup to forms. The caller must name a form in the
 * X-TicketFormId header, the form must exist, and the requested field key must belong to a
 * Ticket-type field of that form. Only then is the lookup handed to GetSelectOptions; each failed
 * check throws AccessDeniedException.
 */
package com.inet.helpdesk.plugins.forms.client.handler.execution;

import com.inet.error.BaseErrorCode;
import com.inet.field.SelectOptionResult;
import com.inet.helpdesk.plugins.forms.server.api.FormsManager;
import com.inet.helpdesk.plugins.forms.server.api.model.FormField;
import com.inet.helpdesk.plugins.forms.server.api.model.FormSection;
import com.inet.helpdesk.plugins.forms.server.api.model.HDForm;
import com.inet.helpdesk.plugins.ticketlist.api.data.SelectOptionsRequest;
import com.inet.helpdesk.plugins.ticketlist.api.handler.GetSelectOptions;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import javax.annotation.Nullable;

public class GetSelectOptions_Form extends GetSelectOptions
{

  /**
   * Header that carries the form's GUID as text.
   */
  public static final String TICKETFORM_HEADER = "X-TicketFormId";

  /**
   * {@inheritDoc}
   */
  @Override
  public SelectOptionResult invoke( HttpServletRequest request, HttpServletResponse response,
                                    SelectOptionsRequest input )
  {
    HDForm form = checkTicketFormHeader( request );
    if( form == null )
    {
      throw new AccessDeniedException(BaseErrorCode.AccessDeniedOrFileNotExists);
    }
    String fieldKey = input.getFieldKey();
    // Fields of other types, and keys that belong only to another form, are refused.
    if( !form.getSections().stream().anyMatch( ( section ) -> section.getFields().stream()
        .anyMatch( ( field ) -> field.getFormFieldType() == FormField.FormFieldType.Ticket
            && field.getKey().equals( fieldKey ) ) ) )
    {
      throw new AccessDeniedException("Form does not have such field: " + fieldKey, BaseErrorCode.forbidden);
    }
    return super.invoke( request, response, input );
  }

  @Nullable
  private HDForm checkTicketFormHeader( HttpServletRequest request )
  {
    String formId = request.getHeader( TICKETFORM_HEADER );
    // A missing header is forbidden outright, while an unknown form returns null and is refused by
    // the caller.
    if( formId == null )
    {
      throw new AccessDeniedException("Must pass ID of the form", BaseErrorCode.forbidden);
    }
    return FormsManager.getInstance().getForm( GUID.valueOf( formId ) );
  }

}
