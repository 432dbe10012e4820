/*
 * Deletes a form by its id and reports argument errors from the forms manager to the client as
 * messages.
 */
package com.inet.helpdesk.plugins.forms.client.handler.config;

import com.inet.helpdesk.plugins.forms.client.data.config.SingleFormPacket;
import com.inet.helpdesk.plugins.forms.client.handler.AbstractTicketFormsHandler;
import com.inet.helpdesk.plugins.forms.server.api.FormsManager;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Removes a form from persistence storage
 */
public class DeleteForm extends AbstractTicketFormsHandler<SingleFormPacket, Void>
{

  /**
   * {@inheritDoc}
   */
  @Override
  public Void handle( HttpServletRequest req, HttpServletResponse resp, SingleFormPacket payload ) throws IOException
  {
    FormsManager formsManager = ServerPluginManager.getInstance().getSingleInstance( FormsManager.class );
    try
    {
      // The id string is converted with GUID.valueOf before deleteForm is called.
      formsManager.deleteForm( GUID.valueOf( payload.getFormId() ) );
    }
    catch( IllegalArgumentException exc )
    {
      // Only IllegalArgumentException is converted; any other failure passes through unchanged.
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
    return "ticketforms.deleteform";
  }
}
