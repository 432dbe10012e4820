// Stand-in for the platform's dashboard widget with several values, written from the program's calls; not the maker's code.
package com.inet.dashboard.api;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import com.inet.classloader.I18nMessages;

/**
 * A widget that shows several values, as a chart or table.
 */
public abstract class AbstractMultiValueDashboardWidget extends AbstractDashboardWidget {

    /** The places of a chart's legend; the first is the default. */
    protected static final List<String> POSITIONS = List.of( "TOP", "BOTTOM", "LEFT", "RIGHT", "NONE" );

    /**
     * @param extensionName the key of the widget
     * @param msg the messages of the widget, may be null
     * @param keyPrefix the prefix of the message keys, may be null
     */
    protected AbstractMultiValueDashboardWidget( String extensionName, I18nMessages msg, String keyPrefix ) {
        super( extensionName, msg, keyPrefix, "bar" );
    }

    /**
     * Sends the values.
     * @param key the client and widget
     * @param values gives the values
     * @param settings the settings of the widget
     */
    public void sendValues( ClientWidgetKey key, Supplier<MultiValue> values, Map<String, Object> settings ) {
        sendData( key, values::get );
    }
}
