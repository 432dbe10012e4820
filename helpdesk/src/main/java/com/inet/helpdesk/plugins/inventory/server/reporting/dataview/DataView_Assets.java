/*
 * Offers the "AssetsAdhoc" table of the "Assets - Adhoc" data source as an ad hoc reporting data
 * view. getAvailableColumns and createDataView both go through getFields. getFields binds the
 * engine's first datasource to that configuration, registers every column of the table and returns
 * only the columns of column type 3 as selectable. createDataView then turns the filter into
 * conditions, passes their JSON form to the table as the "AssetSearchPhraseprompt" input parameter
 * and sets the selection formula. get supplies default columns and a default filter on the first
 * asset type, and getFilterSuggestions proposes values for filter inputs on asset columns.
 */
package com.inet.helpdesk.plugins.inventory.server.reporting.dataview;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.error.ErrorCode;
import com.inet.field.fieldtypes.HasSelectOptions;
import com.inet.helpdesk.core.reporting.server.dataview.TemplateDataViewDefaultsHD;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldDefinition;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.type.AssetTypeManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.type.AssetTypeVO;
import com.inet.helpdesk.plugins.inventory.server.api.model.tree.settings.ClientTreeSettings;
import com.inet.helpdesk.plugins.inventory.server.api.search.SearchAssets;
import com.inet.helpdesk.plugins.inventory.server.reporting.datasource.AssetAdhocDataSource;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.permissions.AccessDeniedException;
import com.inet.report.DatabaseTables;
import com.inet.report.Datasource;
import com.inet.report.Engine;
import com.inet.report.RDC;
import com.inet.report.ReportException;
import com.inet.report.TableSource;
import com.inet.helpdesk.core.reporting.HDReporting;
import com.inet.helpdesk.core.reporting.server.dataview.DataViewConditions;
import com.inet.report.adhoc.server.api.dataview.DataFilter;
import com.inet.report.adhoc.server.api.dataview.DataView;
import com.inet.report.adhoc.server.api.dataview.SimpleDataView;
import com.inet.report.adhoc.server.api.renderer.RendererPropertyKey;
import com.inet.report.adhoc.server.api.renderer.table.TableColumnData;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.database.ColumnInfo;
import com.inet.report.database.DataFactory;
import com.inet.search.SuggestedValue;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Adhoc DataView for Assets
 */
public class DataView_Assets extends TemplateDataViewDefaultsHD
{
    @Override
    public @Nonnull String getExtensionName()
    {
        return "dataview_assets";
    }

    @Override
    public @Nonnull String getDisplayName()
    {
        return AssetManager.MSG.getMsg( "dataview.assets" );
    }

    @Override
    public @Nullable String getDescription()
    {
        return AssetManager.MSG.getMsg( "dataview.assets.description" );
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> @Nullable T get( @Nonnull RendererPropertyKey<T> key )
    {
        // Default columns are named as table, dot and field key, the same form getFields gives its
        // Column names, so they refer to offered columns.
        if( key == TABLE_COLUMNS )
        {
            TableColumnData[] tableColumnData = {new TableColumnData( "AssetsAdhoc"+"." + AssetFields.FIELD_NAME.getKey()),
                    new TableColumnData( "AssetsAdhoc"+"." + AssetFields.FIELD_LOCATION.getKey()),
                    new TableColumnData( "AssetsAdhoc"+"." + AssetFields.FIELD_LICENSE.getKey()),
                    new TableColumnData( "AssetsAdhoc"+"." + AssetFields.FIELD_OWNER.getKey()),
                    new TableColumnData( "AssetsAdhoc"+"." + AssetFields.FIELD_PARENT.getKey())
            };
            return (T)tableColumnData;
        }
        // Nothing is returned here, so control falls through to null and no grouping is applied by
        // default.
        if( key == TABLE_GROUPS )
        {
            // no default groups
        }
        if( key == FILTER_DEFINITION )
        {
            // default filter: the first asset type
            AssetTypeManager atm = AssetTypeManager.getInstance();
            // When there are no asset types, no default filter is built and the method ends with
            // null.
            List<AssetTypeVO> all = atm.getAll( true );
            if(!all.isEmpty())
            {
                AssetTypeVO assetTypeVO = all.get(0);
                // Builds one condition group with a single entry: the type column must equal the
                // first type's id as a string, with its display value as label.
                DataFilter dataFilter = new DataFilter( List.of( List.of( new DataFilter.DataFilterEntry("AssetsAdhoc" + "." + AssetFields.FIELD_TYPE.getKey(), DataFilter.Operation.equals
                        , new LocalizedKey(String.valueOf( assetTypeVO.getId()), assetTypeVO.getDisplayValue()),
                        null ) ) ) );
                return (T)dataFilter;
            }

        }
        // Reached for every other key, and for the group and filter keys when they produce
        // nothing.
        return null;
    }

    @Override
    public @Nonnull List<Column> getAvailableColumns()
    {
        // Fails early with IllegalStateException when the data source is not configured; getFields
        // repeats the same check.
        DataSourceConfiguration userSourceCfg = DataSourceConfigurationManager.getDataSource( "Assets - Adhoc" );
        if( userSourceCfg == null )
        {
            throw new IllegalStateException( "Datasource Assets - Adhoc is missing" );
        }
        try
        {
            // A fresh empty engine serves only to read the column metadata for this list.
            Engine engine = RDC.createEmptyEngine( "java" );

            return getFields( engine );
        }
        catch( ReportException ex )
        {
            // The method declares no checked exceptions, so the ReportException is rethrown
            // through ErrorCode.throwAny.
            throw ErrorCode.throwAny( ex );
        }
    }

    private @Nonnull List<Column> getFields( @Nonnull Engine engine ) throws ReportException
    {
        DataSourceConfiguration userSourceCfg = DataSourceConfigurationManager.getDataSource( "Assets - Adhoc" );
        if( userSourceCfg == null )
        {
            throw new IllegalStateException( "Datasource Assets - Adhoc is missing" );
        }
        // Changes the passed engine: datasource 0 is bound to the asset configuration and gains
        // the table source, which createDataView later looks up on the same engine.
        DatabaseTables dbTables = engine.getDatabaseTables();
        Datasource userSource = dbTables.getDatasource( 0 );
        userSource.setDataSourceConfiguration( userSourceCfg );

        List<Column> dataFields = new ArrayList<>();
        DataFactory dataFactory = userSource.getDataFactory();
        TableSource ts = userSource.createTableSource( "AssetsAdhoc" );
        List<ColumnInfo> columns = dataFactory.getColumns( ts );
        String alias = ts.getAlias() + '.';
        for( ColumnInfo col : columns )
        {
            String name = col.getName();
            int dataType = col.getDataType();
            // Every column is added to the table source, including those not offered for
            // selection.
            ts.addColumn( name, dataType );
            // Only columns of column type 3 are offered; the cast relies on such columns being
            // HDReporting.ColumnInfoWithLabel.
            if( col.getColumnType() == 3 )
            {
                HDReporting.ColumnInfoWithLabel column = (HDReporting.ColumnInfoWithLabel)col;
                // The key is alias plus column name; an alias "AssetsAdhoc" and column "x" give
                // "AssetsAdhoc.x", labelled by the column's label.
                dataFields.add( new Column( alias + name, column.getLabel(), dataType ) );
            }
        }
        return dataFields;
    }

    @Override
    public @Nonnull DataView createDataView( @Nonnull Engine engine, @Nullable DataFilter filter )
    {
        try
        {
            // Called first for its effect of preparing the engine's table; the Column list is
            // reinterpreted as a LocalizedKey list through the cast via List<?>.
            List<@Nonnull LocalizedKey> dataFields = (List<@Nonnull LocalizedKey>)(List<?>)getFields( engine );

            // A null filter becomes an empty DataFilter, so the conditions and their JSON are
            // never built from null.
            DataViewConditions dataViewConditions = new DataViewConditions( filter == null ? new DataFilter( java.util.List.of() ) : filter, List.of() );

            // This JSON string is the value the AssetsAdhoc table receives below as its search
            // phrase parameter.
            String json = new Json().toJson( dataViewConditions );
            AssetAdhocDataSource.buildSearchExpressionForAssetTable( dataViewConditions, "AssetsAdhoc" );
            // setSelectionFormula receives the original filter, which may be null.
            setSelectionFormula( engine, filter );

            DatabaseTables dbTables = engine.getDatabaseTables();
            // Finds the table source that getFields registered on datasource 0 of this engine.
            Datasource userSource = dbTables.getDatasource( 0 );
            TableSource assets = userSource.getTableSource( "AssetsAdhoc" );
            HDReporting.setInputParameter( assets, "AssetSearchPhraseprompt", json );

            return new SimpleDataView( dataFields, engine );
        }
        catch( ReportException ex )
        {
            throw ErrorCode.throwAny( ex );
        }
    }

    @Override
    public @Nullable List<LocalizedKey> getFilterSuggestions( @Nonnull Engine engine, @Nonnull String filterColumn, @Nonnull String filterText )
    {
        // Only columns of the AssetsAdhoc table are handled; any other column gets null.
        if( filterColumn.startsWith( "AssetsAdhoc" ) )
        {
            // remove table prefix
            String key = filterColumn.substring( "AssetsAdhoc".length()+1 );
            // Dropping the table name and the dot turns "AssetsAdhoc.x" into key "x"; keys without
            // a field definition return null.
            AssetFieldDefinition def = AssetFields.getFieldDefinitionFor( key );
            if( def != null )
            {
                // Fields without select options are answered through asset search; fields with
                // select options return their option list.
                if ( ! ( def instanceof HasSelectOptions hasSOpts ) )
                {
                    String term = def.getLabel()+":" + filterText;   // add field name to search
                    // The owner field is searched through the user search tag, giving a term of
                    // the user display name, the label in parentheses, a colon and the typed text.
                    if( def.getFieldKey().equals( AssetFields.FIELD_OWNER.getKey()))
                    {
                        String displayName = UserManager.getInstance().getSearchEngine().getTag( "useraccountdisplayname" ).getDisplayName();
                        term = displayName+"-(" + def.getLabel() + "):" + filterText;
                    }
                    else if( !AssetFields.getFieldFor( key ).getSearchTag().isSuggestedTag() ){
                        // For fields whose search tag is not a suggested tag, values are read
                        // straight from the asset search engine's value iterator rather than from
                        // loadSuggestions.
                        Iterator<String> valuesIterator = AssetManager.getInstance().getSearchEngine().createValuesIterator( AssetFields.getFieldFor( key ).getSearchTag(), true );
                        List<LocalizedKey> result = new ArrayList<>();
                        // Collects at most 50 matches; a match is a case-insensitive prefix test
                        // of filterText.
                        while( result.size() < 50 && valuesIterator.hasNext()  ) {
                            String next = valuesIterator.next();
                            Object val = next == null ? "" : next.toString();
                            // Parent values are asset GUIDs: the parent's name becomes the label,
                            // and the prefix test runs on that name, not on the id.
                            if(key.equals( AssetFields.FIELD_PARENT.getKey() )){
                                try
                                {
                                    String o = next == null ? "" : AssetManager.getInstance().getAsset( GUID.valueOf( val.toString() ) ).getName();
                                    if( o.toLowerCase().startsWith( filterText.toLowerCase() ) )
                                    {
                                        result.add( new LocalizedKey( val.toString(), o ) );
                                    }
                                }
                                catch( AccessDeniedException e )
                                {
                                    // skip assets the user is not allowed to see
                                }
                            }
                            else if( val.toString().toLowerCase().startsWith( filterText.toLowerCase() ) )
                            {
                                // Other fields use the raw value as both key and label.
                                result.add( new LocalizedKey( val.toString(), val.toString() ) );
                            }
                        }
                        return result;
                    }
                    // Reached for the owner field and for fields with suggested tags; each
                    // suggestion's display name serves as both value and label.
                    List<SuggestedValue> suggestions = SearchAssets.loadSuggestions( term, ClientTreeSettings.TreeFilter.all );
                    return suggestions.stream().map( sv -> new LocalizedKey( sv.getDisplayName(), sv.getDisplayName() ) ).toList();
                }
                if( filterText.isEmpty() )
                {
                    filterText = null;
                }

                // The select options are returned without filtering by filterText, mapped to value
                // and label pairs.
                return hasSOpts.getSelectOptions( false ).stream()
                        .map( o -> new LocalizedKey( o.getValue(), o.getLabel() ) )
                        .collect( Collectors.toList() );
            }
            // An asset column with no field definition has no suggestions.
            return null;
        }
        return null;
    }
}
