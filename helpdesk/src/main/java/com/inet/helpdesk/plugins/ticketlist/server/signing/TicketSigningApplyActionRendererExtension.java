/*
 * Connects the signing action to the apply action dialog. For the signing action only, it reduces
 * the field list to the signing image renderer, prefills that renderer's JSON, and checks the
 * submitted JSON before writing it into the step data and extension arguments. Each method first
 * compares the action id with the signing action id; for any other action it returns the list
 * unchanged, returns without effect, or returns an empty map. The renderer id is the shared key
 * between the property map built by getInitialProperties and the one read by
 * prepareReastepActionData.
 */
package com.inet.helpdesk.plugins.ticketlist.server.signing;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepText;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.signing.TicketSigningData;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.api.editing.ApplyActionRendererExtension;
import com.inet.http.ClientMessageException;
import com.inet.lib.json.Json;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Extends the apply action dialog to add the TicketSigningImageRenderer to the list of fields when the selected action
 * is a ticket signing action
 */
public class TicketSigningApplyActionRendererExtension implements ApplyActionRendererExtension
{

  /**
   * @return the priority 10000
   */
  @Override
  public int getPriority()
  {
    return 10000;
  }

  /**
   * Adds the TicketSigningImageRenderer to the fields if the ticket signing action is selected
   */
  @Override
  public List<String> getUpdateRendererIds( List<String> rendererList, @Nonnull ActionVO action, TicketVO ticket )
  {
    if( action.getId() != TicketSigning.TICKET_SIGNING_ACTION_ID )
    {
      return rendererList;
    }
    // The passed list is changed in place, dropping every other renderer so the dialog shows only
    // the signature control; any holder of a reference to that list sees the change.
    rendererList.clear();
    rendererList.add( TicketSigning.TICKET_SIGNING_IMAGE );
    return rendererList;
  }

  /**
   * Applies the signature image and signer name to the step data and puts them into the extension arguments
   */
  @Override
  public void prepareReastepActionData( MutableReaStepData stepData,
                                        MutableReaStepText stepText,
                                        ExtensionArguments arguments,
                                        ActionVO action,
                                        Map<String, String> properties,
                                        boolean validate )
  {
    if( action.getId() != TicketSigning.TICKET_SIGNING_ACTION_ID )
    {
      return;
    }
    // The value is the JSON built by getInitialProperties and edited by the client; when fromJson
    // yields null, the branch below treats it as a missing image.
    TicketSigningData signingData = TicketSigningData.fromJson( properties.get( TicketSigning.TICKET_SIGNING_IMAGE ) );
    if( signingData != null )
    {
      // The signer is checked before the image, so input that lacks both reports only the missing
      // signer.
      if( validate )
      {
        TicketSigningData.ValidationResult validationResult = signingData.validateForApply();
        if( validationResult == TicketSigningData.ValidationResult.MISSING_SIGNER )
        {
          throw new ClientMessageException( TicketListServerPlugin.CLIENT_MSG.getMsg( "ticketlist.applyaction.ticketsigningimage.signer.missing" ) );
        }
        if( validationResult == TicketSigningData.ValidationResult.MISSING_IMAGE )
        {
          throw new ClientMessageException( TicketListServerPlugin.CLIENT_MSG.getMsg( "ticketlist.applyaction.ticketsigningimage.image.missing" ) );
        }
      }
      // The data is written into the step first and then into the arguments, where
      // getInitialProperties can later read it back.
      signingData.applyTo( stepData, stepText );
      signingData.putInto( arguments );
    }
    else
    {
      // Without signing data the apply fails even when validate is false.
      throw new ClientMessageException( TicketListServerPlugin.CLIENT_MSG.getMsg( "ticketlist.applyaction.ticketsigningimage.image.missing" ) );
    }
  }

  /**
   * Returns the JSON for the signing renderer. Data already held in the arguments takes
   * precedence; otherwise it builds a new record with the current user's display name, or an empty
   * signer when no account is available. Map.of yields an immutable map.
   */
  @Override
  public Map<String, String> getInitialProperties( ActionVO action,
                                                   TicketVO ticket,
                                                   Integer valueProviderId,
                                                   String userValueProviderId,
                                                   ReaStepTextVO reaStepText,
                                                   ExtensionArguments arguments )
  {
    if( action.getId() != TicketSigning.TICKET_SIGNING_ACTION_ID )
    {
      return Collections.emptyMap();
    }
    if( arguments != null )
    {
      TicketSigningData data = arguments.get( TicketSigning.EXTARG_TICKET_SIGNING_IMAGE );
      if( data != null )
      {
        return Map.of( TicketSigning.TICKET_SIGNING_IMAGE, new Json().toJson( data ) );
      }
    }

    String signer = "";

    UserAccount account = UserManager.getInstance().getCurrentUserAccount();
    if( account != null )
    {
      signer = account.getDisplayName();
    }

    return Map.of( TicketSigning.TICKET_SIGNING_IMAGE, new Json().toJson( new TicketSigningData( signer ) ) );
  }


}
