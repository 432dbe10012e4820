// Stand-in for the platform's dashboard heat map widget, written from the program's calls; not the maker's code.
package com.inet.dashboard.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.inet.classloader.I18nMessages;

/**
 * A widget that shows counts over two keys as a heat map.
 */
public abstract class AbstractHeatMapWidget extends AbstractDashboardWidget {

    /** The colors of a heat map from low to high, where the settings name none. */
    public static final List<String> HEATMAP_DEFAULT_COLORS = List.of( "#f1f1f1", "#5588ff" );

    /**
     * @param extensionName the key of the widget
     * @param msg the messages of the widget, may be null
     * @param keyPrefix the prefix of the message keys, may be null
     */
    protected AbstractHeatMapWidget( String extensionName, I18nMessages msg, String keyPrefix ) {
        super( extensionName, msg, keyPrefix, "heatmap" );
    }

    /**
     * Builds the chart options of a heat map: the names of the values are the x axis, the labels of the rows the
     * y axis, and each number a cell. Values that are no numbers ("-") mark cells without data.
     * @param values the values
     * @param settings the settings of the widget ("chart_colors", "show.text")
     * @return the options: xAxis, yAxis, visualMap and series
     */
    protected Map<String, Object> buildHeatMapData( MultiValue values, Map<String, Object> settings ) {
        List<Object> yNames = new ArrayList<>();
        List<Object> cells = new ArrayList<>();
        double max = 0;
        List<MultiValue.Row> rows = values.getRows();
        for( int y = 0; y < rows.size(); y++ ) {
            MultiValue.Row row = rows.get( y );
            yNames.add( row.getLabel() );
            List<Object> rowValues = row.getValues();
            for( int x = 0; x < rowValues.size(); x++ ) {
                Object value = rowValues.get( x );
                if( value instanceof Number ) {
                    max = Math.max( max, ((Number)value).doubleValue() );
                }
                cells.add( List.of( x, y, value ) );
            }
        }
        Object colors = settings.get( "chart_colors" );
        Map<String, Object> options = new HashMap<>();
        options.put( "xAxis", Map.of( "type", "category", "data", new ArrayList<>( values.getNames() ) ) );
        options.put( "yAxis", Map.of( "type", "category", "data", yNames ) );
        options.put( "visualMap", Map.of( "min", 0, "max", max, "show", false, "inRange",
                                          Map.of( "color", colors != null ? colors : HEATMAP_DEFAULT_COLORS ) ) );
        Map<String, Object> series = new HashMap<>();
        series.put( "type", "heatmap" );
        series.put( "data", cells );
        series.put( "label", Map.of( "show", !Boolean.FALSE.equals( settings.get( "show.text" ) ) ) );
        options.put( "series", List.of( series ) );
        return options;
    }
}
