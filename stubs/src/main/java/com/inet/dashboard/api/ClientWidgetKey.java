// Stand-in for the platform's dashboard client widget key, written from the program's calls; not the maker's code.
package com.inet.dashboard.api;

import java.util.Objects;

import com.inet.id.GUID;

/**
 * A widget shown in a client.
 */
public class ClientWidgetKey {

    private final String clientID;
    private final GUID widgetID;

    /**
     * @param clientID the client
     * @param widgetID the widget on the dashboard
     */
    public ClientWidgetKey( String clientID, GUID widgetID ) {
        this.clientID = clientID;
        this.widgetID = widgetID;
    }

    @Override
    public boolean equals( Object obj ) {
        if( !(obj instanceof ClientWidgetKey) ) {
            return false;
        }
        ClientWidgetKey other = (ClientWidgetKey)obj;
        return Objects.equals( clientID, other.clientID ) && Objects.equals( widgetID, other.widgetID );
    }

    @Override
    public int hashCode() {
        return Objects.hash( clientID, widgetID );
    }

    @Override
    public String toString() {
        return clientID + "/" + widgetID;
    }
}
