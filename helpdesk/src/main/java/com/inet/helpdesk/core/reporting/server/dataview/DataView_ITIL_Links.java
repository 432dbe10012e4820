/*
 * Builds the "ItilLinks" ad hoc data view, where each row pairs a primary ticket
 * (tblItilLinks.MasterAufID) with a secondary ticket (SlaveAufID). createDataView opens
 * tblAuftraege and tblItil twice, the second time under an alias, so each side gets its own
 * subject and ITIL name. Billing times, costs, user and location are attached through the
 * secondary ticket. get supplies a default table grouped by primary ID.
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
import com.inet.report.adhoc.server.api.renderer.AbstractFormatableColumn;
import com.inet.report.adhoc.server.api.renderer.GroupData;
import com.inet.report.adhoc.server.api.renderer.RendererPropertyKey;
import com.inet.report.adhoc.server.api.renderer.SortOrder;
import com.inet.report.adhoc.server.api.renderer.table.TableColumnData;
import com.inet.report.config.datasource.DataSourceConfigurationManager;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class DataView_ITIL_Links extends TemplateDataViewDefaultsHD {

    @Nonnull
    @Override
    public String getExtensionName() {
        return "ItilLinks";
    }

    @Nonnull
    @Override
    public List<Column> getAvailableColumns() {
        // Ids ending in 2 refer to the aliased second copies of tblAuftraege and tblItil, so
        // "Primär" fields come from the master side and "Sekundär" fields from the slave side;
        // @Benutzername is the formula registered in createDataView.
        ArrayList<Column> columns = new ArrayList<>();
        columns.add( new Column( "tblItilLinks.MasterAufID", "Primär ID", 6 ) );
        columns.add( new Column( "tblItil.ItilBezeichnung", "ITIL-Bezeichnung Primär", 11 ) );
        columns.add( new Column( "tblAuftraege.DerBetreff", "Betreff Primär", 11 ) );
        columns.add( new Column( "tblItilLinks.SlaveAufID", "Sekundär ID", 6 ) );
        columns.add( new Column( "tblItil2.ItilBezeichnung", "ITIL-Bezeichnung Sekundär", 11 ) );
        columns.add( new Column( "tblAuftraege2.DerBetreff", "Betreff Sekundär", 11 ) );
        columns.add( new Column( "qryAbrechnungProAuftrag.Startzeit", "Startzeit", 15 ) );
        columns.add( new Column( "qryAbrechnungProAuftrag.Endzeit", "Endzeit", 15 ) );
        columns.add( new Column( "@Benutzername", "Benutzer", 11 ) );
        columns.add( new Column( "tblGebaeude.GebBezeichnung", "Ort/Kunde", 11 ) );
        columns.add( new Column( "qryAbrechnungProAuftrag.Bearbeitungszeit", "Bearbeitungszeit in Min", 6 ) );
        columns.add( new Column( "qryAbrechnungProAuftrag.Kosten", "Kosten", 6 ) );
        return columns;
    }

    @Override
    public <T> @Nullable T get( @Nonnull RendererPropertyKey<T> key ) {
        if( key == TABLE_COLUMNS ) {
            List<TableColumnData> cols = new ArrayList<>();
            cols.add( new TableColumnData( "tblAuftraege.DerBetreff" ) );
            // The secondary ID gets the integer number format; the other default columns use the
            // one-argument constructor.
            cols.add( new TableColumnData( "tblItilLinks.SlaveAufID", AbstractFormatableColumn.ValueFormat.NUMBER_FORMAT_INTEGER, List.of() ) );
            cols.add( new TableColumnData( "qryAbrechnungProAuftrag.Startzeit" ) );
            cols.add( new TableColumnData( "qryAbrechnungProAuftrag.Endzeit" ) );
            cols.add( new TableColumnData( "@Benutzername" ) );
            return (T)cols.toArray( new TableColumnData[0] );
        } else if( key == TABLE_GROUPS ) {
            // Grouping ascending by MasterAufID with integer formatting collects all links of one
            // primary ticket into one group. Keys other than TABLE_COLUMNS and TABLE_GROUPS return
            // null.
            return (T)new GroupData[] { new GroupData( "tblItilLinks.MasterAufID", SortOrder.ASCENDING, AbstractFormatableColumn.ValueFormat.NUMBER_FORMAT_INTEGER ) };

        }
        return null;
    }

    @Override
    public @Nonnull DataView createDataView( @Nonnull Engine engine, @Nullable DataFilter filter ) {
        try {
            DatabaseTables dbTables = engine.getDatabaseTables();

            Datasource datasource = dbTables.createDatasource( "HelpDesk" );
            datasource.setDataSourceConfiguration( DataSourceConfigurationManager.getDataSource( "HelpDesk" ) );

            TableSource auftraege = datasource.createTableSource( "tblAuftraege" );
            // The second argument is the alias used by the tblAuftraege2 column ids, giving the
            // secondary ticket a table instance separate from the primary one; tblItil2 below
            // works the same way.
            TableSource auftraege2 = datasource.createTableSource( "tblAuftraege", "tblAuftraege2" );
            TableSource itilLinks = datasource.createTableSource( "tblItilLinks" );
            TableSource buendel = datasource.createTableSource( "tblBuendel" );
            TableSource user = datasource.createTableSource( "tblUser" );
            TableSource itil1 = datasource.createTableSource( "tblItil" );
            TableSource itil2 = datasource.createTableSource( "tblItil", "tblItil2" );
            TableSource gebaeude = datasource.createTableSource( "tblGebaeude" );
            TableSource abrechnung = datasource.createTableSource( "qryAbrechnungProAuftrag" );

            itilLinks.addColumn( "MasterAufID", 6 );
            itil1.addColumn( "ItilBezeichnung", 11 );
            auftraege.addColumn( "DerBetreff", 11 );

            itilLinks.addColumn( "SlaveAufID", 6 );
            itil2.addColumn( "ItilBezeichnung", 11 );
            auftraege2.addColumn( "DerBetreff", 11 );
            abrechnung.addColumn( "Startzeit", 15 );
            abrechnung.addColumn( "Endzeit", 15 );
            // UsrID is added only as input for the Benutzername formula, which turns the id into a
            // display name through getUserDisplayName; the view lists the formula, not the raw id.
            user.addColumn( "UsrID", 6 );
            engine.getFields().addFormulaField( "Benutzername", " getUserDisplayName( {tblUser.UsrID} )", 0 );
            gebaeude.addColumn( "GebBezeichnung", 11 );
            abrechnung.addColumn( "Bearbeitungszeit", 6 );
            abrechnung.addColumn( "Kosten", 6 );

            // The first two links attach the master ticket and its ITIL record; all later links
            // hang off auftraege2, so billing, user and location data describe the secondary
            // ticket.
            HDReporting.join( dbTables, auftraege, "AufID", itilLinks, "MasterAufID", 6 );
            HDReporting.join( dbTables, auftraege, "ItiID", itil1, "ItiID", 6 );
            HDReporting.join( dbTables, auftraege2, "AufID", itilLinks, "SlaveAufID", 6 );
            HDReporting.join( dbTables, auftraege2, "BunID", buendel, "BunID", 6 );
            HDReporting.join( dbTables, auftraege2, "BunID", abrechnung, "BunID", 6 );
            HDReporting.join( dbTables, auftraege2, "ItiID", itil2, "ItiID", 6 );
            // Only the user and location links use the join overload with the extra argument 23;
            // keep it when changing these two calls.
            HDReporting.join( dbTables, auftraege2, "UsrID", user, "UsrID", 6, 23 );
            // Location is reached through the user, not the ticket, so Ort/Kunde is the location
            // of the user on the secondary ticket.
            HDReporting.join( dbTables, user, "GebID", gebaeude, "GebID", 6, 23 );

            // The filter may be null; it goes to the inherited setSelectionFormula once every
            // table, field and link is in place.
            setSelectionFormula( engine, filter );
            List<@Nonnull LocalizedKey> availableColumns = new ArrayList<>();
            availableColumns.addAll( getAvailableColumns() );
            return new SimpleDataView( availableColumns, engine );
        } catch( ReportException e ) {
            throw ErrorCode.throwAny( e );
        }
    }

}
