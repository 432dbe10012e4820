/*
 * For each ticket id in the request, the handler loads the ticket and prepares the shared comment
 * text, rewriting attachment paths and, for HTML, adding body tags and a default-font style. It
 * then checks that the requested action is still among the ticket's actions and, for comment,
 * finish and delete, that the session holds the matching permission. Only then does it call
 * createStepByApplyingAction, handing over a callback that attaches the uploaded multipart parts
 * and converts external images for the given step. The first failing ticket ends the request with
 * a ClientMessageException, after earlier tickets have already been passed to
 * createStepByApplyingAction.
 */
package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.core.model.ticket.Action;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.core.model.ticket.TicketPermissionsInfo;
import com.inet.helpdesk.core.utils.SessionUtils;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.server.data.ApplyTicketActionRequestData;
import com.inet.helpdesk.plugins.ticketlist.server.data.ApplyTicketActionResponseData;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.helpdesk.shared.rpc.LargeContent;
import com.inet.http.ClientMessageException;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.AttachmentDescription;
import com.inet.usersandgroups.api.user.UserAccount;

import java.awt.Font;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BiConsumer;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

/**
 * Service method to apply a ticket action.
 */
public class ApplyTicketActionHandler extends AbstractTicketListHandler<ApplyTicketActionRequestData, ApplyTicketActionResponseData>
{

  private static final String COMMAND = "web_applyticketaction";

  /**
   * This runs while the object is being constructed, so an override of getTicketAttachmentAdder in
   * a subclass is called before that subclass's own fields are initialized and must not depend on
   * them.
   */
  private TicketAttachmentAdder adder = getTicketAttachmentAdder();

  @Override
  public String getMethodName()
  {
    return COMMAND;
  }

  @Override
  protected ApplyTicketActionResponseData handleRequest( HttpServletRequest request,
                                                         HttpServletResponse response,
                                                         final ApplyTicketActionRequestData info,
                                                         UserAccount currentUser ) throws ClientMessageException, ServerDataException
  {
    final ServerPluginManager spm = ServerPluginManager.getInstance();
    TicketDataConnector ticketDataConnector = spm.getSingleInstance( TicketDataConnector.class );
    // The session id is used only in the permission lookup below.
    int sessionId = SessionUtils.getIntSessionID( request );

    int[] ticketIDs = info.getTicketIds();
    int actionId = info.getActionId();

    // The tickets are handled one at a time in request order; nothing is rolled back when a later
    // ticket throws.
    for( final int ticketId : ticketIDs )
    {
      Ticket existingTicket = ticketDataConnector.getTicket( ContextType.enduser, ticketId, TicketDataConnector.TicketText.NONE );
      int effortInMinutes = 0;
      Date dueDate = null;
      // Check if the ticket still exists and prepare its data
      if( existingTicket == null )
      {
        throw new ClientMessageException( TicketListServerPlugin.PLUGIN_MSG.getMsg( "error.ticket_does_not_exist" ) );
      }
      // The comment is rebuilt from info on every pass, so every ticket gets the same prepared
      // text.
      String description = info.getComment();
      if( description != null )
      {
        // replace common usage in HTML on client side with server relative path that is supported in server context
        description = description.replace( "\"../Attachments/", "\"/Attachments/" );
        // Only values that start right after a double quote are rewritten. For example,
        // src="../Attachments/a.png" becomes src="/Attachments/a.png". AutoTextHandler applies the
        // reverse rewrite when it sends texts to the client.
        description = description.replace( "\"../Attachments_", "\"/Attachments_" );

        if( info.isHtml() )
        {
          // add missing body tags
          if( description.indexOf( "<body" ) == -1 )
            description = "<html><head></head><body>" + description + "</body></html>";

          // add custom CSS name to replace the default font
          ServerValuesConnector svc = spm.getSingleInstance( ServerValuesConnector.class );
          // With no default font, the HTML still gets its body tags but no style block.
          Font defaultFont = svc.getDefaultFont();
          if( defaultFont != null )
          {
            String styleTag = "<style>\np.hddefault{margin-top:0px;margin-bottom:0px;}";
            // For a 10 pt font named Arial this yields body{font-size:10pt;font-family:Arial;...}.
            styleTag += "\nbody{font-size:" + defaultFont.getSize() + "pt;font-family:" + defaultFont.getName() +
                        ";font-style:normal;font-weight:normal;line-height:normal;}";
            styleTag += "</style>";
            // Only the exact text <head> is matched, so a head tag that carries attributes gets no
            // style inserted.
            description = description.replace( "<head>", "<head>\n" + styleTag );
          }
        }
      }
      // Permissions are evaluated in the end-user context for this session and are used only by
      // the switch below.
      TicketPermissionsInfo ticketPermissionsInfo = ticketDataConnector.getTicketPermissionsInfo( existingTicket,
                                                                                                  sessionId,
                                                                                                  ContextType.enduser );

      // Validate the action to finish
      ArrayList<Action> ticketActions = ticketDataConnector.getTicketActions( existingTicket, true );
      // A linear search takes the first action whose id equals the requested one. A null result
      // means the ticket no longer offers that action.
      Action action = null;
      for( Action ac : ticketActions )
      {
        if( ac.getId() == actionId )
        {
          action = ac;
          break;
        }
      }

      if( action == null )
      {
        throw new ClientMessageException( TicketListServerPlugin.PLUGIN_MSG.getMsg( "error.action_can_not_be_applied_anymore" ) );
      }

      // comment, finish and delete actions need the matching permission
      switch( actionId )
      {
        // Only these three action ids get an extra permission check. Any other id that was found
        // among the ticket's actions goes straight on to step creation.
        case Actions.AKTION_KOMMENTAR:
        {
          if( !ticketPermissionsInfo.isCommentable() )
          {
            throw new ClientMessageException( TicketListServerPlugin.PLUGIN_MSG.getMsg( "error.ticket_can_not_be_commented_anymore" ) );
          }
          break;
        }
        case Actions.AKTION_BEENDEN:
        {
          if( !ticketPermissionsInfo.isFinishable() )
          {
            throw new ClientMessageException( TicketListServerPlugin.PLUGIN_MSG.getMsg( "error.ticket_can_not_be_finished_anymore" ) );
          }
          break;
        }
        case Actions.AKTION_LOESCHEN:
        {
          if( !ticketPermissionsInfo.isDeletable() )
          {
            throw new ClientMessageException( TicketListServerPlugin.PLUGIN_MSG.getMsg( "error.ticket_can_not_be_deleted_anymore" ) );
          }
          break;
        }
      }

      // The lambda needs an effectively final copy, because description is reassigned above.
      final String desc = description;
      // The callback receives a ticket and a step id (stepID), which it passes to the adder as the
      // step the attachments belong to. localDesciption starts as the prepared comment and is
      // replaced by whatever content the adder returns.
      BiConsumer<Ticket, Integer> consumer = ( t, stepID ) -> {
        try
        {
          // The plugin check runs when the callback runs, so without the attachments plugin the
          // uploaded parts are ignored and the step is still created.
          if( isAttachmentsLoaded() )
          {
            String localDesciption = desc;
            boolean attachmentsAdded = false;
            // These are streams opened on demand by the LargeContent providers. They are collected
            // here so the finally block can close them after the adder has read them.
            ArrayList<InputStream> openStream = new ArrayList<>();
            List<LargeContent> addedAttachments = new ArrayList<>();
            try
            {
              int attachmentNumber = 0;
              if( info.getAttachments() != null )
              {
                for( AttachmentDescription ad : info.getAttachments() )
                {
                  try
                  {
                    // Parts are looked up by position as attachment0, attachment1 and so on,
                    // matching the order of info.getAttachments(). The post-increment runs before
                    // getPart is called, so a failing part still uses up its index and later parts
                    // keep their positions.
                    Part f = request.getPart( "attachment" + attachmentNumber++ );

                    // Nothing is opened here. The part's stream is opened only when getStream is
                    // called, and a failure there is logged and yields null.
                    LargeContent lc = new LargeContent( new LargeContent.InputStreamProvider()
                    {
                      @Override
                      public InputStream getStream()
                      {
                        try
                        {
                          InputStream inputStream = f.getInputStream();
                          openStream.add( inputStream );
                          return inputStream;
                        }
                        catch( Exception e )
                        {
                          TicketListServerPlugin.LOGGER.error( e );
                          return null;
                        }
                      }

                      @Override
                      public long getSize()
                      {
                        return f.getSize();
                      }
                    } );
                    // Enum.valueOf needs a LargeContentType constant with the same name as the
                    // attachment type, and throws IllegalArgumentException if there is none.
                    lc.setContentType( LargeContent.LargeContentType.valueOf( ad.getAttachmentType().name() ) );
                    lc.setLastModified( ad.getLastModified() );
                    lc.setName( ad.getName() );
                    addedAttachments.add( lc );
                  }
                  catch( IOException | ServletException ex )
                  {
                    // log it and continue with the remaining attachments
                    TicketListServerPlugin.LOGGER.error( ex );
                  }
                }
              }

              if( !addedAttachments.isEmpty() )
              {
                // A null result from the adder keeps the prepared description as it was.
                String resultingStepContent = adder.addAttachmentsToTicket( request, ticketId, stepID, localDesciption,
                                                                            addedAttachments.toArray(
                                                                                                      new LargeContent[addedAttachments.size()] ) );
                if( resultingStepContent != null )
                {
                  localDesciption = resultingStepContent;
                }
                attachmentsAdded = true;
              }
              // External images are converted only for HTML comments, and only when there is
              // description text.
              if( localDesciption != null && info.isHtml()
                  && adder.convertExternalImagesToAttachments( ticketId, stepID, localDesciption ) )
              {
                attachmentsAdded = true;
              }
              if( attachmentsAdded )
              {
                // The ticket-change notification is sent only if the uploads or the image
                // conversion actually added something.
                ticketDataConnector.notifyChangeInTicket( ticketId );
              }
            }
            finally
            {
              for( InputStream inputStream : openStream )
              {
                try
                {
                  inputStream.close();
                }
                catch( IOException e )
                {
                  TicketListServerPlugin.LOGGER.error( e );
                }
              }
            }
          }
        }
        catch( ServerDataException sde )
        {
          // BiConsumer.accept cannot throw checked exceptions, so the ServerDataException travels
          // out wrapped in an unchecked exception.
          throw new RuntimeException( sde );
        }
      };

      // The step is created with zero effort, no due date and the prepared description (not the
      // adder's rewritten text), plus the callback.
      ticketDataConnector.createStepByApplyingAction( ContextType.enduser, ticketId, action, effortInMinutes, dueDate,
                                                      description, info.isHtml(), null, consumer );
    }

    // The response carries no data; success is signalled by the absence of an exception.
    ApplyTicketActionResponseData response_data = new ApplyTicketActionResponseData();
    return response_data;
  }

  /**
   * Check attachment plugin is loaded and the attachment services are available.
   * 
   * @return true if loaded
   */
  protected boolean isAttachmentsLoaded()
  {
    ServerPluginManager spm = ServerPluginManager.getInstance();
    // Checks for the plugin with id attachments.
    return spm.isPluginLoaded( "attachments" );
  }

  /**
   * Get the attachment adder.
   * 
   * @return the adder
   */
  protected TicketAttachmentAdder getTicketAttachmentAdder()
  {
    // Subclasses can override this factory to supply another adder; see the caution on the field
    // that uses it.
    return new TicketAttachmentAdder();
  }

}
