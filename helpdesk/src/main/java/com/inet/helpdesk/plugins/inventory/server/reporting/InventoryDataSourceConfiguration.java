/*
 * Supplies report data for a single table named Assets, in which each asset becomes one row per
 * field that is visible for its asset type. getTableSourceData picks the asset ids: either the one
 * id given as the first input parameter, or every asset found by a name search. It returns a
 * result set that loads assets one at a time as next() is called. The per-type field lists come
 * from getDeviceFieldsByTypeId, which groups the sorted, filtered definitions from
 * getAssetFieldDefinitions. handleValueTyp formats each cell value, and downloaded field icons are
 * kept in a static cache shared by all instances.
 */
package com.inet.helpdesk.plugins.inventory.server.reporting;

import com.inet.annotations.InternalApi;
import com.inet.cache.MemoryStoreMap;
import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetView;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetField;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldDefinition;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldWithDefinition;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldWithFieldGroup;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldWithIcon;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.type.AssetTypeManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.type.AssetTypeVO;
import com.inet.id.GUID;
import com.inet.lib.util.IOFunctions;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.report.Datasource;
import com.inet.report.PromptField;
import com.inet.report.ReportException;
import com.inet.report.TableSource;
import com.inet.report.database.BaseDataFactory;
import com.inet.report.database.ColumnInfo;
import com.inet.report.database.SimpleResultSet;
import com.inet.report.database.TableData;
import com.inet.report.database.TableSourceInfo;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.index.IndexSearchEngine;

import java.io.InputStream;
import java.net.URL;
import java.sql.Date;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

@InternalApi
public class InventoryDataSourceConfiguration extends BaseDataFactory {

    /**
     * Only a table source whose identifier equals this name exactly gets columns from getColumns;
     * any other identifier gets an empty list.
     */
    public static final String TABLE_ASSETS = "Assets";

    /**
     * Icon bytes are keyed by the field key followed by the icon value, so field key "status" with
     * icon value "open" gives "statusopen". Only successful loads are stored, so an icon that
     * failed to load is requested again for the next row that needs it.
     */
    private static final MemoryStoreMap<String, byte[]> ICON_CACHE = new MemoryStoreMap<>(30, true);

  @Override
  public boolean getReportDataPerInstance() {
    return true;
  }

  @Override
  @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "Hardcoded for inventory reports")
  public @Nonnull TableData getTableSourceData(@Nonnull TableSource tableSource) throws ReportException {
    // Only columns whose column type is 3 become result columns, and they keep the order they have
    // in getColumns.
    ArrayList<String> columns = new ArrayList<>();
    List<ColumnInfo> cols = getColumns(tableSource);
    cols.stream()
        .filter(c -> c.getColumnType() == 3)
        .forEach(c -> columns.add(c.getName()));
    // When the first input parameter has a value, the result is limited to the asset with that id,
    // so its string form must parse as a GUID.
    Object gerUUID = null;
    List<PromptField> prompts  = tableSource.getInputParameters();
    if(prompts.size() > 0) {
      PromptField field =prompts.get(0);
      gerUUID  = field.getValue();
    }
    Set<GUID> searchResult;
    if(gerUUID!=null){
      searchResult = Collections.singleton(GUID.valueOf(gerUUID.toString()));
    }
    else{
      // A StartsWith condition with an empty term on the name field serves as a query that matches
      // every indexed asset.
      SearchCommand command = new SearchCommand(new SearchExpression[] { new SearchCondition(AssetFields.FIELD_NAME.getKey(), SearchCondition.SearchTermOperator.StartsWith, "") });
      searchResult = getSearchEngine().simpleSearch(command);
    }

    SimpleResultSet rs = new SimpleResultSet(columns.toArray(new String[columns.size()])) {
      private final Iterator<GUID> ids = searchResult.iterator();
      // The type-to-fields mapping is built once, when the result set is created, and is reused
      // for every asset it reads.
      private final Map<Integer, List<AssetFieldDefinition>> fieldsPerType = getDeviceFieldsByTypeId();

      @Override
      @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "Only reading saved icon files")
      public boolean next() throws SQLException {
        while (ids.hasNext()) {
          GUID id = ids.next();
          AssetView asset = getAssetViewFor(id);
          // An id whose asset can no longer be loaded is skipped and produces no rows.
          if (asset == null) {
            continue;
          }
          GUID ownerID = asset.getValue(AssetFields.FIELD_OWNER);
          GUID assetID = asset.getId();
          Integer type = asset.getValue(AssetFields.FIELD_TYPE);

          // An asset whose type id is missing from the mapping, or whose type has no visible
          // fields, produces no rows and reading moves on to the next id.
          List<AssetFieldDefinition> typeSpesificFields = fieldsPerType.get(type);
          if(typeSpesificFields == null || typeSpesificFields.size() <= 0 ){
            continue;
          }
          for (AssetFieldDefinition fieldDefinition : typeSpesificFields) {
            // The slots follow the first seven columns of getColumns: asset id, owner id or null,
            // label, field key, formatted value, icon bytes and the field-group flag.
            Object[] rowData = new Object[7];
            rowData[0] = assetID.toString();
            rowData[1] = ownerID != null ? ownerID.toString() :  null;
            rowData[2] = fieldDefinition.getLabel();
            rowData[3] = fieldDefinition.getFieldKey();
            Object value = handleValueTyp(fieldDefinition, asset);
            rowData[4] = value;
            // The icon slot stays null when the field has no icon, its icon value is null, no URL
            // exists for it, or reading the URL fails.
            if (fieldDefinition instanceof AssetFieldWithIcon) {
              String iconValue = ((AssetFieldWithIcon)fieldDefinition).getIconValue(asset, (AssetField)fieldDefinition);
              if (iconValue != null) {
                String cacheKey = fieldDefinition.getFieldKey() + iconValue;
                byte[] bytes = ICON_CACHE.get(cacheKey);
                if (bytes == null) {
                  URL icon = fieldDefinition.getIcon(iconValue, 32);
                  if (icon != null) {
                    try (InputStream in = icon.openStream()) {
                      bytes = IOFunctions.readBytes(in);
                      ICON_CACHE.put(cacheKey, bytes);
                    } catch (Exception e) {
                      // ignore, if icon cannot be loaded
                    }
                  }
                }
                rowData[5] = bytes;
              }
            }
            rowData[6] = Boolean.FALSE;
            if (fieldDefinition instanceof AssetFieldWithFieldGroup) {
              rowData[6] = Boolean.TRUE;
            }
            // The rows are appended to the buffer that super.next() reads from.
            getAllRows().add(rowData);
          }
          // Returns after the first asset that produced rows. If no further asset produced any,
          // only the rows buffered before are left.
          return super.next();
        }
        // Once all ids are read, reading is handed to the buffered rows.
        return super.next();
      }
    };
    return new TableData(rs);
  }

  protected AssetView getAssetViewFor(GUID id) {
    return AssetManager.getInstance().getAsset(id);
  }

  protected IndexSearchEngine<GUID> getSearchEngine() {
    return AssetManager.getInstance().getSearchEngine();
  }

  @Override
  public @Nonnull Map<String, TableSourceInfo> getTableSourceInfos(@Nonnull Datasource datasource, String catalog) throws ReportException {
    return Collections.singletonMap(TABLE_ASSETS, new TableSourceInfo(null, null, "Assets", 20));
  }

  @Override
  public @Nonnull List<ColumnInfo> getColumns(@Nonnull TableSource tableSource) throws ReportException {
    List<ColumnInfo> cols = new ArrayList<>();
    if (tableSource.getDatabaseIdentifier().equals(TABLE_ASSETS)) {
      cols.add(new ColumnInfo("GerUUID", 11));
      cols.add(new ColumnInfo("UserUUID", 11));
      cols.add(new ColumnInfo("Label", 11));
      cols.add(new ColumnInfo("FieldKey", 11));
      cols.add(new ColumnInfo("Value", 11));
      cols.add(new ColumnInfo("Icon", 14));
      cols.add(new ColumnInfo("IsFieldGroup", 8));
      cols.add(new ColumnInfo("GerUUID", 11, 1, 12, 0));
    }

    return cols;
  }

  /**
   * Sorts so that a field keyed "parent" (in any case) comes first, non-group fields come before
   * field-group fields, and ties are broken by ascending priority and then by label, ignoring
   * case. For example, parent (priority 5), group field X (priority 1) and plain field Y (priority
   * 3) sort as parent, Y, X.
   */
  protected List<AssetFieldDefinition> getAssetFieldDefinitions() {
    List<AssetFieldDefinition> assetFields = DynamicExtensionManager.getInstance().get(AssetFieldDefinition.class);
    assetFields.sort((first, second) -> {
      if ("parent".equalsIgnoreCase(first.getFieldKey())) {
        return -1;
      }
      if ("parent".equalsIgnoreCase(second.getFieldKey())) {
        return 1;
      }
      if (first instanceof AssetFieldWithFieldGroup && !(second instanceof AssetFieldWithFieldGroup)) {
        return 1;
      }
      if (!(first instanceof AssetFieldWithFieldGroup) && second instanceof AssetFieldWithFieldGroup) {
        return -1;
      }
      int compare = Integer.compare(first.getPriority(), second.getPriority());
      if (compare == 0) {
        compare = String.CASE_INSENSITIVE_ORDER.compare(first.getLabel(), second.getLabel());
      }
      return compare;
    });
    // The exclusion compares keys exactly, so only the key "name" in lower case is dropped, and
    // that field never gets a row of its own.
    ArrayList<String> exclude = new ArrayList<>();
    exclude.add("name");
    return assetFields.stream().filter(field -> !exclude.contains(field.getFieldKey())).collect(Collectors.toList());
  }

  /**
   * Every type returned by getAll(true) starts with an empty list, so those types are always
   * present as keys. Each definition is then added to every type it is visible in, keeping the
   * sorted order from getAssetFieldDefinitions.
   */
  protected Map<Integer, List<AssetFieldDefinition>> getDeviceFieldsByTypeId(){
    Map<Integer, List<AssetFieldDefinition>> deviceFieldsMapping = new HashMap<>();
    List<AssetTypeVO> all = AssetTypeManager.getInstance().getAll(true);
    all.stream().forEach(e -> deviceFieldsMapping.put(e.getId(), new ArrayList<>()));
    List<AssetFieldDefinition> deviceFields = getAssetFieldDefinitions();

    for(AssetFieldDefinition fieldDefinition: deviceFields){
      deviceFieldsMapping.entrySet()
          .stream()
          .forEach(e -> {
            if(fieldDefinition.isVisibleInType(e.getKey())) {
              e.getValue().add(fieldDefinition);
            }
          });
    }

    return deviceFieldsMapping;
  }

  /**
   * Turns a field value into the text shown in the Value column. Date and date-time fields expect
   * a Long in epoch milliseconds and both become a short date in the default locale, so any time
   * of day is dropped. Currency and number fields are formatted with the default locale, and an
   * empty value gives null. Every other display type uses the definition's own display value.
   */
  private Object handleValueTyp(AssetFieldDefinition definition, AssetView asset){
    FieldSettingsType type = definition.getDisplayType();

    if(type == FieldSettingsType.TYPE_DATE || type == FieldSettingsType.TYPE_DATE_TIME){
      Long value = (Long)asset.getValue((AssetFieldWithDefinition)definition);
      return value != null ? DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(value)) : null;
    }

    if(type == FieldSettingsType.TYPE_CURRENCY) {
      Object value = asset.getValue((AssetFieldWithDefinition)definition);
      if(value == null){
        return null;
      }
      return NumberFormat.getCurrencyInstance().format(value);
    }

    if(type == FieldSettingsType.TYPE_NUMBER) {
      Object value = asset.getValue((AssetFieldWithDefinition)definition);
      if(value == null){
        return null;
      }
      // The integer format rounds fractions and adds grouping, so 1234.7 becomes "1,235" in an
      // English locale.
      return NumberFormat.getIntegerInstance().format(value);
    }

    return definition.getDisplayValue(asset);
  }
}
