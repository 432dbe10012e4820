/*
 * Serves helpdesk tickets to the reporting engine as two tables, TicketById and TicketAdhoc.
 * getColumns and getTableSourceData both derive their column list from getColumnPairs, which turns
 * the available ticket field definitions into typed columns. Extensions found through
 * ServerPluginManager can patch those columns, the adhoc search command and individual cell
 * values. getTableSourceData first resolves the prompt parameters into a set of ticket ids through
 * getTicketsByParameter, which applies the current user's read or visibility rules. It then
 * returns a result set that loads each ticket only when the cursor reaches it and computes each
 * cell on request from that ticket.
 */
package com.inet.helpdesk.plugins.reporting.server.datasource;

import com.inet.annotations.InternalApi;
import com.inet.field.Field;
import com.inet.field.fieldtypes.FieldType;
import com.inet.field.fieldtypes.FieldTypeBoolean;
import com.inet.field.fieldtypes.FieldTypeCurrency;
import com.inet.field.fieldtypes.FieldTypeDate;
import com.inet.field.fieldtypes.FieldTypeDouble;
import com.inet.field.fieldtypes.FieldTypeGUID;
import com.inet.field.fieldtypes.FieldTypeInteger;
import com.inet.field.fieldtypes.FieldTypeRating;
import com.inet.field.fieldtypes.FieldTypeSelect_Int;
import com.inet.field.fieldtypes.FieldTypeSelect_String;
import com.inet.field.fieldtypes.FieldTypeString;
import com.inet.field.fieldtypes.FieldTypeTime;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.reporting.HDReporting;
import com.inet.helpdesk.core.reporting.HDReporting.ColumnInfoWithLabel;
import com.inet.helpdesk.core.reporting.TicketDataSourceConfigurationExtension;
import com.inet.helpdesk.core.reporting.server.datasource.ITicketDataSourceConfiguration;
import com.inet.helpdesk.core.reporting.server.dataview.DataViewConditions;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.search.SearchTagBundleSlave;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.core.ticketview.GlobalSearchViewDefinition;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.json.Json;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.Datasource;
import com.inet.report.PromptField;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.TableSource;
import com.inet.report.database.BaseDataFactory;
import com.inet.report.database.ColumnInfo;
import com.inet.report.database.SimpleResultSet;
import com.inet.report.database.TableData;
import com.inet.report.database.TableSourceInfo;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.usersandgroups.api.user.UserManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * A Report Datasource that provides Tickets (using the normal permission model)
 */
@InternalApi
public class TicketDataSourceConfiguration extends BaseDataFactory implements ITicketDataSourceConfiguration
{

    @Override
    public boolean getReportDataPerInstance()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    @Nonnull
    public TableData getTableSourceData( @Nonnull final TableSource ts ) throws ReportException
    {
        // Result-set column names; only pairs whose ColumnInfoWithLabel reports column type 3 are
        // named here.
        ArrayList<String> columns = new ArrayList<>();
        // Build column data
        final List<Entry<String, ColumnInfoWithLabel>> cols = getColumnPairs( ts.getDatabaseIdentifier() );
        cols.stream().filter( c -> c.getValue().getColumnType() == 3 ).forEach( c -> columns.add( c.getValue().getName() ) );

        // Collect the matching ticket ids
        final List<PromptField> prompts = ts.getInputParameters();
        Set<Integer> searchResult;
        // Without any prompt parameters no ids are looked up and the result set has no rows;
        // getTicketsByParameter runs only when at least one prompt exists.
        if( prompts.size() > 0 )
        {
            searchResult = getTicketsByParameter( ts );
        }
        else
        {
            searchResult = Collections.emptySet();
        }
        // Fetched once per table load, so every getObject call consults the same extension list.
        final List<@Nonnull TicketDataSourceConfigurationExtension> extensions = ServerPluginManager.getInstance()
                .get( TicketDataSourceConfigurationExtension.class );
        // The result set stores no cell values: rows are empty placeholders, and values come from
        // the ticket loaded by next().
        SimpleResultSet rs = new SimpleResultSet( columns.toArray( new String[columns.size()] ) )
        {
            // Cursor over the matched ids; it is never reset, so the rows can be walked forward
            // only once.
            private final Iterator<Integer> ids = searchResult.iterator();

            // Ticket of the current row, replaced on each successful next(); getObject reads it,
            // so it is null until next() has returned true.
            private TicketVO ticket;

            /**
             * {@inheritDoc}
             */
            @Override
            public boolean next() throws SQLException
            {
                // Ids whose ticket does not load are skipped; for ids 5 and 7 with ticket 5
                // missing, one row is produced, for ticket 7.
                while( ids.hasNext() )
                {
                    Integer id = ids.next();
                    ticket = TicketManager.getReader().getTicket( id );
                    if( ticket != null )
                    {
                        // An empty row is appended so the base class has a row to advance to; its
                        // cells are never read.
                        getAllRows().add( new Object[0] );
                        return super.next();
                    }
                }
                return false;
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public Object getObject( int columnIndex ) throws SQLException
            {
                // Column indexes are 1-based as in JDBC, so index 1 maps to the first pair of
                // cols.
                Entry<String, ColumnInfoWithLabel> col = cols.get( columnIndex - 1 );
                String key = col.getKey();
                if( key.equals( "ticketownerid" ) )
                {
                    // The owner id is converted through HDUsersAndGroups to an integer user id; a
                    // ticket without an owner gives null.
                    return ticket.getOwnerID() == null ? null : Integer.valueOf( HDUsersAndGroups.getUserID( ticket.getOwnerID() ) );
                }
                if( key.equals( "ticketText" ) )
                {
                    // The ticket text is the text of the ReaStepTextVO for the ticket's initial
                    // ReaStep id, looked up on every call.
                    ReaStepTextVO reaStepText = TicketManager.getReader().getReaStepText( ticket.getInitialReaStepID() );
                    return reaStepText.getText();
                }
                if( key.equals( "ticketTextIsHtml" ) )
                {
                    // Loads the same initial ReaStep text again and reports only whether it has
                    // HTML content.
                    return TicketManager.getReader().getReaStepText( ticket.getInitialReaStepID() ).hasHtmlContent();
                }
                // Extensions are asked after the three built-in keys and before regular fields;
                // the first one whose canHandle accepts the key supplies the value, so no
                // extension can override the keys above.
                for( TicketDataSourceConfigurationExtension ext : extensions )
                {
                    if( ext.canHandle( key ) )
                    {
                        return ext.getColumnData( ticket, key );
                    }
                }

                TicketFieldDefinition def = Tickets.getFieldDefinitionByKey( key );
                Object value;
                // Keys with no Field or Attribute fall through to the definition's display value.
                Field<?> field = getFieldOrAttributeFromKey( key );
                if( field != null )
                {
                    value = ticket.getFieldOrAttributeValue( field );
                    // adhoc search shows the display value for some fields,
                    // other tables convert the known field types
                    boolean ticketOrArchive = ts.getDatabaseIdentifier().equals( "TicketAdhoc" );
                    // ticketOrArchive is true only for the TicketAdhoc table.
                    boolean showDisplayValue = HDReporting.showDisplayValueForField( field );
                    // Raw values are converted for adhoc columns not flagged for display values
                    // and for TicketById columns whose type passes isKnownType; everything else
                    // gets the display value, so a rating field in TicketById returns its display
                    // value.
                    if( (ticketOrArchive && !showDisplayValue) || // do not use
                                                                  // display
                                                                  // value
                        (!ticketOrArchive && isKnownType( field.getFieldType() )) ) // use
                                                                                    // our
                                                                                    // interpretation
                    {
                        // A null raw value is returned as null without conversion.
                        if( value != null )
                        {
                            value = HDReporting.convertFieldValueToReportingValue( value, field );
                        }
                    }
                    else
                    {
                        // Adhoc columns flagged for display values land here, matching the type 11
                        // that getColumnPairs declares for them.
                        value = def.getDisplayValue( ticket );
                    }
                }
                else
                {
                    value = def.getDisplayValue( ticket );
                }

                return value;
            }
        };
        // No ticket is loaded until the consumer calls next().
        return new TableData( rs );
    }

    @Override
    @Nonnull
    public Map<String, TableSourceInfo> getTableSourceInfos( @Nonnull Datasource ds, String catalog )
            throws ReportException
    {
        // A new map is built on each call listing the two served tables; the datasource and
        // catalog arguments are not consulted.
        Map<String, TableSourceInfo> result = new HashMap<>();
        result.put( "TicketById", new TableSourceInfo( null, null, "TicketById", 20 ) );
        result.put( "TicketAdhoc", new TableSourceInfo( null, null, "TicketAdhoc", 20 ) );
        return result;
    }

    @Override
    @Nonnull
    public List<ColumnInfo> getColumns( @Nonnull TableSource ts ) throws ReportException
    {
        String table = ts.getDatabaseIdentifier();
        // Only the two served tables get columns; any other identifier is logged at debug level
        // and yields an empty list instead of an error.
        switch( table )
        {
            case "TicketById":
            case "TicketAdhoc":
                // The column infos follow the getColumnPairs order, and addPromptParameter then
                // appends the table's prompt column, so that column is last.
                List<ColumnInfo> collect = getColumnPairs( table ).stream().map( p -> p.getValue() ).collect( Collectors.toList() );
                addPromptParameter( collect, ts );
                return collect;
        }

        HDLogger.debug( new IllegalArgumentException( "[TicketDataSourceConfiguration] Illegal attempt to getColumns for unknown table " + table ) );
        return List.of();
    }

    /**
     * Field types whose raw values the TicketById table converts through HDReporting instead of
     * using display values; FieldTypeRating is not among them.
     */
    private boolean isKnownType( FieldType<?> fieldType )
    {
        return fieldType instanceof FieldTypeDate || fieldType instanceof FieldTypeTime ||
                fieldType instanceof FieldTypeGUID || fieldType instanceof FieldTypeCurrency ||
                fieldType instanceof FieldTypeDouble || fieldType instanceof FieldTypeString ||
                fieldType instanceof FieldTypeBoolean || fieldType instanceof FieldTypeSelect_String ||
                fieldType instanceof FieldTypeSelect_Int || fieldType instanceof FieldTypeInteger;
    }

    /**
     * Builds the ordered key and column pairs for a table: for TicketAdhoc four fixed columns come
     * first, then one column per usable field definition in priority order, then whatever
     * extensions patch in. The key is the field key that getObject dispatches on; the
     * ColumnInfoWithLabel carries the column name and type code.
     */
    private List<Entry<String, ColumnInfoWithLabel>> getColumnPairs( String table )
    {
        List<Entry<String, ColumnInfoWithLabel>> cols = new ArrayList<>();

        List<TicketFieldDefinition> list = DynamicExtensionManager.getInstance().get( TicketFieldDefinition.class );
        // Definitions are sorted ascending by priority, so priority 10 precedes priority 20; the
        // list returned by the manager is sorted in place.
        Collections.sort( list, ( d1, d2 ) -> d1.getPriority() - d2.getPriority() );

        if( table.equals( "TicketAdhoc" ) )
        {
            cols.add( Map.entry( "ticketownerid",
                                 new ColumnInfoWithLabel( "ticketownerid",
                                                          "ticketownerid",
                                                          6 ) ) );
            cols.add( Map.entry( Tickets.ATTRIBUTE_CLOSE_DATE.getKey(),
                                 new ColumnInfoWithLabel( Tickets.ATTRIBUTE_CLOSE_DATE.getKey(),
                                                          Tickets.ATTRIBUTE_CLOSE_DATE.getLabel(),
                                                          9 ) ) );
            cols.add( Map.entry( "ticketText",
                                 new ColumnInfoWithLabel( "ticketText",
                                                          MSG.getMsg( "column_ticketText" ),
                                                          11 ) ) );
            cols.add( Map.entry( "ticketTextIsHtml",
                                 new ColumnInfoWithLabel( "ticketTextIsHtml",
                                                          "ticketTextIsHtml",
                                                          8 ) ) );
        }

        for( TicketFieldDefinition fieldDef : list )
        {
            // Definitions without a display type or not currently available produce no column, so
            // getObject never receives their keys.
            if( fieldDef.getDisplayType() == null || !fieldDef.isAvailable() )
            {
                continue;
            }
            Field<?> field = getFieldOrAttributeFromKey( fieldDef.getKey() );

            // show display value for adhoc for some transaction fields
            boolean ticketOrArchive = table.equals( "TicketAdhoc" );
            // Adhoc fields flagged for display values become type 11 columns named by display
            // name, matching getObject, which returns the display value for them.
            boolean showDisplayValue = HDReporting.showDisplayValueForField( field );
            if( ticketOrArchive && showDisplayValue )
            {
                cols.add( Map.entry( fieldDef.getKey(),
                                     new ColumnInfoWithLabel( fieldDef.getKey(),
                                                              fieldDef.getDisplayName(),
                                                              11 ) ) );
                continue;
            }

            // we have to check if is dynamic field definition:
            int reportFieldType;
            // Keys with no Field or Attribute get type 11; otherwise dates split into 15 with time
            // and 9 without, strings, select-strings, GUIDs and unmatched types get 11, integers,
            // select-ints, doubles and ratings 6, booleans 8, times 10 and currency 7.
            if( field == null )
            {
                // taken from configurable field definition
                reportFieldType = 11;
            }
            else if( field.getFieldType() instanceof FieldTypeDate )
            {
                // Diff their behavior on the UI-Level
                if( ((FieldTypeDate)field.getFieldType()).isDateWithTime() )
                {
                    reportFieldType = 15;
                }
                else
                {
                    reportFieldType = 9;
                }
            }
            else if( field.getFieldType() instanceof FieldTypeString )
            {
                reportFieldType = 11;
            }
            else if( field.getFieldType() instanceof FieldTypeBoolean )
            {
                reportFieldType = 8;
            }
            else if( field.getFieldType() instanceof FieldTypeInteger )
            {
                reportFieldType = 6;
            }
            else if( field.getFieldType() instanceof FieldTypeSelect_Int )
            {
                reportFieldType = 6;
            }
            else if( field.getFieldType() instanceof FieldTypeSelect_String )
            {
                reportFieldType = 11;
            }
            else if( field.getFieldType() instanceof FieldTypeGUID )
            {
                reportFieldType = 11;
            }
            else if( field.getFieldType() instanceof FieldTypeTime )
            {
                reportFieldType = 10;
            }
            else if( field.getFieldType() instanceof FieldTypeCurrency )
            {
                reportFieldType = 7;
            }
            else if( field.getFieldType() instanceof FieldTypeDouble )
            {
                reportFieldType = 6;
            }
            else if( field.getFieldType() instanceof FieldTypeRating )
            {
                reportFieldType = 6;
            }
            else
            {
                reportFieldType = 11;
            }

            // TicketById names columns by field key and TicketAdhoc by label, while the pair key
            // stays the field key in both cases.
            String columnName = table.equals( "TicketById" ) ? fieldDef.getKey() : fieldDef.getLabel();

            cols.add( Map.entry( fieldDef.getKey(),
                                 new ColumnInfoWithLabel( fieldDef.getKey(), columnName, reportFieldType ) ) );

        }

        /* Extend the ticket with other/additional columns. */
        ServerPluginManager.getInstance().get( TicketDataSourceConfigurationExtension.class ).forEach( ext -> ext.patchColumns( cols ) );
        // The returned list already holds the extensions' patches, applied in place after all
        // built-in columns were added.
        return cols;
    }

    /**
     * Get a ticket Field or Attribute by its Key.
     *
     * @param fieldKey the key of the Field or Attribute
     * @return the Field or Attribute or null if there is no such
     */
    private Field<?> getFieldOrAttributeFromKey( @Nonnull String fieldKey )
    {
        // Lookup order is field, then attribute, then the ticketid key mapped to
        // ATTRIBUTE_TICKET_ID; null when none matches.
        Field<?> field = Tickets.getFieldByKey( fieldKey );
        if( field == null )
        {
            field = Tickets.getAttributeByKey( fieldKey );
            if( field == null )
            {
                if( fieldKey.equals( "ticketid" ) )
                {
                    field = Tickets.ATTRIBUTE_TICKET_ID;
                }
            }
        }
        return field;
    }

    /**
     * build Search command and filter ticket ids with this.
     *
     * @return ids of allowed tickets
     * @throws ReportException if the table is unknown
     */
    private Set<Integer> getTicketsByParameter( TableSource ts ) throws ReportException
    {
        // A null identifier, or one naming neither served table, ends in the TableNotFound report
        // exception at the bottom.
        String databaseIdentifier = ts.getDatabaseIdentifier();
        if( databaseIdentifier != null )
        {
            if( "TicketById".equals( databaseIdentifier ) )
            {
                // TicketById uses the first input parameter regardless of its name; its value may
                // be any Number and is truncated to int, so 42L becomes 42.
                PromptField promptField = ts.getInputParameters().get( 0 );
                Object value = promptField.getValue();
                Integer ticketId = value == null ? null : Integer.valueOf( ((Number)value).intValue() );
                // The single id is returned only if the current user may read that ticket; a null
                // value or a denied ticket yields an empty set and therefore zero rows.
                if( ticketId != null &&
                    TicketManager.getTicketPermissionChecker().checkCurrentUserCanReadTicket( ticketId ) )
                {
                    return Set.of( ticketId );
                }
                return Set.of();
            }
            if( "TicketAdhoc".equals( databaseIdentifier ) )
            {
                // Only the parameter named TicketSearchPhrase counts, the name addPromptParameter
                // declares; without it the table is empty.
                Optional<PromptField> promptField = ts.getInputParameters().stream().
                        filter( f -> f.getName().equals( "TicketSearchPhrase" ) ).findFirst();
                if( promptField.isPresent() )
                {
                    Object value = promptField.get().getValue();
                    // The value is cast to String and parsed as JSON into DataViewConditions; a
                    // null parse result gives no tickets.
                    String json = (String)value;
                    DataViewConditions filter = new Json().fromJson( json,
                                                                     DataViewConditions.class );
                    if( filter == null )
                    {
                        return Set.of();
                    }

                    // Resolves condition keys in the same order as getFieldOrAttributeFromKey:
                    // field, then attribute, then ticketid; null for anything else.
                    Function<String, Field<?>> hasSearchtag = c -> {
                        TicketField<Object> field = Tickets.getFieldByKey( c );
                        if( field != null )
                        {
                            return field;
                        }
                        TicketAttribute<Object> att = Tickets.getAttributeByKey( c );
                        if( att != null )
                        {
                            return att;
                        }
                        if( "ticketid".equals( c ) )
                        {
                            // something special because it is not found in Tickets.ATTRIBUTE with the key here
                            return Tickets.ATTRIBUTE_TICKET_ID;
                        }
                        return null;
                    };

                    // The user's conditions become a single AND expression built by HDReporting
                    // for the TicketAdhoc table.
                    AndSearchExpression expression = HDReporting.buildSearchPhraseExpression( filter,
                                                                                              "TicketAdhoc",
                                                                                              hasSearchtag,
                                                                                              TicketManager.getReader()
                                                                                                      .getSearchEngine() );
                    SearchCommand searchCommand = new SearchCommand( new SearchExpression[] { expression } );
                    // Further expressions are appended to the command after the conditions: the
                    // tickets visible to the current account in the thread's locale, when one is
                    // returned, and then the bundleslave condition.
                    OrSearchExpression globalSearchExpressionForAllVisibleTickets = GlobalSearchViewDefinition.getGlobalSearchExpressionForAllVisibleTickets( UserManager.getInstance()
                            .getCurrentUserAccountID(), ClientLocale.getThreadLocale(), false );
                    if( globalSearchExpressionForAllVisibleTickets != null )
                    {
                        searchCommand.getSearchExpression().add( globalSearchExpressionForAllVisibleTickets );
                    }
                    // don't add search results which should already bundled
                    searchCommand.getSearchExpression()
                            .add( new SearchCondition( "bundleslave",
                                                       SearchCondition.SearchTermOperator.Equals,
                                                       SearchTagBundleSlave.FALSE ) );
                    // Extensions adjust the finished command last, so they see the visibility and
                    // bundleslave expressions already in place.
                    ServerPluginManager.getInstance().get( TicketDataSourceConfigurationExtension.class )
                            .forEach( ext -> ext.patchSearchCommand( searchCommand ) );
                    // The engine's simpleSearch result is returned directly as the id set that
                    // getTableSourceData iterates.
                    return TicketManager.getReader().getSearchEngine().simpleSearch( searchCommand );
                }
                return Set.of();
            }
        }
        throw ReportExceptionFactory.createReportException( ReportErrorCode.TableNotFound,
                                                            ts.getDatabaseIdentifier() );
    }

    /**
     * Adds the prompt parameter column for the given table.
     *
     * @param cols the columns to add the prompt parameter to
     * @param ts the table source
     */
    private void addPromptParameter( List<ColumnInfo> cols, TableSource ts ) throws ReportException
    {
        // The prompt column names match what getTicketsByParameter reads: TicketAdhoc looks up
        // TicketSearchPhrase by name, while TicketById reads its first parameter by position;
        // other tables get no prompt column.
        if( ts.getDatabaseIdentifier().equals( "TicketById" ) )
        {
            cols.add( new ColumnInfo( "TicketId", 6, 1, 4, 0 ) );
        }
        else if( ts.getDatabaseIdentifier().equals( "TicketAdhoc" ) )
        {
            cols.add( new ColumnInfo( "TicketSearchPhrase", 11, 1, 12, 0 ) );
        }
    }
}
