// Stand-in for the platform's dashboard widget with one value, written from the program's calls; not the maker's code.
package com.inet.dashboard.api;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import com.inet.classloader.I18nMessages;
import com.inet.dashboard.api.manager.DashboardManager;

/**
 * A widget that shows one value with a label.
 */
public abstract class AbstractSingleValueDashboardWidget extends AbstractDashboardWidget {

    /** The default colors of charts. */
    protected static final String DEFAULT_COLORS = "#148A7A,#F39C12,#2980B9,#C0392B,#8E44AD,#27AE60,#7F8C8D";

    /**
     * @param extensionName the key of the widget
     * @param msg the messages of the widget, may be null
     * @param keyPrefix the prefix of the message keys, may be null
     */
    protected AbstractSingleValueDashboardWidget( String extensionName, I18nMessages msg, String keyPrefix ) {
        super( extensionName, msg, keyPrefix, "value" );
    }

    /**
     * @param settings the settings of the widget
     * @return the label when the user gave none
     */
    public abstract String getDefaultLabel( Map<String, Object> settings );

    /**
     * Sends a value.
     * @param key the client and widget
     * @param value the value, may be null
     * @param settings the settings of the widget
     */
    public void sendValue( ClientWidgetKey key, Object value, Map<String, Object> settings ) {
        sendValue( key, value, (String)null, settings );
    }

    /**
     * Sends a value with a format.
     * @param key the client and widget
     * @param value the value, may be null
     * @param format the format of the value, may be null
     * @param settings the settings of the widget
     */
    public void sendValue( ClientWidgetKey key, Object value, String format, Map<String, Object> settings ) {
        Map<String, Object> data = new HashMap<>();
        data.put( "value", value );
        data.put( "format", format );
        Object label = settings.get( "title" );
        data.put( "label", label != null && !label.toString().isEmpty() ? label : getDefaultLabel( settings ) );
        sendData( key, () -> data );
    }

    /**
     * Sends a value with a long and a short format.
     * @param key the client and widget
     * @param value the value, may be null
     * @param longFormat gives the long format
     * @param shortFormat gives the short format
     * @param settings the settings of the widget
     */
    public void sendValue( ClientWidgetKey key, Object value, Supplier<String> longFormat, Supplier<String> shortFormat, Map<String, Object> settings ) {
        sendValue( key, value, longFormat.get(), settings );
        Object data = DashboardManager.getInstance().getData( key );
        if( data instanceof Map ) {
            @SuppressWarnings( "unchecked" )
            Map<String, Object> map = (Map<String, Object>)data;
            map.put( "shortFormat", shortFormat.get() );
        }
    }

    /**
     * Sends several values, for a table representation.
     * @param key the client and widget
     * @param values gives the values
     * @param settings the settings of the widget
     */
    public void sendValues( ClientWidgetKey key, Supplier<MultiValue> values, Map<String, Object> settings ) {
        sendData( key, values::get );
    }
}
