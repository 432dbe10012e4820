package com.inet.helpdesk.plugins.livesupport.server.session;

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
import com.inet.helpdesk.core.ticketmanager.model.events.domain.ChangedTicketVO;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEvent;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEventListener;
import com.inet.helpdesk.plugins.livesupport.LiveSupportServerPlugin;
import com.inet.helpdesk.plugins.livesupport.server.notifications.LiveSupportNotificationGenerator;
import com.inet.helpdesk.shared.model.Status;
import com.inet.http.servlet.SessionStore;
import com.inet.usersandgroups.api.user.UserAccountScope;

import jakarta.servlet.http.HttpSession;
import jakarta.servlet.http.HttpSessionEvent;
import jakarta.servlet.http.HttpSessionListener;

import java.util.Map;

/**
 * The class LiveSupportSessionClearer keeps track of the active sessions.
 * In case a session times out, the session is destroyed or the related ticket
 * is closed, this class will clean up invalid sessions.
 */
public class LiveSupportSessionClearer implements HttpSessionListener, TicketEventListener
{

  /** session timeout in sec */
  public static final int TIMEOUT = 60 * 5;

  /**
   * Maps each HTTP session to the ticket it supports. When an entry expires, the listener below
   * closes that ticket if it is still open.
   */
  private static final MemoryStoreMap<HttpSession, Integer> CACHE = new MemoryStoreMap<>(TIMEOUT, true);

  static {
    CACHE.addTimeoutListener(new CacheTimeoutListener<HttpSession, Integer>()
    {
      @Override
      public void timeout( HttpSession httpSession, Integer ticketID )
      {
        LiveSupportServerPlugin.LOGGER.debug("Session timed out for " + ticketID);
        // Closes the ticket if it is still open, then unbinds the session and clears its
        // notification.
        checkTicketClosed(ticketID, httpSession);
      }
    });

    // On server shutdown, every ticket still bound to a cached session is closed.
    ShutdownManager.add(new ShutdownFinalizer()
    {
      public void onShutdown()
      {
        shutdownHook();
      }
    });
  }

  @Override
  public void sessionCreated( HttpSessionEvent httpSessionEvent )
  {

  }

  @Override
  public void sessionDestroyed( HttpSessionEvent httpSessionEvent )
  {
    try {
      HttpSession session = httpSessionEvent.getSession();
      // Sessions without this attribute are ignored. A value that is not an Integer ends in the
      // ClassCastException below and is ignored as well.
      Integer ticketID = (Integer)session.getAttribute("current-livesupport-ticket");
      if (ticketID == null) {
        return;
      }
      LiveSupportServerPlugin.LOGGER.debug("Session destroyed for " + ticketID);
      checkTicketClosed(ticketID, session);
    } catch (ClassCastException e) {
      //ignore
    }
  }


  /**
   * Register the current session for the given ticket id
   *
   * @param ticketID session is assigned to the ticket with the given ticket id
   */
  public static void registerLiveSupportSession( Integer ticketID )
  {
    HttpSession httpSession = SessionStore.getHttpSession();
    if (httpSession == null) {
      LiveSupportServerPlugin.LOGGER.debug("Session is null (must not happen)");
      return;
    }
    // A session stays bound to the first ticket it was registered for. Later calls with a
    // different ticket id do not rebind it until it is unregistered.
    if (CACHE.get(httpSession) == null) {
      // register session only on first time
      LiveSupportServerPlugin.LOGGER.debug("Register session for ticket " + ticketID);
      CACHE.put(httpSession, ticketID);
    }
    LiveSupportServerPlugin.LOGGER.debug("Refresh session for ticket " + ticketID
      + " (" + httpSession.getMaxInactiveInterval() + ", " + httpSession.getLastAccessedTime() + ")");
  }

  /**
   *
   *  Inform the LiveSupportSessionClearer, that the the current session is not assigned to
   *  a ticket anymore. Calling this method is only necessary, if the ticket is still "open".
   *  This functionality is used for example, if a client logs off or changes the session.
   */
  public static void unregisterLiveSupportSession() {
    unregisterLiveSupportSession(SessionStore.getHttpSession());
  }

  /**
   * unregister the given session to be assigned to a ticket
   *
   * @param httpSession session to be unregistered
   */
  private static void unregisterLiveSupportSession( HttpSession httpSession )
  {
    if (httpSession != null) {
      // The notification is cleared only when the session was bound to a ticket. The attribute and
      // the cache entry are removed in every case.
      if (CACHE.get(httpSession) != null) {
        LiveSupportNotificationGenerator.clearNotification(CACHE.get(httpSession));
      }
      httpSession.removeAttribute("current-livesupport-ticket");
      CACHE.remove(httpSession);

    }
  }

  /**
   * The checkTicketClosed method will check, if the ticket with the given ticket id is closed.
   * If the ticket is still open, it is closed with a journal entry, that the ticket was closed due
   * to a session timeout (or a sudden end of the client side). The session itself will be removed
   * from the cache afterwards.
   *
   * @param ticketID, identifies a ticket, that is being checked, if it is closed.
   * @param httpSession, the current session.
   */
  private static void checkTicketClosed( Integer ticketID, HttpSession httpSession )
  {
    TicketVO ticket = TicketManager.getReaderForSystem().getTicket(ticketID);
    // A missing ticket, or one already closed or deleted, is left as it is. The session is still
    // unregistered below.
    if (ticket != null && !Status.isClosedOrDeletedStatus(ticket.getStatusID())) {
      // action with id 2 is used to close the ticket
      ActionVO closeAction = ActionManager.getInstance().get(2);
      ReaStepTextVO closingJournalEntry =
        ReaStepTextVO.of(LiveSupportServerPlugin.MSG.getMsg("livesupport.ticket.closedDueToSessionTimeout", ticketID), false);
      ExtensionArguments neededExtensionArguments = ExtensionArguments.create();
      //No automatic fields need to be accounted for
      MutableReaStepData reaStepDataContainer = new MutableReaStepData();
      // If applyAction throws, the scope is still closed, but the exception propagates and the
      // unregister call below is skipped.
      try (UserAccountScope uas = UserAccountScope.createPrivileged()) { // privileged because close right is needed
        TicketManager.getManipulator().applyAction(ticket.getID(), reaStepDataContainer, closingJournalEntry,
                                                    closeAction, neededExtensionArguments);
        LiveSupportServerPlugin.LOGGER.info(LiveSupportServerPlugin.MSG.getMsg("livesupport.ticket.closedDueToSessionTimeout", ticketID));
      }
    }
    unregisterLiveSupportSession(httpSession);
  }

  /**
   * The shutdownHook will ensure, that while the server is shutting down, all open tickets
   * will be closed. This method is one implementation of the interface ShutdownFinalizer.
   */
  private static void shutdownHook()
  {
    // Exceptions are swallowed per entry, so one failing ticket does not stop the others from
    // being closed.
    for (Map.Entry<HttpSession, Integer> orderEntry : CACHE.entrySet()) {
      try {
        checkTicketClosed(orderEntry.getValue(), orderEntry.getKey());
      } catch (Exception e) {
        //ignore
      }
    }
  }


  @Override
  public void handleEvent( TicketEvent ticketEvent )
  {
    ticketEvent.getChangedTickets().forEach((ChangedTicketVO e) -> {
      Integer ticketID = e.getTicketID();
      // Cheap exit for tickets that no session is bound to.
      if (!CACHE.containsValue(ticketID)) {
        return;
      }
      TicketVO oldTicket = e.getOldTicket();
      TicketVO newTicket = e.getNewTicket();
      // remove session, if status changed from open to closed or if ticket is deleted
      if (oldTicket == null || newTicket == null) {
        return;
      }
      // Continues only when the new status is closed or deleted, or when the old status was not
      // open.
      if (Status.isOpenStatus(oldTicket.getStatusID()) && !Status.isClosedOrDeletedStatus(newTicket.getStatusID())) {
        return;
      }
      // Several sessions can be bound to the same ticket, and all of them are unregistered.
      CACHE.entrySet().parallelStream().forEach(map -> {
        if (map.getValue().equals(ticketID)) {
          unregisterLiveSupportSession(map.getKey());
        }
      });

    });
  }
}
