// Stand-in for the platform's dashboard manager, written from the program's calls; not the maker's code.
package com.inet.dashboard.api.manager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.inet.dashboard.api.ClientWidgetKey;
import com.inet.dashboard.api.model.DashboardDefinition;
import com.inet.id.GUID;

/**
 * Keeps the dashboards and the clients that show the dashboards of an integration.
 */
public class DashboardManager {

    private static final DashboardManager INSTANCE = new DashboardManager();

    private final Map<GUID, DashboardDefinition> dashboards = new LinkedHashMap<>();

    private final Map<String, String> clients = new ConcurrentHashMap<>();

    private final Map<ClientWidgetKey, Object> data = new ConcurrentHashMap<>();

    /**
     * @return the manager
     */
    public static DashboardManager getInstance() {
        return INSTANCE;
    }

    /**
     * @return all dashboards
     */
    public synchronized List<DashboardDefinition> getAllDashboards() {
        return new ArrayList<>( dashboards.values() );
    }

    /**
     * Adds or replaces a dashboard.
     * @param dashboard the dashboard
     */
    public synchronized void save( DashboardDefinition dashboard ) {
        dashboards.put( dashboard.getID(), dashboard );
    }

    /**
     * A client shows the dashboards of an integration.
     * @param clientID the client
     * @param integrationKey the key of the integration
     */
    public void registerClient( String clientID, String integrationKey ) {
        clients.put( clientID, integrationKey );
    }

    /**
     * @param clientID a client that no longer shows dashboards
     */
    public void unregisterClient( String clientID ) {
        clients.remove( clientID );
    }

    /**
     * Keeps the data that a widget sent to a client.
     * @param key the client and widget
     * @param value the data, null to remove
     */
    public void setData( ClientWidgetKey key, Object value ) {
        if( value == null ) {
            data.remove( key );
        } else {
            data.put( key, value );
        }
    }

    /**
     * @param key the client and widget
     * @return the last data that the widget sent, or null
     */
    public Object getData( ClientWidgetKey key ) {
        return data.get( key );
    }

    /**
     * @param key the client and widget that is no longer shown
     */
    public void removeData( ClientWidgetKey key ) {
        data.remove( key );
    }
}
