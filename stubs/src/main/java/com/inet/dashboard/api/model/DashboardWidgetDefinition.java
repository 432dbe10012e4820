// Stand-in for the platform's dashboard widget definition, written from the program's calls; not the maker's code.
package com.inet.dashboard.api.model;

import java.util.HashMap;
import java.util.Map;

import com.inet.id.GUID;

/**
 * A widget on a dashboard: its id, the key of the widget, its position and its settings.
 */
public class DashboardWidgetDefinition {

    private final GUID id;
    private final String widgetKey;
    private final DashboardWidgetPosition position;
    private final Map<String, Object> settings;

    /**
     * @param id the id
     * @param widgetKey the key of the widget
     * @param position the position
     * @param settings the settings
     */
    public DashboardWidgetDefinition( GUID id, String widgetKey, DashboardWidgetPosition position, Map<String, Object> settings ) {
        this.id = id;
        this.widgetKey = widgetKey;
        this.position = position;
        this.settings = settings == null ? new HashMap<>() : new HashMap<>( settings );
    }

    /**
     * @return the id
     */
    public GUID getID() {
        return id;
    }

    /**
     * @return the key of the widget
     */
    public String getWidgetKey() {
        return widgetKey;
    }

    /**
     * @return the position
     */
    public DashboardWidgetPosition getPosition() {
        return position;
    }

    /**
     * @return the settings
     */
    public Map<String, Object> getSettings() {
        return settings;
    }
}
