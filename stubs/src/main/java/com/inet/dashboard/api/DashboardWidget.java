// Stand-in for the platform's dashboard widget, written from the program's calls; not the maker's code.
package com.inet.dashboard.api;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import com.inet.dashboard.api.manager.DashboardManager;
import com.inet.dashboard.api.model.DashboardWidgetDefinition;
import com.inet.lib.ui.UIBuilder;

/**
 * A widget of a dashboard; registered as extension.
 */
public interface DashboardWidget {

    /**
     * @return the key of the widget
     */
    String getExtensionName();

    /**
     * @return the display name
     */
    default String getDisplayName() {
        return getExtensionName();
    }

    /**
     * @return the description
     */
    default String getDescription() {
        return "";
    }

    /**
     * @return the category in the widget list
     */
    default String getCategory() {
        return "";
    }

    /**
     * @return the icon
     */
    URL getIcon();

    /**
     * @return the settings of the widget for the user
     */
    UIBuilder getSettingsUI();

    /**
     * Adds the settings that every widget has (title, label). The settings UI of the dashboard is not part of
     * this installation, so nothing is added.
     * @param ui the builder
     */
    default void appendBaseSettings( UIBuilder ui ) {
        // no settings UI: nothing to add
    }

    /**
     * @param settings the settings of the widget
     * @return the renderer of the client
     */
    String getRenderer( Map<String, Object> settings );

    /**
     * Sends data to the client of the widget; the manager keeps it as the current data of the widget.
     * @param key the client and widget
     * @param data gives the data
     */
    default void sendData( ClientWidgetKey key, Supplier<Object> data ) {
        DashboardManager.getInstance().setData( key, data.get() );
    }

    /**
     * Sends an error to the client of the widget.
     * @param key the client and widget
     * @param message the error
     */
    default void sendError( ClientWidgetKey key, String message ) {
        Map<String, Object> error = new HashMap<>();
        error.put( "error", message );
        DashboardManager.getInstance().setData( key, error );
    }

    /**
     * A client shows the widget: the widget sends it its data from now on.
     * @param clientID the client
     * @param definition the widget on the dashboard
     */
    void register( String clientID, DashboardWidgetDefinition definition );

    /**
     * The client no longer shows the widget.
     * @param clientID the client
     * @param definition the widget on the dashboard
     */
    void unregister( String clientID, DashboardWidgetDefinition definition );
}
