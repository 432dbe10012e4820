// Stand-in for the platform's dashboard widget helpers, written from the program's calls; not the maker's code.
package com.inet.dashboard.api;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiFunction;

import com.inet.classloader.I18nMessages;
import com.inet.lib.ui.UIBuilder;
import com.inet.lib.ui.UIGroup;

/**
 * Helpers of the widgets.
 */
public class WidgetsUtils {

    /** The messages of the dashboard. */
    public static final I18nMessages MSG = new I18nMessages( "com.inet.dashboard.api.i18n.LanguageResources", WidgetsUtils.class );

    /** Runs the updates of widgets. */
    public static final ExecutorService DASHBOARD_UPDATE_THREAD_EXECUTOR = Executors.newFixedThreadPool( 2, r -> {
        Thread thread = new Thread( r, "Dashboard-Update" );
        thread.setDaemon( true );
        return thread;
    } );

    private WidgetsUtils() {
    }

    /**
     * Adds the options "limit1" (keep the largest columns) and "limit1_addother" (sum up the others).
     * @param ui the builder
     * @param group the group
     */
    public static void appendLimitNOptions( UIBuilder ui, UIGroup group ) {
        group.input().fixedNumber( "limit1", MSG.getMsg( "option.limit" ), null, MSG.getMsg( "option.limit.placeholder" ) );
        WidgetValidators.addValidatorIntegerMustBePositive( ui, "limit1", MSG.getMsg( "option.limit" ), false );
        group.checkbox().create( "limit1_addother", MSG.getMsg( "option.limit.addother" ) );
    }

    /**
     * Keeps the columns with the largest sums, as the settings "limit1" and "limit1_addother" say; the cut
     * columns are summed up in a column "Other" if asked.
     * @param settings the settings of the widget
     * @param values the data
     */
    public static void reduceDataSetsToTop( Map<String, Object> settings, MultiValue values ) {
        Object limit = settings.get( "limit1" );
        if( !(limit instanceof Number) ) {
            return;
        }
        BiFunction<List<Number>, Integer, Number> sum = null;
        if( Boolean.TRUE.equals( settings.get( "limit1_addother" ) ) ) {
            sum = ( data, index ) -> data.stream().mapToDouble( Number::doubleValue ).sum();
        }
        reduceDataSetsToTop( ((Number)limit).intValue(), values, sum );
    }

    /**
     * Keeps the columns with the largest sums over the rows.
     * @param limit how many columns to keep
     * @param values the data
     * @param other if not null, computes for each row the value of a column "Other" from the cut values
     */
    public static void reduceDataSetsToTop( int limit, MultiValue values, BiFunction<List<Number>, Integer, Number> other ) {
        List<Object> names = values.getNames();
        if( limit <= 0 || names.size() <= limit ) {
            return;
        }
        List<Integer> order = new ArrayList<>();
        for( int i = 0; i < names.size(); i++ ) {
            order.add( i );
        }
        order.sort( Comparator.comparingDouble( ( Integer i ) -> columnSum( values, i ) ).reversed() );
        List<Integer> keep = new ArrayList<>( order.subList( 0, limit ) );
        keep.sort( null );
        List<Object> newNames = new ArrayList<>();
        keep.forEach( i -> newNames.add( names.get( i ) ) );
        int rowIndex = 0;
        for( MultiValue.Row row : values.getRows() ) {
            List<Object> old = new ArrayList<>( row.getValues() );
            List<Number> cut = new ArrayList<>();
            for( int i = 0; i < old.size(); i++ ) {
                if( !keep.contains( i ) && old.get( i ) instanceof Number ) {
                    cut.add( (Number)old.get( i ) );
                }
            }
            row.getValues().clear();
            keep.forEach( i -> row.getValues().add( i < old.size() ? old.get( i ) : null ) );
            if( other != null ) {
                row.getValues().add( cut.isEmpty() ? 0 : other.apply( cut, rowIndex ) );
            }
            rowIndex++;
        }
        if( other != null ) {
            newNames.add( MSG.getMsg( "other" ) );
        }
        names.clear();
        names.addAll( newNames );
    }

    private static double columnSum( MultiValue values, int column ) {
        double sum = 0;
        for( MultiValue.Row row : values.getRows() ) {
            if( column < row.getValues().size() && row.getValues().get( column ) instanceof Number ) {
                sum += ((Number)row.getValues().get( column )).doubleValue();
            }
        }
        return sum;
    }
}
