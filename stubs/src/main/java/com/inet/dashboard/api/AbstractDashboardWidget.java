// Stand-in for what the platform's dashboard widget classes share, written from the program's calls; not the maker's code.
package com.inet.dashboard.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.inet.classloader.I18nMessages;
import com.inet.dashboard.api.manager.DashboardManager;
import com.inet.dashboard.api.model.DashboardWidgetDefinition;
import com.inet.lib.ui.UIBuilder;

/**
 * The key, settings and renderer of a widget, for the widgets with one value, several values and a heat map.
 */
public abstract class AbstractDashboardWidget implements DashboardWidget {

    private final String extensionName;
    private final String representation;

    /**
     * @param extensionName the key of the widget
     * @param msg the messages of the widget, may be null; not read here: the widget gives its name and description itself
     * @param keyPrefix the prefix of the message keys, may be null; not read here
     * @param representation the default way to show the value
     */
    AbstractDashboardWidget( String extensionName, I18nMessages msg, String keyPrefix, String representation ) {
        this.extensionName = extensionName;
        this.representation = representation;
    }

    @Override
    public String getExtensionName() {
        return extensionName;
    }

    /**
     * @return the settings of the widget for the user
     */
    @Override
    public UIBuilder getSettingsUI() {
        UIBuilder ui = getUIBuilder();
        appendBaseSettings( ui );
        appendSetting( ui );
        return ui;
    }

    /**
     * @return the builder of the settings
     */
    public UIBuilder getUIBuilder() {
        return new UIBuilder();
    }

    /**
     * Adds the settings of the widget.
     * @param ui the builder
     */
    protected abstract void appendSetting( UIBuilder ui );

    /**
     * @return the ways in which the value can be shown
     */
    protected List<String> getRepresentations() {
        return new ArrayList<>( List.of( representation ) );
    }

    /**
     * @param settings the settings of the widget
     * @return the renderer of the client
     */
    public String getRenderer( Map<String, Object> settings ) {
        Object chosen = settings.get( "representation" );
        return chosen != null ? chosen.toString() : getRepresentations().get( 0 );
    }

    /**
     * @param settings the settings of the widget
     * @return the options of the renderer
     */
    public Map<String, Object> getRendererOptions( Map<String, Object> settings ) {
        return new HashMap<>();
    }

    @Override
    public void unregister( String clientID, DashboardWidgetDefinition definition ) {
        DashboardManager.getInstance().removeData( new ClientWidgetKey( clientID, definition.getID() ) );
    }
}
