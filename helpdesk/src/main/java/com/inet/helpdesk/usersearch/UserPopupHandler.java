package com.inet.helpdesk.usersearch;

import java.awt.Component;
import java.awt.Point;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

import com.inet.helpdesk.core.provider.SessionDataProvider;
import com.inet.helpdesk.rpc.JsonRpcClient;
import com.inet.helpdesk.shared.model.FieldInformation;
import com.inet.helpdesk.shared.model.user.User;
import com.inet.helpdesk.shared.search.rpc.UserListEntry.UserListEntryType;
import com.inet.helpdesk.shared.search.rpc.UserListEntry2;

import inet.HelpDeskClient;

/**
 * Shows the details of the user of a search result beside the result list. The details are loaded from the server
 * (request "userdetails" with the id of the user) and kept until the next search.
 */
public class UserPopupHandler {

    /** the request that loads the details of a user */
    static final String USER_DETAILS_COMMAND = "userdetails";

    /**
     * The details of a user with the display names of the fields in the client's language.
     */
    public static class UserData implements Serializable {

        private static final long serialVersionUID = 1L;

        private User user;
        private FieldInformation fieldInformation;

        /**
         * @param user the user
         * @param fieldInformation the display names of the fields
         */
        public UserData( User user, FieldInformation fieldInformation ) {
            this.user = user;
            this.fieldInformation = fieldInformation;
        }

        /**
         * Only for deserialization.
         */
        protected UserData() {
        }

        /**
         * @return the user
         */
        public User getUser() {
            return user;
        }

        /**
         * @return the display names of the fields
         */
        public FieldInformation getFieldInformation() {
            return fieldInformation;
        }
    }

    private final SearchResultList list;
    private final JsonRpcClient rpc;
    private final Map<String, UserData> loaded = new HashMap<>();
    private Component invoker;
    private UserDisplayWindow window;
    private String requestedId;

    /**
     * @param list the list of the search results
     * @param instance the session of the client (the server knows it from the connection)
     * @param rpc the connection to the server
     */
    public UserPopupHandler( SearchResultList list, SessionDataProvider instance, JsonRpcClient rpc ) {
        this.list = list;
        this.rpc = rpc;
    }

    /**
     * @param invoker the component whose clicks keep the details open
     */
    public void setInvoker( Component invoker ) {
        this.invoker = invoker;
        if( window != null ) {
            window.setInvokers( invoker );
        }
    }

    /**
     * @return whether the details are shown
     */
    public boolean isShowing() {
        return window != null && window.isShowing();
    }

    /**
     * Shows the details of the user of a result, beside its row. Entries that are no users hide the details.
     * @param entry the result
     * @param index the row of the result in the list
     */
    public void displayFor( UserListEntry2 entry, int index ) {
        if( entry == null || entry.getEntryType() != UserListEntryType.User || entry.getIdName() == null ) {
            hide();
            return;
        }
        String id = entry.getIdName();
        requestedId = id;
        UserData data = loaded.get( id );
        if( data != null ) {
            show( data, index );
            return;
        }
        Thread loader = new Thread( () -> {
            try {
                UserData answer = rpc.invoke( USER_DETAILS_COMMAND, id, UserData.class );
                SwingUtilities.invokeLater( () -> {
                    if( answer != null && answer.getUser() != null ) {
                        loaded.put( id, answer );
                        // show only if the mouse still is over this user
                        if( id.equals( requestedId ) ) {
                            show( answer, index );
                        }
                    }
                } );
            } catch( Exception e ) {
                HelpDeskClient.debugOut( this, "User details not loaded: " + e, false );
            }
        }, "UserDetails" );
        loader.setDaemon( true );
        loader.start();
    }

    private void show( UserData data, int index ) {
        Component anchor = invoker != null ? invoker : list;
        if( !anchor.isShowing() || index < 0 || index >= list.getModel().getSize() ) {
            return;
        }
        ListContainer container = (ListContainer)SwingUtilities.getAncestorOfClass( ListContainer.class, list );
        if( container == null && anchor instanceof ListContainer ) {
            container = (ListContainer)anchor;
        }
        if( container == null ) {
            return;
        }
        if( window == null ) {
            window = new UserDisplayWindow( anchor );
            window.setInvokers( invoker );
        }
        Point row = SwingUtilities.convertPoint( list, list.indexToLocation( index ), (Component)container );
        window.showData( data, data.getFieldInformation(), row.y, container );
        window.setVisible( true );
    }

    private void hide() {
        requestedId = null;
        if( window != null ) {
            window.setVisible( false );
        }
    }

    /**
     * Forgets the loaded details, for a new search, and hides them.
     */
    public void clearSearch() {
        loaded.clear();
        hide();
    }

    /**
     * Hides the details and frees the window.
     */
    public void close() {
        hide();
        if( window != null ) {
            window.dispose();
            window = null;
        }
        loaded.clear();
    }
}
