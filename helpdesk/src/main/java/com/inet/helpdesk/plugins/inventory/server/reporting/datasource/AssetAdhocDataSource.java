/*
 * Serves two ad hoc reporting tables: one row per asset found by a prompt-driven search, and one
 * row per ticket and linked asset pair that carries both asset and ticket columns.
 * getTableSourceInfos names the tables, and getColumns builds their column lists from
 * getColumnPairs, which is also used when rows are produced, so column positions match.
 * getTableSourceData dispatches on the table identifier to result sets that load each row lazily
 * inside next(). Both tables narrow assets through searchAssets, which reads the search prompt as
 * JSON and, without the INVENTORY_ALL permission, adds a condition on the current user as owner.
 */
package com.inet.helpdesk.plugins.inventory.server.reporting.datasource;

import com.inet.annotations.InternalApi;
import com.inet.field.Field;
import com.inet.helpdesk.core.reporting.HDReporting;
import com.inet.helpdesk.core.reporting.server.datasource.ITicketDataSourceConfiguration;
import com.inet.helpdesk.core.reporting.server.datasource.TicketDataResultSet;
import com.inet.helpdesk.core.reporting.server.datasource.TicketDataSourceConfiguration;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetView;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetField;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldDefinition;
import com.inet.helpdesk.plugins.inventory.server.plugin.InventoryServerPlugin;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.report.Datasource;
import com.inet.report.PromptField;
import com.inet.report.ReportException;
import com.inet.report.TableSource;
import com.inet.helpdesk.core.reporting.server.dataview.DataViewConditions;
import com.inet.report.database.BaseDataFactory;
import com.inet.report.database.ColumnInfo;
import com.inet.report.database.SimpleResultSet;
import com.inet.report.database.TableData;
import com.inet.report.database.TableSourceInfo;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Data factory that provides asset data and ticket related asset data for ad hoc reporting.
 *
 */
@InternalApi
public class AssetAdhocDataSource extends BaseDataFactory
{
  public static final String DATASOURCE_NAME = "Assets - Adhoc";

  /**
   * Also the base of PREFIX_ASSET_COLUMNS, so the asset columns of AssetsInTickets start with this
   * name.
   */
  public static final String TABLE_ASSETS_ADHOC = "AssetsAdhoc";

  /**
   * Tablename for assets with all asset infos for each asset linked to the ticket.
   */
  public static final String TABLE_ASSET_IN_TICKETS = "AssetsInTickets";

  /**
   * Configuration of the ticket data source, used for the ticket columns and ticket rows.
   */
  private TicketDataSourceConfiguration ticketDataSource = new TicketDataSourceConfiguration();

  /**
   * {@inheritDoc}
   */
  public boolean getReportDataPerInstance()
  {
    return true;
  }

  /**
   * Prompt name for the asset search. Used to distinguish the prompts from the ticket prompts.
   */
  public static final String PROMPT_ASSET_SEARCH_PHRASE = "AssetSearchPhraseprompt";

  /**
   * The name of the column that holds the id of the asset.
   */
  public static final String COLUMN_ASSET_ID = "assetid";

  /**
   * The name of the column that holds the id of the ticket.
   */
  public static final String COLUMN_TICKET_ID = "ticketid";

  /**
   * Marks asset columns in AssetsInTickets, e.g. "AssetsAdhoc_assetid", so they stay apart from
   * ticket column names; getObject and the search key mappers strip it again to get the plain
   * field key.
   */
  public static final String PREFIX_ASSET_COLUMNS = TABLE_ASSETS_ADHOC + "_";

  /**
   * {@inheritDoc}
   */
  public @Nonnull Map<String, TableSourceInfo> getTableSourceInfos(@Nonnull Datasource ds, String catalog)
                                                                                                          throws ReportException
  {
    // Both tables are registered without catalog or schema, under their own names.
    return Map.of(TABLE_ASSETS_ADHOC, new TableSourceInfo(null, null, TABLE_ASSETS_ADHOC, 20),
                  TABLE_ASSET_IN_TICKETS, new TableSourceInfo(null, null, TABLE_ASSET_IN_TICKETS, 20));
  }

  /**
   * {@inheritDoc}
   */
  public @Nonnull List<ColumnInfo> getColumns(@Nonnull TableSource ts) throws ReportException
  {
    // Any table identifier other than the two known ones yields an empty column list.
    List<ColumnInfo> cols = new ArrayList<>();
    if (ts.getDatabaseIdentifier().equals(TABLE_ASSETS_ADHOC))
    {
      // Uses the same getColumnPairs call as getTableSourceData, so the metadata order matches the
      // positions in each row array.
      cols = getColumnPairs(ts.getDatabaseIdentifier(), "").stream().map(p -> p.getValue()).collect(Collectors.toList());
      // Exposes the search prompt as a column; searchAssets later finds the prompt by this same
      // name among the input parameters.
      cols.add(new ColumnInfo(PROMPT_ASSET_SEARCH_PHRASE, 11, 1, 12, 0));
    }
    else if (ts.getDatabaseIdentifier().equals(TABLE_ASSET_IN_TICKETS))
    {
      // Collected into an ArrayList explicitly because the ticket columns and the prompt column
      // are appended right after.
      cols = getColumnPairs(ts.getDatabaseIdentifier(), PREFIX_ASSET_COLUMNS).stream().map(p -> p.getValue()).collect(Collectors.toCollection(ArrayList::new));
      // ticket table
      cols.addAll(ticketDataSource.getColumnPairs("TicketAdhoc").stream().map(p -> p.getValue()).collect(Collectors.toList()));
      cols.add(new ColumnInfo(PROMPT_ASSET_SEARCH_PHRASE, 11, 1, 12, 0));
    }
    return cols;
  }

  /**
   * Basic asset columns that should be always present
   * @see #getColumns(TableSource)
   * @param table the table name for the columns
   * @param columnPrefix the prefix for the column names
   * @return the columns
   */
  private List<Map.Entry<String, HDReporting.ColumnInfoWithLabel>> getColumnPairs(String table, String columnPrefix)
  {
    // The asset id column always comes first, before any field columns.
    List<Map.Entry<String, HDReporting.ColumnInfoWithLabel>> cols = new ArrayList<>();
    cols.add(Map.entry(columnPrefix + COLUMN_ASSET_ID, new HDReporting.ColumnInfoWithLabel(columnPrefix + COLUMN_ASSET_ID, AssetManager.MSG.getMsg("datasource.column.assetid"),
                                                                                               11)));
    List<@Nonnull AssetFieldDefinition> list = DynamicExtensionManager.getInstance().get(AssetFieldDefinition.class);
    // Ascending by priority: priorities 10 and 30 compare as -20, so the 10 definition is listed
    // first.
    Collections.sort(list, (d1, d2) -> d1.getPriority() - d2.getPriority()); // sort them by priority
    for (AssetFieldDefinition fieldDef : list)
    {
      // Definitions missing a display type, key or label produce no column.
      if (fieldDef.getDisplayType() == null || fieldDef.getFieldKey() == null || fieldDef.getLabel() == null)
      {
        continue;
      }
      Field<?> field = null;
      // Keys with no registered asset field are skipped as well, so every column left has a field
      // behind it.
      field = AssetFields.getFieldFor(fieldDef.getFieldKey());
      if (field == null)
      {
        continue;
      }
      // Fields shown by display value get column type 11; the others take the type derived from
      // the field itself.
      if (HDReporting.showDisplayValueForField(field))
      {
        cols.add(Map.entry(columnPrefix + fieldDef.getFieldKey(), new HDReporting.ColumnInfoWithLabel(columnPrefix + fieldDef.getFieldKey(),
                                                                                                          fieldDef.getLabel(), 11)));
      }
      else
      {
        int reportFieldType = HDReporting.apiFieldTypeToReportFieldType(field);
        cols.add(Map.entry(columnPrefix + fieldDef.getFieldKey(), new HDReporting.ColumnInfoWithLabel(columnPrefix + fieldDef.getFieldKey(),
                                                                                                          fieldDef.getLabel(), reportFieldType)));
      }
    }
    return cols;
  }

  /**
   * {@inheritDoc}
   */
  public @Nonnull TableData getTableSourceData(@Nonnull TableSource ts) throws ReportException
  {
    // The prompts carry the search JSON that both branches use for filtering.
    List<PromptField> prompts = ts.getInputParameters();
    switch (ts.getDatabaseIdentifier())
    {
      case TABLE_ASSETS_ADHOC:

        AssetManager um = AssetManager.getInstance();

        // The search runs once up front and yields only ids; each asset is loaded when its row is
        // requested.
        Set<GUID> searchResult = searchAssets(prompts, um, TABLE_ASSETS_ADHOC);

        List<Map.Entry<String, HDReporting.ColumnInfoWithLabel>> cols = getColumnPairs(ts.getDatabaseIdentifier(), "");
        // Column names come from the same pairs used for rowData, so index i means the same column
        // in both.
        SimpleResultSet rs = new SimpleResultSet(cols.stream().map(c -> c.getValue().getName()).collect(Collectors.toList()).toArray(new String[cols.size()]))
        {
          // Shared across next() calls, so each call continues from where the previous one
          // stopped.
          private final Iterator<GUID> ids = searchResult.iterator();

          /**
           * {@inheritDoc}
           */
          @Override
          public boolean next() throws SQLException
          {
            // Ids whose asset can no longer be loaded are skipped, so one call may consume several
            // ids before producing a row.
            while (ids.hasNext())
            {
              GUID id = ids.next();
              AssetView asset = um.getAsset(id);
              if (asset == null)
              {
                continue;
              }
              // Entries stay null except for the id column and for columns whose type is 3.
              Object[] rowData = new Object[cols.size()];
              for (int i = 0; i < cols.size(); i++)
              {
                Map.Entry<String, HDReporting.ColumnInfoWithLabel> col = cols.get(i);
                if (col.getKey().equals(COLUMN_ASSET_ID))
                {
                  rowData[i] = asset.getId().toString();
                }
                else if (col.getValue().getColumnType() == 3)
                {
                  // Column keys of this table carry no prefix, so they can be used directly as
                  // field keys.
                  AssetField<Object> field = AssetFields.getFieldFor(col.getKey());
                  if (HDReporting.showDisplayValueForField(field))
                  {
                    AssetFieldDefinition def = AssetFields.getFieldDefinitionFor(col.getKey());
                    rowData[i] = def.getDisplayValue(asset);
                  }
                  else
                  {
                    rowData[i] = HDReporting.convertFieldValueToReportingValue(asset.getValue(field), field);
                  }
                }
              }

              // Buffers exactly one row and lets super.next() move the cursor onto it, giving one
              // row per call.
              getAllRows().add(rowData);
              return super.next();
            }
            // Reached only when all ids are used up.
            return false;
          }
        };
        return new TableData(rs);
      case TABLE_ASSET_IN_TICKETS:
        return assetsInTicketData(prompts);
      default:
        // Reported with the invalidDataSourceFile error code.
        throw new ReportException("Unknown database table: " + ts.getDatabaseIdentifier(), ReportErrorCode.invalidDataSourceFile.getErrorCodeNumber());
    }
  }

  /**
   * Search for the assets with a search expression defined in the prompts.
   * 
   * @param prompts the prompts of the table source
   * @param um the asset manager
   * @param tableName the name of the table
   * @return the assets that match the search expression
   */
  private Set<GUID> searchAssets(List<PromptField> prompts, AssetManager um, String tableName)
  {
    // Only the first prompt with the asset search name is used; ticket prompts are ignored here.
    Optional<PromptField> promptField = prompts.stream().filter(f -> f.getName().equals(PROMPT_ASSET_SEARCH_PHRASE)).findFirst();
    SearchCommand command = null;
    if (promptField.isPresent())
    {
      Object value = promptField.get().getValue();
      // The value is cast to String; a null or empty value leaves the command unset.
      String json = (String)value;
      if (!StringFunctions.isEmpty(json))
      {
        // The JSON is parsed into DataViewConditions and turned into an AND expression whose keys
        // are resolved for the given table.
        DataViewConditions dataViewConditions = new Json().fromJson(json, DataViewConditions.class);
        AndSearchExpression expression = buildSearchExpressionForAssetTable(dataViewConditions, tableName);
        command = new SearchCommand(expression);
      }
    }
    // With no prompt, empty JSON or an empty expression, a default condition on deviceid is used,
    // so the command is never left without a condition.
    if (command == null || command.getSearchExpression().isEmpty())
    {
      command = new SearchCommand(new SearchCondition("deviceid", SearchCondition.SearchTermOperator.StartsWith, ""));
    }
    // Without INVENTORY_ALL, a condition added to the expression restricts results to assets owned
    // by the current user's account id.
    if (!SystemPermissionChecker.checkAccess(InventoryServerPlugin.INVENTORY_ALL))
    {
      command.getSearchExpression().add(new SearchCondition(AssetFields.FIELD_OWNER.getKey(), SearchCondition.SearchTermOperator.Equals,
                                                            UserManager.getInstance().getCurrentUserAccountID()));
    }
    // The result is the set of matching asset ids; rows appear in this set's iteration order.
    return um.getSearchEngine().simpleSearch(command);
  }

  /**
   * Creates the data for each asset of a ticket. It will return one row for each asset of a ticket.
   * 
   * @param prompts the prompts of the table source
   * @return the data for assets in tickets
   */
  private @Nonnull TableData assetsInTicketData(List<PromptField> prompts)
  {
    // Reads the same prompt as searchAssets, but builds a ticket search expression with join info
    // so asset, user and ticket conditions can apply to tickets.
    Optional<PromptField> promptField = prompts.stream().filter(f -> f.getName().equals(PROMPT_ASSET_SEARCH_PHRASE)).findFirst();
    SearchCommand command = null;
    if (promptField.isPresent())
    {
      Object value = promptField.get().getValue();
      String json = (String)value;
      if (!StringFunctions.isEmpty(json))
      {
        DataViewConditions dataViewConditions = new Json().fromJson(json, DataViewConditions.class);
        AndSearchExpression expression = ITicketDataSourceConfiguration.buildSearchPhraseForTicketTable(dataViewConditions,
                                                                                                        TABLE_ASSET_IN_TICKETS,
                                                                                                        joinTokenInfoForAssetsInTickets());
        command = new SearchCommand(expression);
      }
    }
    // Without usable JSON, an empty command is used and only the affected-assets condition below
    // filters tickets.
    if (command == null)
    {
      command = new SearchCommand();
    }
    // filter for assets in tickets
    command.getSearchExpression().add(new SearchCondition(AssetFields.TICKET_FIELD_AFFECTED_ASSETS.getKey(), SearchCondition.SearchTermOperator.StartsWith, ""));
    // At most 10000 tickets are read for this table.
    command.setResultLimit(10000);
    Set<Integer> searchResult = TicketManager.getReader().getSearchEngine().simpleSearch(command);

    AssetManager am = AssetManager.getInstance();
    // The asset search is repeated with the same prompt, so a ticket match does not select every
    // linked asset; each asset must also pass the asset filter and the owner restriction.
    Set<GUID> foundAssets = searchAssets(prompts, AssetManager.getInstance(), TABLE_ASSET_IN_TICKETS);

    // Order is prefixed asset columns first, then ticket columns; getObject tells them apart by
    // the prefix.
    List<Map.Entry<String, HDReporting.ColumnInfoWithLabel>> cols = getColumnPairs(TABLE_ASSET_IN_TICKETS, PREFIX_ASSET_COLUMNS);
    cols.addAll(ticketDataSource.getColumnPairs("TicketAdhoc"));

    // The parent result set steps through tickets; this subclass expands each ticket into one row
    // per linked asset that passes the filter.
    TicketDataResultSet rs = new TicketDataResultSet(searchResult, ticketDataSource, "TicketAdhoc", cols)
    {
      // Starts empty so the first next() call fetches the first ticket.
      @Nonnull
      private List<GUID> assetsForTicket = List.of();

      // The asset of the current row, read by getObject; it is set before next() returns true.
      private AssetView asset;

      /**
       * {@inheritDoc}
       */
      @Override
      public boolean next() throws SQLException
      {
        while (true)
        {
          // When the current ticket's assets are used up, the parent moves to the next ticket, and
          // its asset list is loaded from the inherited ticket.
          if (assetsForTicket.isEmpty())
          {
            boolean next = super.next();
            if (!next)
            {
              return false;
            }
            // The list is consumed from its head by remove(0) below. Example: assets [A, B] with
            // only B found, so A is skipped, B returns true, and the next call fetches a new
            // ticket. A ticket with no assets simply loops on to the next one.
            assetsForTicket = ticket.getValue(AssetFields.TICKET_FIELD_AFFECTED_ASSETS);
          }
        
          GUID assetId = assetsForTicket.remove(0);
          if (!foundAssets.contains(assetId))
          {
            // asset does not match the filter of the prompt 
            // ask super class for next data object
            // this loop continues as long as the asset does not match the filter
            // or all data of the table is already consumed.
            continue;
          }
          // Loaded only after the filter check, so skipped ids are never fetched.
          asset = am.getAsset(assetId);
          if (asset == null)
          {
            // asset was deleted between creation of foundAssets and now
            // ask super class for next data object
            // this loop continues as long as the asset does not match the filter
            // or all data of the table is already consumed.
            continue;
          }
       
          return true;
        }
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public Object getObject(int columnIndex) throws SQLException
      {
        // columnIndex is 1-based as in JDBC, so index 1 maps to cols.get(0), in the same order as
        // getColumns.
        Map.Entry<String, HDReporting.ColumnInfoWithLabel> col = cols.get(columnIndex - 1);
        String key = col.getKey();
        if(key.startsWith(PREFIX_ASSET_COLUMNS))
        {
          // "AssetsAdhoc_assetid" becomes "assetid", the plain key used to look up the field.
          key = key.substring(PREFIX_ASSET_COLUMNS.length());
          if (key.equals(COLUMN_ASSET_ID))
          {
            return asset.getId().toString();
          }
          else if (col.getValue().getColumnType() == 3)
          {
            AssetField<Object> field = AssetFields.getFieldFor(key);
            if (HDReporting.showDisplayValueForField(field))
            {
              AssetFieldDefinition def = AssetFields.getFieldDefinitionFor(key);
              return def.getDisplayValue(asset);
            }
            else
            {
              return HDReporting.convertFieldValueToReportingValue(asset.getValue(field), field);
            }
          }
          // Asset columns of any other column type give null.
          return null;
        }
        // Columns without the prefix are ticket columns and are served by the parent from the
        // current ticket.
        return super.getObject(columnIndex);
      }
    };
    return new TableData(rs);
  }

  /**
   * Creates an {@link AndSearchExpression} for the assets table.
   * 
   * @param dataViewConditions the conditions defined in the prompt
   * @param tableName the name of the table
   * @return the search expression
   */
  public static AndSearchExpression buildSearchExpressionForAssetTable(DataViewConditions dataViewConditions, String tableName)
  {
    // The key mapper strips the prefix, so one builder serves both tables; UserAdhoc conditions
    // run on the user search engine and join through the asset owner field.
    AndSearchExpression expression = HDReporting.buildSearchPhraseExpression(dataViewConditions, tableName, key -> {
      if (key.startsWith(PREFIX_ASSET_COLUMNS))
      {
        key = key.substring(PREFIX_ASSET_COLUMNS.length());
      }
      AssetField<Object> field = AssetFields.getFieldFor(key);
      return field;
    }, AssetManager.getInstance().getSearchEngine(), Map.of("UserAdhoc",
                                                            new HDReporting.JoinTokenInfo(UserManager.getInstance().getSearchEngine(),
                                                                                              AssetFields.FIELD_OWNER.getKey(),
                                                                                              fieldKey -> UsersAndGroups.getFieldByKey(fieldKey))));
    return expression;
  }

  /**
   * Creates the {@link HDReporting.JoinTokenInfo} to find a field automatically.
   * 
   * @return the fields
   */
  public static Map<String, HDReporting.JoinTokenInfo> joinTokenInfoForAssetsInTickets()
  {
    // The ticket table join map is extended in place, adding AssetsInTickets conditions that run
    // on the asset search engine and join through the ticket's affected-assets field.
    Map<String, HDReporting.JoinTokenInfo> map = HDReporting.joinTokenInfoForTicketTable();
    map.put(AssetAdhocDataSource.TABLE_ASSET_IN_TICKETS,
            new HDReporting.JoinTokenInfo(AssetManager.getInstance().getSearchEngine(), AssetFields.TICKET_FIELD_AFFECTED_ASSETS.getKey(), key -> {
              if (key.startsWith(PREFIX_ASSET_COLUMNS))
              {
                key = key.substring(PREFIX_ASSET_COLUMNS.length());
              }
              // Prefixed and plain keys resolve to the same asset field.
              return AssetFields.getFieldFor(key);
            }));
    return map;
  }
}
