/*
 * Deactivates a form through ActivateForm.activateForm and reports an unknown form id to the
 * client as a message.
 */
package com.inet.helpdesk.plugins.forms.client.handler.config;

import com.inet.helpdesk.plugins.forms.client.data.config.SingleFormPacket;
import com.inet.helpdesk.plugins.forms.client.handler.AbstractTicketFormsHandler;
import com.inet.http.ClientMessageException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Deactivates a form.
 */
public class DeactivateForm extends AbstractTicketFormsHandler<SingleFormPacket, Void>
{

  /**
   * {@inheritDoc}
   */
  @Override
  public Void handle( HttpServletRequest req, HttpServletResponse resp, SingleFormPacket payload ) throws IOException
  {
    try
    {
      ActivateForm.activateForm( payload.getFormId(), false );
    }
    catch( IllegalArgumentException exc )
    {
      // Turns the unknown-form IllegalArgumentException into a message the client can display.
      throw new ClientMessageException( exc.getMessage(), exc );
    }
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getMethodName()
  {
    return "ticketforms.deactivateform";
  }
}
