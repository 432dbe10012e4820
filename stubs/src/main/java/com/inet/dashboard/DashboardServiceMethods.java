// Stand-in for the HTTP entry of the platform's dashboard application (its service methods, without pages), written
// from the program's dashboard calls; not the maker's code.
package com.inet.dashboard;

import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.inet.dashboard.api.ClientWidgetKey;
import com.inet.dashboard.api.DashboardWidget;
import com.inet.dashboard.api.manager.DashboardManager;
import com.inet.dashboard.api.model.DashboardWidgetDefinition;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.PlainServiceMethod;
import com.inet.remote.gui.angular.ServiceMethod;

/**
 * The service methods of the dashboard, called as "/api?method=NAME" with JSON input by a signed-in user:
 * <ul>
 * <li>"dashboard.widgets": the registered widgets (key, name, description, category);</li>
 * <li>"dashboard.widgetdata" (input: {@link WidgetInput}): shows the widget with the settings to a client of its
 * own, as a dashboard page does, and answers the first data that the widget sends to it.</li>
 * </ul>
 */
final class DashboardServiceMethods {

    /** How long a widget may take for its first data, in milliseconds. */
    private static final long TIMEOUT = 20_000;

    /**
     * A widget with its settings.
     */
    static class WidgetInput {

        /** the key of the widget */
        String widget;

        HashMap<String, Object> settings;
    }

    private DashboardServiceMethods() {
    }

    /**
     * Registers the service methods.
     * @param spm the plugin manager
     */
    static void register( ServerPluginManager spm ) {
        spm.register( ServiceMethod.class, new PlainServiceMethod<Void, List<Map<String, Object>>>( "dashboard.widgets", Void.class, null, input -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for( DashboardWidget widget : spm.<DashboardWidget> get( DashboardWidget.class ) ) {
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put( "extensionName", widget.getExtensionName() );
                entry.put( "displayName", widget.getDisplayName() );
                entry.put( "description", widget.getDescription() );
                entry.put( "category", widget.getCategory() );
                list.add( entry );
            }
            return list;
        } ) );
        spm.register( ServiceMethod.class, new PlainServiceMethod<WidgetInput, Object>( "dashboard.widgetdata", WidgetInput.class, null, input -> {
            String name = input == null ? null : input.widget;
            DashboardWidget widget = spm.<DashboardWidget> get( DashboardWidget.class ).stream().filter( w -> w.getExtensionName().equals( name ) ).findFirst()
                            .orElseThrow( () -> new ClientMessageException( "Unknown widget: " + name ) );
            DashboardWidgetDefinition definition = new DashboardWidgetDefinition( GUID.generateNew(), widget.getExtensionName(), null, input.settings );
            String clientID = "http-" + GUID.generateNew();
            ClientWidgetKey key = new ClientWidgetKey( clientID, definition.getID() );
            widget.register( clientID, definition );
            try {
                long end = System.currentTimeMillis() + TIMEOUT;
                Object data;
                while( (data = DashboardManager.getInstance().getData( key )) == null && System.currentTimeMillis() < end ) {
                    Thread.sleep( 50 );
                }
                if( data == null ) {
                    throw new ClientMessageException( "The widget gave no data." );
                }
                return data;
            } catch( InterruptedException e ) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException();
            } finally {
                widget.unregister( clientID, definition );
                DashboardManager.getInstance().removeData( key );
            }
        } ) );
    }
}
