/*
 * Defines an ad hoc reporting data view over the tblLizenzen table of the HelpDesk data source.
 * getAvailableColumns offers the selectable fields with localized labels. get supplies the default
 * table columns and a default filter that hides deleted rows. createDataView registers the same
 * table columns and a Deleted formula on the engine, applies the filter and wraps everything in a
 * SimpleDataView. The IDs in the first two methods must match the names created in createDataView.
 */
package com.inet.helpdesk.plugins.inventory.server.reporting.dataview;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.error.ErrorCode;
import com.inet.helpdesk.core.reporting.server.dataview.TemplateDataViewDefaultsHD;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.plugin.InventoryServerPlugin;
import com.inet.report.DatabaseTables;
import com.inet.report.Datasource;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.TableSource;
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

public class DataView_Licenses extends TemplateDataViewDefaultsHD
{

  @Override
  public @Nonnull String getExtensionName() {
    return "assets_licensess";
  }

  @Override
  public String getDisplayName() {
    // Display name and description come from the AssetManager bundle, while the column labels
    // below come from the plugin's CONFIG_MSG bundle.
    return AssetManager.MSG.getMsg("dataview.licenses");
  }

  @Override
  public @Nullable String getDescription() {
    return AssetManager.MSG.getMsg("dataview.licenses.description");
  }

  @Override
  public @Nonnull List<@Nonnull Column> getAvailableColumns() {
    // A fresh list is built on each call. Every ID is table.column except @Deleted, which names
    // the formula field added in createDataView. For the table columns, the third argument repeats
    // the type code given to addColumn for the same column.
    List<Column> columns = new ArrayList<>();
    columns.add(new TemplateDataViewDefaults.Column("tblLizenzen.KurzBezeichnung",
                                                    InventoryServerPlugin.CONFIG_MSG.getMsg("field.license.row.name"), 11));
    columns.add(new TemplateDataViewDefaults.Column("tblLizenzen.Bezeichnung",
                                                    InventoryServerPlugin.CONFIG_MSG.getMsg("field.license.row.label"), 11));
    columns.add(new TemplateDataViewDefaults.Column("tblLizenzen.ErwerbsDatum",
                                                    InventoryServerPlugin.CONFIG_MSG.getMsg("field.license.row.purchasedate"), 15));
    columns.add(new TemplateDataViewDefaults.Column("tblLizenzen.Produkt",
                                                    InventoryServerPlugin.CONFIG_MSG.getMsg("field.license.row.product"), 11));
    columns.add(new TemplateDataViewDefaults.Column("tblLizenzen.ClientAnzahl",
                                                    InventoryServerPlugin.CONFIG_MSG.getMsg("field.license.row.clientamount"), 6));
    columns.add(new TemplateDataViewDefaults.Column("tblLizenzen.ServerAnzahl",
                                                    InventoryServerPlugin.CONFIG_MSG.getMsg("field.license.row.serveramount"), 6));
    columns.add(new TemplateDataViewDefaults.Column("tblLizenzen.Bemerkung",
                                                    InventoryServerPlugin.CONFIG_MSG.getMsg("field.license.row.note"), 11));
    // This label is a fixed literal rather than a bundle lookup, so unlike the other labels it
    // does not change with the locale.
    columns.add(new TemplateDataViewDefaults.Column("@Deleted", "Gelöscht", 8));
    return columns;
  }

  @Override
  public <T> @Nullable T get(@Nonnull RendererPropertyKey<T> key
                                    ) {
    // Default columns for the table renderer are three of the available ones, returned as an array
    // through an unchecked cast to T.
    if (key == TABLE_COLUMNS) {
      List<TableColumnData> columns = new ArrayList<>();
      columns.add(new TableColumnData("tblLizenzen.KurzBezeichnung"));
      columns.add(new TableColumnData("tblLizenzen.ErwerbsDatum"));
      columns.add(new TableColumnData("tblLizenzen.Bemerkung"));
      return (T)columns.toArray(new TableColumnData[0]);
    }
    // The default filter is a single list holding a single entry that keeps rows whose @Deleted
    // equals false, so deleted licenses stay hidden until the filter is changed.
    if (key == FILTER_DEFINITION) {
      return (T)new DataFilter(List.of(List.of(new DataFilter.DataFilterEntry("@Deleted", DataFilter.Operation.equals,
                                                                              "false", null))));
    }
    // Every other renderer property key yields null.
    return null;
  }


  @Override
  public @Nonnull DataView createDataView(@Nonnull Engine engine, @Nullable DataFilter dataFilter)
  {

    try
    {
      DatabaseTables dbTables = engine.getDatabaseTables();
      Datasource hd = dbTables.createDatasource("HelpDesk");
      hd.setDataSourceConfiguration(DataSourceConfigurationManager.getDataSource("HelpDesk"));
      // Only columns registered here can be queried, and each must match an entry in
      // getAvailableColumns. geloescht is added so the Deleted formula has a value to read.
      TableSource aktionen = hd.createTableSource("tblLizenzen");
      aktionen.addColumn("KurzBezeichnung", 11);
      aktionen.addColumn("Bezeichnung", 11);
      aktionen.addColumn("ErwerbsDatum", 15);
      aktionen.addColumn("Produkt", 11);
      aktionen.addColumn("ClientAnzahl", 6);
      aktionen.addColumn("ServerAnzahl", 6);
      aktionen.addColumn("Bemerkung", 11);
      aktionen.addColumn("geloescht", 6);
      // CBool turns the stored geloescht value into a boolean: a stored 1 becomes true and 0
      // becomes false, so the default filter on false keeps the rows holding 0.
      engine.getFields().addFormulaField("Deleted", "CBool({tblLizenzen.geloescht})", 0);

      // This runs after the formula field exists, so an @Deleted filter entry names a field the
      // engine already has.
      setSelectionFormula(engine, dataFilter);
      final List<@Nonnull LocalizedKey> fields = new ArrayList<>();
      // The available columns double as the view's fields, so the IDs and labels match those
      // offered for selection.
      fields.addAll(getAvailableColumns());
      return new SimpleDataView(fields, engine);
    }
    catch (ReportException e)
    {
      // A ReportException from building the tables or the formula leaves through
      // ErrorCode.throwAny, and no partly built view is returned.
      throw ErrorCode.throwAny(e);
    }
  }
}
