/*
 * Sets up the ticket signing action and limits when it may be applied. registerSigningAction first
 * handles an older layout, in which the action pointed at a status with the action's own id: it
 * repoints the action and deletes that status. It then creates a new status in the first free id
 * from 202 to 299, stores the status icons, and adds or updates the action so it points at that
 * status. Once the action points at a status other than its own id, later calls return at once.
 * getSigningExtension supplies the factory that blocks the action on closed or deleted tickets.
 */
package com.inet.helpdesk.plugins.ticketlist.server.signing;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtension;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusManager;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.signing.TicketSigningData;
import com.inet.helpdesk.core.utils.TicketValuesImageResolver;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.shared.model.Status;
import com.inet.lib.util.IOFunctions;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.SQLException;
import java.util.Base64;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Logic around the ticket signing action
 */
public class TicketSigning
{

  /**
   * The renderer id that is used for the control
   */
  public static final String TICKET_SIGNING_IMAGE = "ticketsigningimage";

  /**
   * The negative id of the action that is introduced for signing
   */
  public static final int TICKET_SIGNING_ACTION_ID = -214;

  /**
   * Extargs id to identify if there is an image and signer saved
   */
  public static final ExtensionArguments.ExtArg<TicketSigningData> EXTARG_TICKET_SIGNING_IMAGE =
      TicketSigningData.EXTARG_TICKET_SIGNING_IMAGE;

  /**
   * Registers the signing action together with a status "Unterschrieben" in a free status id between 202 and 299
   * and stores the icons of this status.
   */
  public static void registerSigningAction()
  {
    ActionManager actionManager = ActionManager.getInstance();
    StatusManager statusManager = StatusManager.getInstance();
    ActionVO action = actionManager.get( TICKET_SIGNING_ACTION_ID );
    if( action != null )
    {
      // An existing action whose status is not its own id means registration has already
      // completed, so nothing is touched.
      if( action.getStatusID() != TICKET_SIGNING_ACTION_ID )
      {
        return;
      }
      try
      {
        // the action still points to the old status, reset it before that status is removed
        actionManager.update( new ActionVO( TICKET_SIGNING_ACTION_ID, "Unterschreiben", -100, false, 0, 0, 0.0, false, 0, false ) );
      }
      catch( SQLException e )
      {
        TicketListServerPlugin.LOGGER.error( e );
        return;
      }
    }
    // Icon pixel sizes; for each size, a resource named signing_<size>.png next to this class is
    // looked up.
    int[] SIGNING_IMAGE_SIZE = new int[]{ 16, 24, 32, 48, 64 };
    // first remove the old status with the id of the action
    StatusVO statusVO = statusManager.get( TICKET_SIGNING_ACTION_ID );
    if( statusVO != null )
    {
      try
      {
        statusManager.remove( TICKET_SIGNING_ACTION_ID );
      }
      catch( SQLException e )
      {
        TicketListServerPlugin.LOGGER.error( e );
        return;
      }
    }
    // Linear scan: with 202 and 203 taken and 204 free, the loop stops at 204. If every id up to
    // 299 is in use, it ends at 300, which the check below treats as no free id.
    int statusId = 202;
    while( statusId < 300 && statusManager.get( statusId ) != null )
    {
      statusId++;
    }
    if( statusId == 300 )
    {
      TicketListServerPlugin.LOGGER
          .error( "Could not find free status id between 202 and 299 for ticket signing" );
      return;
    }
    try
    {
      String imageName = "signing";
      // Icon key made of a fixed prefix and the chosen status id, for example data/0/204; the new
      // status refers to its icons through this key via setImageName.
      String imageId = "data/0/" + statusId;
      for( int i = 0; i < SIGNING_IMAGE_SIZE.length; i++ )
      {
        URL url = TicketSigning.class.getResource( imageName + '_' + SIGNING_IMAGE_SIZE[i] + ".png" );
        // A missing size resource is skipped and an unreadable one is only logged, so the status
        // is still added with whichever icons were stored.
        if( url != null )
        {
          try( InputStream in = url.openStream() )
          {
            byte[] data = IOFunctions.readBytes( in );
            // Each size is stored separately as a PNG data URL under the same icon key.
            TicketValuesImageResolver.getInstance().storeIcon( imageId,
                                                               "data:image/png;base64,"
                                                                   + Base64.getEncoder().encodeToString( data ),
                                                               SIGNING_IMAGE_SIZE[i] );
          }
          catch( IOException e )
          {
            TicketListServerPlugin.LOGGER.error( e );
          }
        }
      }
      StatusVO status = new StatusVO( statusId, "Unterschrieben", "signing", false, true );
      status.setImageName( imageId );
      statusManager.add( status );
    }
    catch( SQLException e )
    {
      // without the status the action can not be registered
      TicketListServerPlugin.LOGGER.error( e );
      return;
    }
    // The action is built with the found status id, so applying it moves the ticket into the
    // signing status. The action read at the start decides between add and update.
    ActionVO signingAction = new ActionVO( TICKET_SIGNING_ACTION_ID, "Unterschreiben", statusId, false, 0, 0, 0d, false, 32, false );
    if( action == null )
    {
      try
      {
        actionManager.add( signingAction, false );
      }
      catch( SQLException e )
      {
        TicketListServerPlugin.LOGGER.error( e );
      }
    }
    else
    {
      try
      {
        actionManager.update( signingAction );
      }
      catch( SQLException e )
      {
        TicketListServerPlugin.LOGGER.error( e );
      }
    }
  }

  /**
   * Returns the extension factory for the signing action
   *
   * @return a {@link TicketActionExtensionFactory} that rejects the signing action for closed or deleted tickets
   */
  public static TicketActionExtensionFactory getSigningExtension()
  {
    return new TicketActionExtensionFactory()
    {
      // Returning null means the factory adds no extension object and contributes only the
      // precondition check below.
      @Override
      public @Nullable TicketActionExtension createIfApplicable( @Nonnull OperationChangedTicket ticket,
                                                                 @Nonnull ActionVO action,
                                                                 @Nonnull ExtensionArguments extensionArgs,
                                                                 @Nonnull MutableReaStepData fields )
      {
        return null;
      }

      @Override
      public String checkActionPreconditions( TicketVO ticket,
                                              ActionVO action,
                                              TicketPermissionContext ticketPermissionInfo )
      {
        // Only the signing action is restricted; for other actions and for open tickets, the
        // interface's default check decides.
        if( action.getId() == TICKET_SIGNING_ACTION_ID && Status.isClosedOrDeletedStatus( ticket.getStatusID() ) )
        {
          return Tickets.MSG.getMsg( "actionchecker.ticketNotOpen" );
        }
        return TicketActionExtensionFactory.super.checkActionPreconditions( ticket, action, ticketPermissionInfo );
      }
    };
  }

}
