package com.inet.helpdesk.plugins.livesupport.server;

import com.inet.cache.CacheTimeoutListener;
import com.inet.cache.MemoryStoreMap;
import com.inet.cache.shutdown.ShutdownFinalizer;
import com.inet.cache.shutdown.ShutdownManager;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEvent;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEventListener;
import com.inet.helpdesk.plugins.livesupport.LiveSupportServerPlugin;
import com.inet.helpdesk.plugins.livesupport.server.notifications.LiveSupportNotificationGenerator;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.helpdesk.shared.model.Status;
import com.inet.http.servlet.SessionStore;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.util.Map;

import jakarta.servlet.http.HttpSession;
import jakarta.servlet.http.HttpSessionEvent;
import jakarta.servlet.http.HttpSessionListener;

/**
 * In this class we implement a listener if either new sessions are created or old sessions are destroyed. If this
 * happen and the old session has a live support ticket connected, we react.
 *
 * We remove the live support ticket information from the session and move a still open live support ticket to closed.
 */
public class LiveSupportSessionClearer implements HttpSessionListener, TicketEventListener
{

  private static final MemoryStoreMap<HttpSession, Integer> CACHE = new MemoryStoreMap<>();

  public static final int TIMEOUT = 300;

  static
  {
    CACHE.setTimeout(TIMEOUT, true);

    // An expired cache entry closes the ticket the same way a destroyed session does.
    CACHE.addTimeoutListener(new CacheTimeoutListener<HttpSession, Integer>()
    {
      @Override
      public void timeout( HttpSession session, Integer ticketId )
      {
        LiveSupportServerPlugin.LOGGER.debug("Session timed out for " + ticketId);
        checkTicketClosed(ticketId, session);
      }
    });

    ShutdownManager.add(new ShutdownFinalizer()
    {
      @Override
      public void onShutdown()
      {
        shutdownHook();
      }
    });
  }

  @Override
  public void sessionCreated( HttpSessionEvent se )
  {
  }

  @Override
  public void sessionDestroyed( HttpSessionEvent se )
  {
    try
    {
      HttpSession session = se.getSession();
      // A non-Integer value under this attribute raises ClassCastException, which is caught below.
      Integer ticketId = (Integer)session.getAttribute( "current-livesupport-ticket" );
      if( ticketId == null )
      {
        //this happens, when sessions timed out
        return;
      }
      LiveSupportServerPlugin.LOGGER.debug("Session destroyed for " + ticketId);

      checkTicketClosed( ticketId, session );
    }
    catch( ClassCastException e )
    {
      //ignore this, seems the wrong object in session
    }
  }

  static public void registerLiveSupportSession( Integer ticketId )
  {
    HttpSession session = SessionStore.getHttpSession();
    if( session == null )
    {
      LiveSupportServerPlugin.LOGGER.debug("Session is null (must not happen)");
      return;
    }
    // Only the first registration for a session stores its ticket id. Later calls leave the cached
    // id unchanged, even when a different ticket id is passed.
    if (CACHE.get(session) == null)
    {
      LiveSupportServerPlugin.LOGGER.debug("register session for ticket " + ticketId);
      CACHE.put(session, ticketId);
    }

    LiveSupportServerPlugin.LOGGER.debug(
        "refresh session for ticket " + ticketId
        + " (" + session.getMaxInactiveInterval() + ", " + session.getLastAccessedTime() + ")" );
  }

  static public void unregisterLiveSupportSession()
  {
    HttpSession session = SessionStore.getHttpSession();
    unregisterLiveSupportSession(session);
  }

  static private void unregisterLiveSupportSession( HttpSession session )
  {
    if ( session != null )
    {
      // The notification is cleared only while the cache still holds the session. The attribute
      // and cache entry are removed either way.
      if (CACHE.get( session ) != null)
      {
        // remove the notification when the user browser was shut down
        LiveSupportNotificationGenerator.clearNotification( CACHE.get( session ) );
      }
      session.removeAttribute( "current-livesupport-ticket" );
      CACHE.remove( session );
    }
  }

  static private void checkTicketClosed( Integer ticketId, HttpSession session )
  {
    TicketVO ticket = TicketManager.getReaderForSystem().getTicket( ticketId );
    // Tickets that no longer exist, or are already closed or deleted, get no close action.
    if( ticket != null && !Status.isClosedOrDeletedStatus( ticket.getStatusID() ) )
    {
      // action 2 closes the ticket
      ActionVO action = ActionManager.getInstance().get( Actions.AKTION_BEENDEN );
      ReaStepTextVO reaStepText = ReaStepTextVO.of( LiveSupportServerPlugin.MSG.getMsg( "livesupport.ticket.closedDueToSessionTimeout", ticketId ), false );
      ExtensionArguments extensionArguments = ExtensionArguments.create();
      MutableReaStepData reaStepData = new MutableReaStepData();
      // The action is applied in a privileged scope, independent of whichever user triggered the
      // timeout or shutdown. Try-with-resources closes the scope even if applyAction throws.
      try (UserAccountScope scope = UserAccountScope.createPrivileged())
      {
        TicketManager.getManipulator().applyAction( ticket.getID(), reaStepData, reaStepText, action, extensionArguments );
        LiveSupportServerPlugin.LOGGER.info( LiveSupportServerPlugin.MSG.getMsg( "livesupport.ticket.closedDueToSessionTimeout", ticketId ) );
      }
    }
    // Runs whether or not the ticket was closed, so a missing or already closed ticket still has
    // its session attribute and cache entry cleared.
    unregisterLiveSupportSession( session );
  }

  /**
   * On shutdown close the tickets for user where the session not reached the end.
   */
  static private void shutdownHook()
  {
    for( Map.Entry<HttpSession, Integer> entry : CACHE.entrySet() )
    {
      try
      {
        // Exceptions are swallowed per entry, so one failing ticket does not stop the others from
        // being closed at shutdown.
        checkTicketClosed( entry.getValue(), entry.getKey() );
      }
      catch( Exception e )
      {
        // ignore this
      }
    }
  }

  @Override
  public void handleEvent( TicketEvent event )
  {
    event.getChangedTickets().forEach( change ->
    {
      Integer ticketID = change.getTicketID();
      // Tickets without a cached live session are skipped before any status checks.
      if( !CACHE.containsValue( ticketID ) )
      {
        return; // no live session for this ticket
      }
      // the session in the cache is only removed in following cases
      if( change.getOldTicket() == null || change.getNewTicket() == null )
      {
        return;  // ticket is created or deleted, we can't handle this so let the cache remove the session
      }
      // Sessions are unregistered only when the old status was not open or the new status is
      // closed or deleted. An open ticket that stays open keeps its sessions.
      if( Status.isOpenStatus( change.getOldTicket().getStatusID() ) && !Status.isClosedOrDeletedStatus( change.getNewTicket().getStatusID() ) )
      {
        return;  // not closed or deleted, or only changes the status
      }
      // in case of ticket status changes to CLOSED or DELETED we remove all sessions linked to the ticket
      CACHE.entrySet().parallelStream().forEach( e ->
      {
        if( e.getValue().equals( ticketID ) )
        {
          unregisterLiveSupportSession( e.getKey() );
        }
      } );
    } );
  }

}
