/*
 * Adds the send-to-owner checkbox to the apply-action form for appointment actions and turns its
 * submitted value into an extension argument. getUpdateRendererIds registers the renderer.
 * getInitialProperties starts the checkbox unchecked and enables it only when the owner has an
 * email. prepareReastepActionData puts TRUE under EXTARG_SEND_APPOINTMENT_TO_OWNER, which the
 * factory reads when the action runs.
 */
package com.inet.helpdesk.plugins.ticketlist.server.appointment;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepText;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.plugins.ticketlist.api.TicketFieldRendererId;
import com.inet.helpdesk.plugins.ticketlist.api.editing.ApplyActionRendererExtension;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.helpdesk.shared.model.Status;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.ui.fields.EmailAddressHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Extension that adds a checkbox "Send appointment to owner" to the "Apply action"
 * form when the ticket action is an appointment action.
 */
public class SendAppointmentToOwnerRendererExtension implements ApplyActionRendererExtension
{

  /**
   * Public so the factory reads the same key; the value is a Boolean that is only ever set to TRUE
   * here.
   */
  public static final ExtensionArguments.ExtArg<Boolean> EXTARG_SEND_APPOINTMENT_TO_OWNER =
          new ExtensionArguments.JsonizableAndImmutableExtArg( "ticketextension.sendappointmenttoowner", Boolean.class );

  @Override
  public List<String> getUpdateRendererIds( List<String> rendererIds, @Nonnull ActionVO action, TicketVO ticket )
  {
    // The list passed in is changed in place and then returned.
    if( isAppointmentAction( action ) )
    {
      rendererIds.add( TicketFieldRendererId.sendAppointmentToOwner.name() );
    }
    return rendererIds;
  }

  @Override
  public Map<String, String> getInitialProperties( ActionVO action, TicketVO ticket, Integer stepId, String mailType,
                                                   ReaStepTextVO reastepTextVO, ExtensionArguments extensionArguments )
  {
    if( !isAppointmentAction( action ) )
    {
      // Other actions get null, so they contribute no properties.
      return null;
    }
    Map<String, String> props = new HashMap<>();
    // The checkbox always starts unchecked, even when it is enabled.
    props.put( TicketFieldRendererId.sendAppointmentToOwner.name(), "false" );
    boolean enabled = false;
    if( ticket != null )
    {
      GUID ownerID = ticket.getOwnerID();
      if( ownerID != null )
      {
        // With no ticket or no owner, enabled stays false and the checkbox is shown disabled.
        enabled = EmailAddressHelper.get().isAvailable( ownerID );
      }
    }
    // Attribute enabled: checkbox is disabled when owner has no email
    props.put( TicketFieldRendererId.sendAppointmentToOwner.name() + "Enabled", String.valueOf( enabled ) );
    return props;
  }

  @Override
  public void prepareReastepActionData( MutableReaStepData reaStepFields, MutableReaStepText textStep,
                                        ExtensionArguments additionalExtensionArguments, ActionVO action,
                                        Map<String, String> rendererValues )
  {
    String sendValue = rendererValues.get( TicketFieldRendererId.sendAppointmentToOwner.name() );
    // Only the exact string "true" counts; any other value or a missing key adds nothing, so the
    // factory sees null and skips.
    if( "true".equals( sendValue ) )
    {
      additionalExtensionArguments.put( EXTARG_SEND_APPOINTMENT_TO_OWNER, Boolean.TRUE );
    }
  }

  /**
   * Same test as the factory's, so the checkbox appears for exactly the actions on which the flag
   * takes effect.
   */
  private static boolean isAppointmentAction( ActionVO action )
  {
    // Action 10 or an action whose target status is 260
    if( action.getId() == Actions.AKTION_TERMIN_VEREINBAREN || action.getStatusID() == Status.TERMINVEREINBART )
    {
      return true;
    }
    return false;
  }
}
