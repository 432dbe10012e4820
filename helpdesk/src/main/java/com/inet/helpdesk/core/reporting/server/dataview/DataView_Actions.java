/*
 * Builds the "helpdesk_actions" ad hoc data view over the HelpDesk data source.
 * getAvailableColumns lists the selectable fields, get supplies a default table layout, and
 * createDataView registers tables, formula fields and a link on the given Engine before wrapping
 * it in a SimpleDataView. Column ids starting with "@" name formula fields created in
 * createDataView, so renaming a formula means renaming its column id too.
 */
package com.inet.helpdesk.core.reporting.server.dataview;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.error.ErrorCode;
import com.inet.report.DatabaseTables;
import com.inet.report.Datasource;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.TableSource;
import com.inet.helpdesk.core.reporting.HDReporting;
import com.inet.report.adhoc.server.api.dataview.DataFilter;
import com.inet.report.adhoc.server.api.dataview.DataView;
import com.inet.report.adhoc.server.api.dataview.SimpleDataView;
import com.inet.report.adhoc.server.api.renderer.RendererPropertyKey;
import com.inet.report.adhoc.server.api.renderer.table.TableColumnData;
import com.inet.report.config.datasource.DataSourceConfigurationManager;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class DataView_Actions extends TemplateDataViewDefaultsHD {

    @Nonnull
    @Override
    public String getExtensionName() {
        return "helpdesk_actions";
    }

    @Nonnull
    @Override
    public List<Column> getAvailableColumns() {
        // Each entry pairs a field id with a German label and a type number; for table columns the
        // number repeats the one passed to addColumn in createDataView.
        ArrayList<Column> columns = new ArrayList<>();
        columns.add( new Column( "tblAktionen.AktBezeichnung", "Bezeichnung", 11 ) );
        columns.add( new Column( "tblAktionen.AktPauschale", "Kostenpauschale", 6 ) );
        columns.add( new Column( "tblStatus.StatusBezeichnung", "Folgestatus", 11 ) );
        columns.add( new Column( "@EnduserInvisible", "Unsichtbar", 8 ) );
        columns.add( new Column( "@Deleted", "Gelöscht", 8 ) );
        columns.add( new Column( "@Intern", "Intern", 8 ) );
        return columns;
    }

    @Override
    public <T> @Nullable T get( @Nonnull RendererPropertyKey<T> key ) {
        // Only TABLE_COLUMNS gets a default, the action name and its follow-up status; every other
        // key yields null. The cast assumes this key's value type is TableColumnData[].
        if( key == TABLE_COLUMNS ) {
            List<TableColumnData> cols = new ArrayList<>();
            cols.add( new TableColumnData( "tblAktionen.AktBezeichnung" ) );
            cols.add( new TableColumnData( "tblStatus.StatusBezeichnung" ) );
            return (T)cols.toArray( new TableColumnData[0] );
        }
        return null;
    }

    @Override
    public @Nonnull DataView createDataView( @Nonnull Engine engine, @Nullable DataFilter filter ) {
        try {
            DatabaseTables dbTables = engine.getDatabaseTables();

            Datasource datasource = dbTables.createDatasource( "HelpDesk" );
            datasource.setDataSourceConfiguration( DataSourceConfigurationManager.getDataSource( "HelpDesk" ) );

            TableSource aktionen = datasource.createTableSource( "tblAktionen" );
            TableSource status = datasource.createTableSource( "tblStatus" );

            aktionen.addColumn( "AktBezeichnung", 11 );
            aktionen.addColumn( "AktPauschale", 6 );
            // UserInVis, geloescht and intern are loaded only as input for the formulas below; the
            // view exposes them as the "@" columns instead.
            aktionen.addColumn( "UserInVis", 6 );
            aktionen.addColumn( "geloescht", 6 );
            aktionen.addColumn( "intern", 6 );
            status.addColumn( "StatusBezeichnung", 11 );

            // Each formula wraps a raw flag in CBool, producing the @Deleted, @Intern and
            // @EnduserInvisible columns.
            engine.getFields().addFormulaField( "Deleted", "CBool({tblAktionen.geloescht})", 0 );
            engine.getFields().addFormulaField( "Intern", "CBool({tblAktionen.intern})", 0 );
            engine.getFields().addFormulaField( "EnduserInvisible", "CBool({tblAktionen.UserInVis})", 0 );

            // Links tblAktionen.Status with tblStatus.Status, which makes
            // tblStatus.StatusBezeichnung available as the Folgestatus of each action row.
            HDReporting.join( dbTables, aktionen, "Status", status, "Status", 6 );

            setSelectionFormula( engine, filter );
            // A List<Column> cannot be passed where a List<LocalizedKey> is expected, so the
            // columns are copied into a list of the wider type.
            List<@Nonnull LocalizedKey> availableColumns = new ArrayList<>();
            availableColumns.addAll( getAvailableColumns() );
            return new SimpleDataView( availableColumns, engine );
        } catch( ReportException e ) {
            throw ErrorCode.throwAny( e );
        }
    }

}
