/*
 * Builds an ad hoc reporting data view over the building table tblGebaeude, joined to
 * tblPrioritaeten through its SLA priority. createDataView registers the datasource, tables,
 * columns and two formula fields on the engine, then wraps them in a SimpleDataView whose columns
 * come from getAvailableColumns. The column keys there must match what createDataView creates. get
 * supplies the renderer's default table layout.
 */
package com.inet.helpdesk.plugins.reporting.server.adhoc;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.error.ErrorCode;
import com.inet.helpdesk.core.reporting.server.dataview.TemplateDataViewDefaultsHD;
import com.inet.helpdesk.plugin.HelpdeskServerPlugin;
import com.inet.report.DatabaseTables;
import com.inet.report.Datasource;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.TableSource;
import com.inet.helpdesk.core.reporting.HDReporting;
import com.inet.report.adhoc.server.api.dataview.DataFilter;
import com.inet.report.adhoc.server.api.dataview.DataView;
import com.inet.report.adhoc.server.api.dataview.SimpleDataView;
import com.inet.report.adhoc.server.api.dataview.TemplateDataViewDefaults;
import com.inet.report.adhoc.server.api.renderer.RendererPropertyKey;
import com.inet.report.adhoc.server.api.renderer.table.TableColumnData;
import com.inet.report.config.datasource.DataSourceConfigurationManager;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * DataView für die Gebäude des Helpdesks
 */
public class DataView_Locations extends TemplateDataViewDefaultsHD {

  /**
   * Der Name für die Ansicht
   */
  @Override
  public @Nonnull String getExtensionName() {
    return "helpdesk_locations";
  }

  /**
   * Die Standard-Spalten, die dem Benutzer in einem neuen Bericht angeboten werden
   */
  public @Nonnull List<TemplateDataViewDefaults.@Nonnull Column> getAvailableColumns() {
    List<Column> columns = new ArrayList<>();
    // Keys of the form "tblGebaeude.X" name table columns added in createDataView, while
    // "@PrioName" and "@Deleted" name the formula fields registered there, so renaming either side
    // breaks the match.
    columns.add(new Column("tblGebaeude.GebBezeichnung", HelpdeskServerPlugin.MSG_CONFIG.getMsg("GebBezeichnung"), 11));
    columns.add(new Column("tblGebaeude.Kommentar", HelpdeskServerPlugin.MSG_CONFIG.getMsg("Kommentar"), 11));
    columns.add(new Column("tblGebaeude.Adresse", HelpdeskServerPlugin.MSG_CONFIG.getMsg("Adresse"), 11));
    columns.add(new Column("tblGebaeude.Werte", HelpdeskServerPlugin.MSG_CONFIG.getMsg("Werte"), 11));
    columns.add(new Column("@PrioName", HelpdeskServerPlugin.MSG_CONFIG.getMsg("SLA_PriID"), 11));
    // This label is a fixed German string rather than a message lookup.
    columns.add(new Column("@Deleted", "Gel\u00f6scht", 8));
    return columns;
  }

  /**
   * Liefert die Standard-Tabellenspalten, sonst null
   */
  @Override
  @Nullable
  public <T> T get(@Nonnull final RendererPropertyKey<T> key) {
    // Only the TABLE_COLUMNS key yields a value: building name and address, a subset of the
    // available columns; every other key returns null.
    if (key == TABLE_COLUMNS) {
      List<TableColumnData> tableColumns = new ArrayList<>();
      tableColumns.add(new TableColumnData("tblGebaeude.GebBezeichnung"));
      tableColumns.add(new TableColumnData("tblGebaeude.Adresse"));
      return (T) tableColumns.toArray(new TableColumnData[0]);
    }
    return null;
  }

  /**
   * Erzeugt die Datenbank-Tabellenstruktur und die DataView
   */
  @Override
  @Nonnull
  public DataView createDataView( @Nonnull Engine engine, @Nullable DataFilter filter ) {
    try {
      DatabaseTables dbTables = engine.getDatabaseTables();

      // Datenquelle erzeugen
      Datasource inetDatasource = dbTables.createDatasource("HelpDesk");
      // The configuration is looked up under the same name as the datasource.
      inetDatasource.setDataSourceConfiguration(DataSourceConfigurationManager.getDataSource("HelpDesk"));

      // Tabellen anlegen
      TableSource mainTable = inetDatasource.createTableSource("tblGebaeude");
      TableSource foreignTable = inetDatasource.createTableSource("tblPrioritaeten");

      // Spalten hinzufügen
      mainTable.addColumn("GebBezeichnung", 11);
      mainTable.addColumn("Kommentar", 11);
      mainTable.addColumn("Adresse", 11);
      mainTable.addColumn("Werte", 11);

      foreignTable.addColumn("PriBezeichnung", 11);

      // geloescht is added to both tables because the two formula fields below read it from each.
      foreignTable.addColumn("geloescht", 6);
      mainTable.addColumn("geloescht", 6);

      // Deleted turns the building's geloescht value into a boolean.
      engine.getFields().addFormulaField("Deleted", "CBool({tblGebaeude.geloescht})", 0);
      // PrioName yields an empty string when the linked priority is marked deleted, otherwise its
      // name.
      engine.getFields().addFormulaField("PrioName", "if (CBool({tblPrioritaeten.geloescht})) then \"\"; else {tblPrioritaeten.PriBezeichnung}; ", 0);

      // Prio des Gebaeudes
      HDReporting.join(dbTables, mainTable, "SLA_PriID", foreignTable, "PriID", 6, 23);

      // The filter is applied only after the tables, formulas and join exist on the engine.
      setSelectionFormula(engine, filter);

      List<@Nonnull LocalizedKey> localizedColumns = new ArrayList<>();
      // Reusing getAvailableColumns keeps the view's columns identical to those offered to the
      // user.
      localizedColumns.addAll(getAvailableColumns());
      return new SimpleDataView(localizedColumns, engine);
    } catch( ReportException e ) {
      // The ReportException is rethrown unchecked, and the cast lets the method end without a
      // return.
      throw (RuntimeException)ErrorCode.throwAny(e);
    }
  }
}
