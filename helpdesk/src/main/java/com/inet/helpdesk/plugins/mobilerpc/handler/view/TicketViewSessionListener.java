/*
 * Ties ticket view registrations to HTTP sessions, with the session ID as client ID. When a
 * session is destroyed, its views are unregistered from TicketViewManager and its listener
 * attribute is removed. registerViewListener attaches at most one counting listener per session
 * and stores it as a session attribute, and lastTicketViewChange reads that listener's counter,
 * which starts at 1 and rises on every structure or content change; 0 means that no listener is
 * registered yet.
 */
package com.inet.helpdesk.plugins.mobilerpc.handler.view;

import com.inet.helpdesk.core.ticketview.TicketViewManager;
import com.inet.helpdesk.core.ticketview.TicketViewState;
import com.inet.helpdesk.core.ticketview.ViewUpdateListener;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import jakarta.servlet.http.HttpSession;
import jakarta.servlet.http.HttpSessionEvent;
import jakarta.servlet.http.HttpSessionListener;

/**
 * Listens on session creation and destruction as well as on view changes.
 */
public class TicketViewSessionListener implements HttpSessionListener
{
    private static final String TICKET_VIEW_STATE_LISTENER = "ticketViewStateListener";
    
    /**
     * Both handlers use this ID as the client ID for the manager.
     */
    static String getClientID(HttpSession session) 
    {
        return session.getId();
    }

    @Override
    public void sessionCreated( HttpSessionEvent se )
    {
        // Not needed here. Only if we wish to preregister
    }

    @Override
    public void sessionDestroyed( HttpSessionEvent se )
    {
        String clientID = getClientID( se.getSession() );
        // Automatically unregister all view associated with this clientID
        TicketViewManager.getInstance().unregisterTicketViews( clientID );
        // Then remove the internal listener
        se.getSession().removeAttribute( TICKET_VIEW_STATE_LISTENER );
    }

    @SuppressFBWarnings(value="TRUST_BOUNDARY_VIOLATION", justification="data are save")
    public static void registerViewListener(HttpSession session) {
        // Returns early when the session already holds a listener, so repeated calls do not add a
        // second one to the manager.
        if(session.getAttribute( TICKET_VIEW_STATE_LISTENER ) != null ) {
            return;
        }
        // just a helper to count view changes
        ViewUpdateListener viewUpdateListener = new CountingTicketViewUpdateListener(){};
        TicketViewManager.getInstance().addViewUpdateListener(getClientID( session ), viewUpdateListener);
        session.setAttribute( TICKET_VIEW_STATE_LISTENER , viewUpdateListener);
    }
    
    public static long lastTicketViewChange(HttpSession session) {
        Object attribute = session.getAttribute( TICKET_VIEW_STATE_LISTENER );
        if(attribute == null) {
            return 0;
        }
        // The cast holds because registerViewListener is the only method here that sets this
        // attribute, and it always stores a CountingTicketViewUpdateListener.
        return ((CountingTicketViewUpdateListener) attribute).i.get();
    }
    
    private static class CountingTicketViewUpdateListener implements ViewUpdateListener {

        /**
         * Starting at 1 means a registered listener never reports 0, the value used when no
         * listener exists.
         */
        private AtomicInteger i = new AtomicInteger(1);

        @Override
        public void viewStructureChanged( Collection<TicketViewState> ticketViewStates )
        {
            i.incrementAndGet();
        }

        @Override
        public void viewContentChanged( TicketViewState ticketViewState )
        {
            i.incrementAndGet();
        }
        
    }
}
