/*
 * Offers the "AssetsInTickets" table of the "Assets - Adhoc" data source as an ad hoc data view
 * over tickets together with their assets. A column key is table alias, dot and column; ticket
 * columns use ticket attribute keys, while asset columns put "AssetsAdhoc_" before the asset field
 * key. getFields binds datasource 0 of an engine, registers every table column and offers those of
 * column type 3 except three excluded names. getAvailableColumns calls it on an empty engine, and
 * createDataView calls it on the report engine before adding filter conditions and the search
 * phrase parameter. Filter suggestions for ticket columns come from DataView_TicketsWithUser,
 * those for asset columns follow search based rules.
 */
package com.inet.helpdesk.plugins.inventory.server.reporting.dataview;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.error.ErrorCode;
import com.inet.field.fieldtypes.HasSelectOptions;
import com.inet.helpdesk.core.reporting.server.datasource.ITicketDataSourceConfiguration;
import com.inet.helpdesk.core.reporting.server.dataview.DataView_TicketsWithUser;
import com.inet.helpdesk.core.reporting.server.dataview.TemplateDataViewDefaultsHD;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldDefinition;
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
import com.inet.report.adhoc.server.api.renderer.AbstractFormatableColumn;
import com.inet.report.adhoc.server.api.renderer.GroupData;
import com.inet.report.adhoc.server.api.renderer.RendererPropertyKey;
import com.inet.report.adhoc.server.api.renderer.SortOrder;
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
 * Adhoc DataView for Assets in Tickets
 */
public class DataView_AssetsWithTickets extends TemplateDataViewDefaultsHD
{
    @Override
    public @Nonnull String getExtensionName()
    {
        return "dataview_assetswithtickets";
    }

    @Override
    public @Nonnull String getDisplayName()
    {
        return AssetManager.MSG.getMsg( "dataview.assetswithtickets" );
    }

    @Override
    public @Nullable String getDescription()
    {
        return AssetManager.MSG.getMsg( "dataview.assetswithtickets.description" );
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> @Nullable T get( @Nonnull RendererPropertyKey<T> key )
    {
        // Default columns are the ticket id as a plain integer, the status, the inquiry date and
        // the asset number column.
        if( key == TABLE_COLUMNS ) {
            TableColumnData[] tableColumnData = {new TableColumnData( "AssetsInTickets" + "." +
                    Tickets.ATTRIBUTE_TICKET_ID.getKey(),
                    AbstractFormatableColumn.ValueFormat.NUMBER_FORMAT_INTEGER_PLAIN,
                    List.of() ), new TableColumnData( "AssetsInTickets" + "." +
                    Tickets.ATTRIBUTE_STATUS_ID.getKey()),
                    new TableColumnData( "AssetsInTickets" + "." +
                            Tickets.ATTRIBUTE_INQUIRY_DATE.getKey()),
                    new TableColumnData( "AssetsInTickets" + "." +
                            "AssetsAdhoc_"+AssetFields.FIELD_ASSET_NUMBER)};

            return (T)tableColumnData;
        }
        if( key == TABLE_GROUPS ) {
            // Groups rows ascending by asset name, so each asset's tickets appear together.
            GroupData[] groupData = {new GroupData( "AssetsInTickets" + "." + "AssetsAdhoc_" + AssetFields.FIELD_NAME.getKey(),
                    SortOrder.ASCENDING )};
            return (T)groupData;
        }
        if( key == FILTER_DEFINITION )
        {
            // no default filter definition
        }
        // There is no default filter, so FILTER_DEFINITION, like any unmatched key, yields null.
        return null;
    }

    @Override
    public @Nonnull List<Column> getAvailableColumns()
    {
        // Fails early with IllegalStateException when the data source is not configured; getFields
        // checks this again.
        DataSourceConfiguration userSourceCfg = DataSourceConfigurationManager.getDataSource( "Assets - Adhoc" );
        if( userSourceCfg == null )
        {
            throw new IllegalStateException( "Datasource Assets - Adhoc is missing" );
        }
        try
        {
            // An empty engine serves only to read the column metadata for this list.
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
        DataSourceConfiguration assetSourceCfg = DataSourceConfigurationManager.getDataSource( "Assets - Adhoc" );
        if( assetSourceCfg == null )
        {
            throw new IllegalStateException( "Datasource Assets - Adhoc is missing" );
        }
        DatabaseTables dbTables = engine.getDatabaseTables();
        // Binds datasource 0 of the given engine; createDataView then finds the AssetsInTickets
        // table source created here on the same engine.
        Datasource assetSource = dbTables.getDatasource( 0 );
        assetSource.setDataSourceConfiguration( assetSourceCfg );

        List<Column> dataFields = new ArrayList<>();
        DataFactory dataFactory = assetSource.getDataFactory();
        TableSource ts = assetSource.createTableSource( "AssetsInTickets" );
        List<ColumnInfo> columns = dataFactory.getColumns( ts );
        String alias = ts.getAlias() + '.';
        for( ColumnInfo col : columns ) {
            String name = col.getName();
            int dataType = col.getDataType();
            // Columns are added before the name check, so the excluded ones stay part of the table
            // and are only hidden from selection.
            ts.addColumn( name, dataType );
            // These three names are never offered; every other name goes on to the column type
            // test.
            switch (name){
                case "ticketTextIsHtml":
                case "ticketownerid":
                case "priorityidValue":
                    break;
                default:
                    // Only columns of column type 3 are offered; the cast relies on them being
                    // HDReporting.ColumnInfoWithLabel.
                    if( col.getColumnType() == 3 )
                    {
                        HDReporting.ColumnInfoWithLabel column = (HDReporting.ColumnInfoWithLabel)col;
                        // The key is alias plus name; an alias "AssetsInTickets" and column "x"
                        // give "AssetsInTickets.x".
                        dataFields.add( new Column( alias + name, column.getLabel(), dataType ) );
                    }
                    break;
            }
        }
        return dataFields;
    }

    @Override
    public @Nonnull DataView createDataView( @Nonnull Engine engine, @Nullable DataFilter filter )
    {
        try
        {
            // Runs first so that the engine's table exists; the Column list is reinterpreted as
            // LocalizedKey list for SimpleDataView.
            List<@Nonnull LocalizedKey> dataFields = (List<@Nonnull LocalizedKey>)(List<?>)getFields( engine );

            DatabaseTables dbTables = engine.getDatabaseTables();
            // Looks up the table source by name through DatabaseTables, finding the one getFields
            // just created.
            TableSource assets = dbTables.getTablesource( "AssetsInTickets" );
            // A null filter becomes an empty DataFilter, so the JSON below is never built from
            // null.
            DataViewConditions dataViewConditions = new DataViewConditions( filter == null ? new DataFilter( java.util.List.of() ) : filter, List.of() );

            String json = new Json().toJson( dataViewConditions );
            // Asset and ticket search expressions are built only when a filter was given; with
            // none, only the JSON of the empty filter goes to the table.
            if( filter != null ){
                AssetAdhocDataSource.buildSearchExpressionForAssetTable( dataViewConditions, "AssetsInTickets" );
                // The ticket part is built with the join token information that
                // AssetAdhocDataSource gives for this table.
                ITicketDataSourceConfiguration.buildSearchPhraseForTicketTable( dataViewConditions, "AssetsInTickets", AssetAdhocDataSource.joinTokenInfoForAssetsInTickets() );
            }
            // The original filter, possibly null, sets the selection formula.
            setSelectionFormula( engine, filter );
            // The JSON of the conditions is the value of the table's "AssetSearchPhraseprompt"
            // parameter.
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
        // Only AssetsInTickets columns are handled; any other column gets null.
        if( filterColumn.startsWith( "AssetsInTickets" ) ){
            // remove table prefix
            String key = filterColumn.substring( "AssetsInTickets".length()+1 );

            // Keys without the asset prefix are ticket attributes, so "AssetsInTickets.x" hands
            // key "x" to getFilterSuggestionsForTickets.
            if( !key.startsWith( "AssetsAdhoc_" ) ){
                // ticket column
                return DataView_TicketsWithUser.getFilterSuggestionsForTickets( key, filterText );
            }
            // remove asset column prefix
            key = key.substring( "AssetsAdhoc_".length() );
            // After both prefixes are removed, "AssetsInTickets.AssetsAdhoc_x" yields field key
            // "x"; keys without a definition return null.
            AssetFieldDefinition def = AssetFields.getFieldDefinitionFor( key );
            if( def != null )
            {
                // Fields without select options are answered through asset search; fields with
                // select options return their option list.
                if ( ! ( def instanceof HasSelectOptions hasSOpts ) )
                {
                    String term = def.getLabel()+":" + filterText;   // add field name to search
                    // The owner field is searched through the user display name tag, with the
                    // field label in parentheses before the typed text.
                    if( def.getFieldKey().equals( AssetFields.FIELD_OWNER.getKey()))
                    {
                        String displayName = UserManager.getInstance().getSearchEngine().getTag( "useraccountdisplayname" ).getDisplayName();
                        term = displayName+"-(" + def.getLabel() + "):" + filterText;
                    }
                    else if( !AssetFields.getFieldFor( key ).getSearchTag().isSuggestedTag() ){
                        // Fields whose search tag is not a suggested tag read values straight from
                        // the asset search engine instead of loadSuggestions.
                        Iterator<String> valuesIterator = AssetManager.getInstance().getSearchEngine().createValuesIterator( AssetFields.getFieldFor( key ).getSearchTag(), true );
                        List<LocalizedKey> result = new ArrayList<>();
                        // Collects at most 50 values that pass a case-insensitive prefix test
                        // against filterText.
                        while( result.size() < 50 && valuesIterator.hasNext()  ) {
                            String next = valuesIterator.next();
                            Object val = next == null ? "" : next.toString();
                            // Parent values are asset GUIDs; the parent asset's name is both the
                            // label and the text that is matched, and assets the user may not
                            // access are skipped.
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
                            } else if( val.toString().toLowerCase().startsWith( filterText.toLowerCase() ) ) {
                                // Other fields use the raw value as both key and label.
                                result.add( new LocalizedKey( val.toString(), val.toString() ) );
                            }
                        }
                        return result;
                    }
                    // Reached for the owner field and for suggested-tag fields; the display name
                    // is used as both value and label.
                    List<SuggestedValue> suggestions = SearchAssets.loadSuggestions( term, ClientTreeSettings.TreeFilter.all );
                    return suggestions.stream().map( sv -> new LocalizedKey( sv.getDisplayName(), sv.getDisplayName() ) ).toList();
                }
                if( filterText.isEmpty() )
                {
                    filterText = null;
                }

                // Returns every select option as a value and label pair, without filtering by
                // filterText.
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
