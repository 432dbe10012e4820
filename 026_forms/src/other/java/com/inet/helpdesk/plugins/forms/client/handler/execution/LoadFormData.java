/*
 * Answers a client request for everything needed to show a form before it is run. It decodes the
 * form execution info from the request's form ID, loads and checks the form, and optionally
 * resolves and write-locks the target ticket. It then builds a FormDetailsDescription and scans
 * the form's submit actions to decide whether a duration may be edited and a custom end date set.
 * For submit type 3 it also requires a task planner plugin to be loaded. Each failed check ends in
 * a ClientMessageException, while an empty form GUID yields a response with a null form and both
 * flags false.
 */
package com.inet.helpdesk.plugins.forms.client.handler.execution;

import com.inet.helpdesk.core.data.TicketAccessInformationsProvider;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.plugins.forms.client.data.config.LoadFormDetailsRequest;
import com.inet.helpdesk.plugins.forms.client.data.model.FormDetailsDescription;
import com.inet.helpdesk.plugins.forms.server.FormsServerPlugin;
import com.inet.helpdesk.plugins.forms.server.api.FormsManager;
import com.inet.helpdesk.plugins.forms.server.api.model.FormExecutionInfo;
import com.inet.helpdesk.plugins.forms.server.api.model.FormSection;
import com.inet.helpdesk.plugins.forms.server.api.model.FormSubmitAction;
import com.inet.helpdesk.plugins.forms.server.api.model.HDForm;
import com.inet.helpdesk.plugins.forms.server.internal.FormsManagerImpl;
import com.inet.helpdesk.plugins.ticketlist.api.editing.ApplyActionRendererProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Set;

/**
 * Loads form data for a specific form. Creates {@link FormDetailsDescription}
 */
public class LoadFormData extends ServiceMethod<LoadFormDetailsRequest, LoadFormExecutionDataResponse>
{

  /**
   * {@inheritDoc}
   */
  @Override
  public LoadFormExecutionDataResponse invoke( HttpServletRequest req, HttpServletResponse resp,
                                               LoadFormDetailsRequest payload )
      throws IOException
  {
    FormsManager fm = FormsManager.getInstance();
    String encodedFormExecutionInfo = payload.getFormId();
    // The encoded string is decoded once here and is also passed back unchanged as the response's
    // form execution ID.
    FormExecutionInfo formExecutionInfo = FormExecutionInfo.decodeFormExecutionInfo( encodedFormExecutionInfo );
    GUID formGuid = formExecutionInfo.getFormGUID();
    GUID ticketGUID = formExecutionInfo.getTicketGUID();
    FormDetailsDescription formDetailsDescription = null;
    // Both flags stay false unless a submit action of type 2 is found further down.
    boolean allowsCustomEndDate = false;
    boolean supportsEditDuration = false;
    if( formGuid != null && !StringFunctions.isEmpty( formGuid.toString() ) )
    {
      HDForm form = fm.getForm( formGuid );
      if( form != null )
      {
        if( !form.isActivated() )
        {
          throw new ClientMessageException(
              FormsServerPlugin.MSG_CLIENT.getMsg( "ticketForms.formNotActivated" ) );
        }
        try
        {
          // Any exception from the apply check or from the form's own validation is reported as a
          // generic validation error, with the original kept as the cause.
          fm.checkCanApplyForm( formGuid, ticketGUID );
          form.validate();
        }
        catch( Exception ex )
        {
          throw new ClientMessageException( FormsServerPlugin.MSG.getMsg( "validation.hasErrors" ), ex );
        }
        TicketVO ticket = null;
        if( ticketGUID != null )
        {
          // Only the first ticket ID found for the GUID is used; if none is found the ticket stays
          // null and the form is described without a ticket.
          Set<Integer> ticketsWithGUID = FormsManagerImpl.getTicketsWithGUID( ticketGUID );
          if( !ticketsWithGUID.isEmpty() )
          {
            ticket = TicketManager.getReaderForSystem().getTicket( ticketsWithGUID.iterator().next() );

            //request comes from the ticket list so check the lock
            if( payload.isInTicketList() )
            {
              boolean writeLock = false;
              TicketAccessInformationsProvider ticketAccessProvider = ServerPluginManager.getInstance()
                  .getSingleInstance( TicketAccessInformationsProvider.class );
              // Write access is requested for the calling client's ID; if it is not granted, the
              // request fails with a message naming the ticket ID.
              writeLock = ticketAccessProvider.accessTicketWrite( payload.getClientId(),
                  ticket.getID() );
              if( !writeLock )
              {
                throw new ClientMessageException(FormsServerPlugin.MSG_CLIENT.getMsg( "form.ticket.lock.failed",
                    String.valueOf( ticket.getID() ) ));
              }
            }
          }
        }
        formDetailsDescription = FormDetailsDescription.createForFormExecution( form, ticket );
        // Each type-2 submit action overwrites both flags, so when several exist the last one met
        // in section order decides.
        for( FormSection section : form.getSections() )
        {
          for( FormSubmitAction submitAction : section.getActions() )
          {
            if( submitAction.getType() == 2 )
            {
              Integer actionId = submitAction.getActionId();
              if( actionId == null )
              {
                actionId = -41; // fallback if no action is set
              }
              ActionVO action = ActionManager.getInstance().get( actionId );
              // A custom end date is allowed unless the action's ID or its status ID is in one of
              // the provider's exclusion sets.
              allowsCustomEndDate = !ApplyActionRendererProvider.ACTIONS_WITHOUT_CUSTOM_DURATION_ENDDATE.contains( action.getId() )
                  && !ApplyActionRendererProvider.STATUS_WITHOUT_CUSTOM_DURATION_ENDDATE.contains( action.getStatusID() );
              // Duration editing is off for action IDs -12 and -22, when the EFFORTTIME setting is
              // 2, and, just below, for any caller who is not a supporter.
              supportsEditDuration = action.getId() != -12
                  && action.getId() != -22 && 2 != ApplyActionRendererProvider.EFFORTTIME.get().intValue();
              if( !HDUsersAndGroups.isSupporter() )
              {
                supportsEditDuration = false;
              }
            }
          }
        }
        // This check runs after the description and flags are built, so a missing task planner
        // plugin discards them and fails the whole request.
        if( form.getSubmitType() == 3 )
        {
          if( !ServerPluginManager.getInstance().isPluginLoaded( "taskplanner.helpdesk" )
              && !ServerPluginManager.getInstance().isPluginLoaded( "taskplanner" ) )
          {
            throw new ClientMessageException( FormsServerPlugin.MSG.getMsg( "form.not.available" ) );
          }
        }
      }
    }
    return new LoadFormExecutionDataResponse( formDetailsDescription, encodedFormExecutionInfo, supportsEditDuration,
        allowsCustomEndDate );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getMethodName()
  {
    return "ticketforms.loadformexecutiondata";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public short getMethodType()
  {
    return 1;
  }
}
