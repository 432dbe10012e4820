/*
 * Activates a form so users can run it. The static activateForm loads the form by id, sets its
 * active state through copyWithActivated and stores the result through updateForm. DeactivateForm
 * calls the same method with false.
 */
package com.inet.helpdesk.plugins.forms.client.handler.config;

import com.inet.helpdesk.plugins.forms.client.data.config.SingleFormPacket;
import com.inet.helpdesk.plugins.forms.client.handler.AbstractTicketFormsHandler;
import com.inet.helpdesk.plugins.forms.server.FormsServerPlugin;
import com.inet.helpdesk.plugins.forms.server.api.FormsManager;
import com.inet.helpdesk.plugins.forms.server.api.model.HDForm;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Makes a form active. This form can now be executed by users.
 */
public class ActivateForm extends AbstractTicketFormsHandler<SingleFormPacket, Void>
{

  /**
   * {@inheritDoc}
   */
  @Override
  public Void handle( HttpServletRequest req, HttpServletResponse resp, SingleFormPacket payload ) throws IOException
  {
    // This handler always passes true and does not catch the IllegalArgumentException for an
    // unknown id, unlike DeactivateForm.
    activateForm( payload.getFormId(), true );
    return null;
  }


  /**
   * Activates or deactivates a form.
   * 
   * @param formID the form-id
   * @param activate whether to activate it
   */
  static void activateForm( @Nonnull String formID, boolean activate )
  {
    FormsManager formsManager = ServerPluginManager.getInstance().getSingleInstance( FormsManager.class );
    HDForm form = formsManager.getForm( GUID.valueOf( formID ) );
    if( form == null )
    {
      // Thrown as an IllegalArgumentException so that each caller chooses how to report it;
      // DeactivateForm turns it into a ClientMessageException.
      throw new IllegalArgumentException( FormsServerPlugin.MSG_CLIENT.getMsg( "forms.error.nosuchform", formID ) );
    }
    // The activated state reaches storage only through the object passed to updateForm.
    HDForm copyForm = form.copyWithActivated( activate );
    formsManager.updateForm( copyForm );
  }

  @Override
  public String getMethodName()
  {
    return "ticketforms.activateform";
  }
}
