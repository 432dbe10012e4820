/*
 * Caches the ticket views, loaded once from the connector in load order, and for each view the set
 * of ticket ids that its filter last matched. The cache maps are only read or written while
 * holding the lock on this object. View edits go through the connector first and then drop that
 * view's id set, so the next contents query filters the view again. Contents queries fill a
 * missing set when first asked and hand out copies.
 */
package com.inet.helpdesk.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.FilterTicketsResult;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.TicketViewController;
import com.inet.helpdesk.core.data.TicketViewDataConnector;
import com.inet.helpdesk.core.model.ticket.TicketViewInfo;

/**
 * Keeps the ticket views of {@link TicketViewDataConnector} and the ids of the open tickets that each view holds; a
 * change of tickets filters the views again. Without stored views (the setup run drops their table once it has taken
 * them over) there is nothing to keep.
 */
public class TicketViewControllerImpl implements TicketViewController {

    private final TicketViewDataConnector      connector;

    /**
     * Null until the first call of views(); keyed by view id in the order the views were loaded or
     * added.
     */
    private Map<Integer, TicketViewInfo>       views;

    /**
     * Maps a view id to the merged read and unread ticket ids from its last filter run; a missing
     * key means the view was never filtered or was dropped after an edit.
     */
    private final Map<Integer, Set<Integer>>   contents = new LinkedHashMap<>();

    /**
     * @param connector the stored ticket views
     */
    public TicketViewControllerImpl( TicketViewDataConnector connector ) {
        this.connector = connector;
    }

    /**
     * @return the views, loaded on the first call
     */
    private synchronized Map<Integer, TicketViewInfo> views() {
        if( views == null ) {
            // The map is set before fetching, so a failed fetch leaves it empty and later calls do
            // not try the load again.
            views = new LinkedHashMap<>();
            try {
                for( TicketViewInfo view : connector.fetchAllTicketViews() ) {
                    views.put( Integer.valueOf( view.getTicketViewId() ), view );
                }
            } catch( ServerDataException e ) {
                HDLogger.debug( "No stored ticket views: " + e.getMessage() );
            }
        }
        return views;
    }

    @Override
    public void updateForTickets( List<Integer> ticketIDs ) throws ServerDataException {
        // The given ids are not used; every view is filtered again.
        updateTicketViewsThat( view -> true );
    }

    @Override
    public void updateForTicket( int ticketID ) throws ServerDataException {
        // As above, the ticket id plays no part and all views are filtered again.
        updateTicketViewsThat( view -> true );
    }

    @Override
    public synchronized void updateTicketViewsThat( Predicate<TicketViewInfo> condition ) throws ServerDataException {
        for( TicketViewInfo view : views().values() ) {
            if( condition.test( view ) ) {
                FilterTicketsResult result = connector.filterTickets( view.getConditions() );
                // Read and unread ids merge into one set, so an id found in both lists is kept
                // once.
                Set<Integer> ids = new HashSet<>( result.getReadTicketIds() );
                ids.addAll( result.getUnreadTicketIds() );
                contents.put( Integer.valueOf( view.getTicketViewId() ), ids );
            }
        }
    }

    @Override
    public synchronized void createTicketView( TicketViewInfo ticketView ) throws ServerDataException {
        int id = connector.createTicketView( ticketView );
        // Looks the new view up in a fresh fetch to keep its stored form, for example under id 5
        // as returned by the connector; if no fetched view has that id, the passed object is kept
        // instead.
        views().put( Integer.valueOf( id ), connector.fetchAllTicketViews().stream().filter( v -> v.getTicketViewId() == id ).findFirst().orElse( ticketView ) );
        // Dropped so the next contents query filters this view instead of using an older set kept
        // under the same id.
        contents.remove( Integer.valueOf( id ) );
    }

    @Override
    public synchronized void deleteTicketView( int ticketViewID ) throws ServerDataException {
        // The connector runs first, so if it throws, both caches stay unchanged.
        connector.deleteTicketView( ticketViewID );
        views().remove( Integer.valueOf( ticketViewID ) );
        contents.remove( Integer.valueOf( ticketViewID ) );
    }

    @Override
    public synchronized void updateTicketView( TicketViewInfo ticketView ) throws ServerDataException {
        connector.updateTicketViewWithTranslations( ticketView );
        views().put( Integer.valueOf( ticketView.getTicketViewId() ), ticketView );
        contents.remove( Integer.valueOf( ticketView.getTicketViewId() ) );
    }

    @Override
    public boolean isContainedInView( int ticketViewID, int ticketID ) throws ServerDataException {
        // Not synchronized itself; the lock is taken inside the called method.
        return getIdsOfTicketsContainedInView( ticketViewID ).contains( Integer.valueOf( ticketID ) );
    }

    @Override
    public synchronized TicketViewInfo getTicketView( int ticketViewID ) throws ServerDataException {
        return views().get( Integer.valueOf( ticketViewID ) );
    }

    @Override
    public synchronized List<TicketViewInfo> getTicketViewsForUser( int userID ) throws ServerDataException {
        List<TicketViewInfo> result = new ArrayList<>();
        for( TicketViewInfo view : views().values() ) {
            // A view owned by another user is returned only when it is global.
            if( view.isGlobal() || view.getOwnerUserId() == userID ) {
                result.add( view );
            }
        }
        return result;
    }

    @Override
    public synchronized List<Integer> getIdsOfTicketsContainedInView( int ticketViewID ) throws ServerDataException {
        Integer key = Integer.valueOf( ticketViewID );
        if( !contents.containsKey( key ) ) {
            TicketViewInfo view = views().get( key );
            if( view == null ) {
                return Collections.emptyList();
            }
            // Identity test, so only this view is filtered; the call re-enters the lock this
            // thread already holds.
            updateTicketViewsThat( v -> v == view );
        }
        // Returns a copy, so callers cannot change the cached set; the order follows the hash set
        // and not the filter result.
        return new ArrayList<>( contents.get( key ) );
    }
}
