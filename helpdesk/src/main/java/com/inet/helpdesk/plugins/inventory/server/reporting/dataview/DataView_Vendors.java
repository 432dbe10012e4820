/*
 * Builds the ad hoc reporting data view for vendor records in tblVerkaeufer, read through the
 * HelpDesk data source. The column list, the renderer defaults and the engine setup share one set
 * of IDs, and each table column offered for selection is also registered on the engine. A Deleted
 * formula derived from geloescht lets the default filter hide removed vendors. createDataView
 * applies the caller's filter last, once every field it may reference is defined.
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

public class DataView_Vendors extends TemplateDataViewDefaultsHD
{

  @Override
  public @Nonnull String getExtensionName() {
    return "assets_vendors";
  }

  @Override
  public @Nonnull String getDisplayName() {
    // The name and description keys are read from the AssetManager message bundle.
    return AssetManager.MSG.getMsg("dataview.vendors");
  }

  @Override
  public @Nullable String getDescription() {
    return AssetManager.MSG.getMsg("dataview.vendors.description");
  }

  @Override
  public @Nonnull List<@Nonnull Column> getAvailableColumns() {
    // Each call returns a new list in a fixed order. The @Deleted entry refers to the formula
    // field, not to a table column, and its label is not localized.
    List<Column> columns = new ArrayList<>();
    columns.add(new TemplateDataViewDefaults.Column("tblVerkaeufer.Name",
                                                    InventoryServerPlugin.CONFIG_MSG.getMsg("field.vendor.row.name"), 11));
    columns.add(new TemplateDataViewDefaults.Column("tblVerkaeufer.Telefon",
                                                    InventoryServerPlugin.CONFIG_MSG.getMsg("field.vendor.row.phone"), 11));
    columns.add(new TemplateDataViewDefaults.Column("tblVerkaeufer.EMail",
                                                    InventoryServerPlugin.CONFIG_MSG.getMsg("field.vendor.row.email"), 11));
    columns.add(new TemplateDataViewDefaults.Column("tblVerkaeufer.Fax",
                                                    InventoryServerPlugin.CONFIG_MSG.getMsg("field.vendor.row.fax"), 11));
    columns.add(new TemplateDataViewDefaults.Column("tblVerkaeufer.Adresse",
                                                    InventoryServerPlugin.CONFIG_MSG.getMsg("field.vendor.row.address"), 11));
    columns.add(new TemplateDataViewDefaults.Column("tblVerkaeufer.RMA",
                                                    InventoryServerPlugin.CONFIG_MSG.getMsg("field.vendor.row.rma"), 11));
    columns.add(new TemplateDataViewDefaults.Column("@Deleted", "Gelöscht", 8));
    return columns;
  }

  @Override
  public <T> @Nullable T get(@Nonnull RendererPropertyKey<T> key
                                    ) {
    // The table opens with four of the seven available columns. Fax, RMA and the deleted flag can
    // still be added by the user.
    if (key == TABLE_COLUMNS) {
      List<TableColumnData> columns = new ArrayList<>();
      columns.add(new TableColumnData("tblVerkaeufer.Name"));
      columns.add(new TableColumnData("tblVerkaeufer.Telefon"));
      columns.add(new TableColumnData("tblVerkaeufer.EMail"));
      columns.add(new TableColumnData("tblVerkaeufer.Adresse"));
      return (T)columns.toArray(new TableColumnData[0]);
    }
    if (key == FILTER_DEFINITION) {
      // With no user changes, the view shows only vendors whose @Deleted value is false. The
      // filter is one group with one entry.
      return (T)new DataFilter(List.of(List.of(new DataFilter.DataFilterEntry("@Deleted", DataFilter.Operation.equals,
                                                                              "false", null))));
    }
    // Keys other than the two handled above give null.
    return null;
  }


  @Override
  public @Nonnull DataView createDataView(@Nonnull Engine engine, @Nullable DataFilter dataFilter)
  {
    try
    {
      DatabaseTables dbTables = engine.getDatabaseTables();
      Datasource hd = dbTables.createDatasource("HelpDesk");
      // The data source is named HelpDesk and takes its connection settings from the configuration
      // stored under the same name.
      hd.setDataSourceConfiguration( DataSourceConfigurationManager.getDataSource( "HelpDesk" ) );
      TableSource aktionen = hd.createTableSource("tblVerkaeufer");
      aktionen.addColumn("Name", 11);
      aktionen.addColumn("Telefon", 11);
      aktionen.addColumn("EMail", 11);
      aktionen.addColumn("Fax", 11);
      aktionen.addColumn("Adresse", 11);
      aktionen.addColumn("RMA", 11);
      // geloescht is not offered for selection itself. It exists only as input to the Deleted
      // formula below.
      aktionen.addColumn("geloescht", 6);
      // The formula maps the stored flag to a boolean. For example, geloescht 0 gives false, which
      // the default filter keeps, and 1 gives true, which it drops.
      engine.getFields().addFormulaField("Deleted", "CBool({tblVerkaeufer.geloescht})", 0);

      // The filter is applied after all columns and the formula are registered, so every field
      // named in it is already known to the engine.
      setSelectionFormula(engine, dataFilter);
      final List<@Nonnull LocalizedKey> fields = new ArrayList<>();
      // Reusing getAvailableColumns keeps the view's fields aligned with the column IDs registered
      // above.
      fields.addAll(getAvailableColumns());
      return new SimpleDataView(fields, engine);
    }
    catch (ReportException e)
    {
      // ReportException is rethrown through ErrorCode.throwAny instead of being declared.
      throw ErrorCode.throwAny(e);
    }
  }
}
