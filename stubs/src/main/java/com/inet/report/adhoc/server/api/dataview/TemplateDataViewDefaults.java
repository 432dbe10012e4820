// Stand-in for the platform's ad hoc reporting API, written from the program's calls; not the maker's code.
package com.inet.report.adhoc.server.api.dataview;

import java.util.ArrayList;
import java.util.List;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.plugin.NamedExtension;
import com.inet.report.DatabaseTables;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.TableSource;
import com.inet.report.adhoc.server.api.renderer.DataField;
import com.inet.report.adhoc.server.api.renderer.GroupData;
import com.inet.report.adhoc.server.api.renderer.RendererPropertyKey;
import com.inet.report.adhoc.server.api.renderer.table.TableColumnData;
import com.inet.report.adhoc.server.api.renderer.table.TableSortingData;

/**
 * A data view template of the ad hoc reporting, registered by the plugins: its name, its columns and the
 * defaults of the renderer.
 */
public abstract class TemplateDataViewDefaults implements NamedExtension {

    /** the columns of the table */
    public static final RendererPropertyKey<TableColumnData[]> TABLE_COLUMNS = new RendererPropertyKey<>( "table.columns" );

    /** the groups of the table */
    public static final RendererPropertyKey<GroupData[]> TABLE_GROUPS = new RendererPropertyKey<>( "table.groups" );

    /** the sorting of the table */
    public static final RendererPropertyKey<TableSortingData[]> TABLE_SORTING = new RendererPropertyKey<>( "table.sorting" );

    /** the filter */
    public static final RendererPropertyKey<DataFilter> FILTER_DEFINITION = new RendererPropertyKey<>( "filter" );

    /** the category of the chart */
    public static final RendererPropertyKey<GroupData> CHART_CATEGORY = new RendererPropertyKey<>( "chart.category" );

    /** the values of the chart */
    public static final RendererPropertyKey<DataField[]> CHART_DATA_FIELDS = new RendererPropertyKey<>( "chart.datafields" );

    /**
     * A column of a data view: its key ("table.column"), its label and its value type.
     */
    public static class Column extends LocalizedKey {

        private final int type;

        /**
         * @param key the key
         * @param label the label
         * @param type the value type of the reporting engine
         */
        public Column( String key, String label, int type ) {
            super( key, label );
            this.type = type;
        }

        /**
         * @return the value type of the reporting engine
         */
        public int getType() {
            return type;
        }
    }

    /**
     * @return the unique name of the template
     */
    @Override
    public abstract String getExtensionName();

    /**
     * @return the name to show
     */
    public String getDisplayName() {
        return getExtensionName();
    }

    /**
     * @return the description, or null
     */
    public String getDescription() {
        return null;
    }

    /**
     * @return who may use the template; everybody by default
     */
    public DataViewAccessList getAccessList() {
        return new DataViewAccessList( java.util.Set.of(), java.util.Set.of() );
    }

    /**
     * @return the columns the user can choose
     */
    public List<Column> getAvailableColumns() {
        return new ArrayList<>();
    }

    /**
     * @param engine the report to fill with the data sources of the view
     * @param filter the filter, or null
     * @return the data view
     */
    public DataView createDataView( Engine engine, DataFilter filter ) {
        List<LocalizedKey> columns = new ArrayList<>( getAvailableColumns() );
        return new SimpleDataView( columns, engine );
    }

    /**
     * @param key a property of the renderer
     * @param <T> its type
     * @return the default value, or null
     */
    public <T> T get( RendererPropertyKey<T> key ) {
        return null;
    }

    /**
     * @param engine the report
     * @param filterColumn the key of a column
     * @param filterText the text the user typed
     * @return values to suggest, or null
     */
    public List<LocalizedKey> getFilterSuggestions( Engine engine, String filterColumn, String filterText ) {
        return null;
    }

    /**
     * @param name the key of a column
     * @return the key of the column to sort by instead, or null to sort by the column itself
     */
    public String getSortField( String name ) {
        return null;
    }

    /**
     * @return the filter that is set when the template is chosen, or null
     */
    public DataFilter getPreselectedFilter() {
        return null;
    }

    /**
     * Joins two table sources of a report on a column of each, compared with "=".
     * @param dbTables the tables of the report
     * @param from the left table
     * @param fromColumn its column
     * @param to the right table
     * @param toColumn its column
     * @param joinType the kind of join
     * @throws ReportException if the columns can't be joined
     */
    protected static void join( DatabaseTables dbTables, TableSource from, String fromColumn, TableSource to, String toColumn, int joinType )
                    throws ReportException {
        join( dbTables, from, fromColumn, to, toColumn, joinType, 0 );
    }

    /**
     * Joins two table sources of a report on a column of each.
     * @param dbTables the tables of the report
     * @param from the left table
     * @param fromColumn its column
     * @param to the right table
     * @param toColumn its column
     * @param joinType the kind of join
     * @param linkType the comparison
     * @throws ReportException if the columns can't be joined
     */
    protected static void join( DatabaseTables dbTables, TableSource from, String fromColumn, TableSource to, String toColumn, int joinType,
                                int linkType ) throws ReportException {
        dbTables.addJoin( from, from.getDatabaseField( fromColumn ), to, to.getDatabaseField( toColumn ), joinType, linkType );
    }

    /**
     * Sets the record selection formula of the report from a filter.
     * @param engine the report
     * @param filter the filter, or null
     */
    protected void setSelectionFormula( Engine engine, DataFilter filter ) {
        engine.setSF( filter == null ? "" : FilterFormula.of( filter ) );
    }
}
