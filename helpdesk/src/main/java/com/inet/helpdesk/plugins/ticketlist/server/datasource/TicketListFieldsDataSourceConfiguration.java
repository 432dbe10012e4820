/*
 * Supplies a report data source whose TicketFields table lists, for each requested ticket, one row
 * per ticket field shown in the current user's ticket list layout. Each row holds the ticket ID,
 * the field label, the field key, the display value and optional icon bytes. getTableSourceData
 * reads ticket IDs from the first prompt. getResultSet first records the user's visible column
 * keys in a static per-user map, then builds a result set whose first next() call fills every row.
 * Field definitions come from the dynamic extension registry and are filtered and ordered by
 * filterAndSortIncludedFieldDefinitions. Icons are read once per field key and value, then kept in
 * a static cache that all users share.
 */
package com.inet.helpdesk.plugins.ticketlist.server.datasource;

import com.inet.annotations.InternalApi;
import com.inet.cache.MemoryStoreMap;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.AbstractTicketFieldDefinitionWithDate;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.DateTimeUtils;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout.TicketListColumnDescription;
import com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout.TicketListLayoutDescription;
import com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout.TicketListLayoutManager;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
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
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.InputStream;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * {@link TicketListFieldsDataSourceConfiguration} is a {@link BaseDataFactory} that provides the fields
 * from the ticket list
 */
@InternalApi
public class TicketListFieldsDataSourceConfiguration extends BaseDataFactory {

    /**
     * Shared by all users and requests; keys are field key plus icon value string, so key "status"
     * with value "3" is stored under "status3".
     */
    private static final MemoryStoreMap<String, byte[]> ICON_CACHE = new MemoryStoreMap<>( 30, true );

    /**
     * Holds the ordered visible column keys per user account. An entry is only written when
     * absent, so later layout changes are not seen while the entry stays in the map.
     */
    private static MemoryStoreMap<UserAccount, ArrayList<String>> mapVisiblityTicketList =
            new MemoryStoreMap<>( 30, false );


    public static final String TABLE_TICKETFIELDS = "TicketFields";

    public boolean getReportDataPerInstance() {
        return true;
    }


    @SuppressFBWarnings( value = "URLCONNECTION_SSRF_FD", justification = "Hardcoded for ticket reports" )
    @Nonnull
    public TableData getTableSourceData( @Nonnull TableSource ts ) throws ReportException {
        ArrayList<String> columns = new ArrayList<>();
        List<ColumnInfo> cols = getColumns( ts );
        // As in the status table source, only columns whose getColumnType() is 3 become result set
        // column names.
        cols.stream().filter( c -> c.getColumnType() == 3 ).forEach( c -> columns.add( c.getName() ) );

        List<Number> ticketIDs = new ArrayList<>();
        List<PromptField> prompts = ts.getInputParameters();
        if( !prompts.isEmpty() ) {
            PromptField field = prompts.get( 0 );
            Object value = field.getPromptValue();
            if( value instanceof Object[] ) {
                ticketIDs = Arrays.stream( (Object[])value )//
                        .filter( Number.class::isInstance )//
                        .map( Number.class::cast )//
                        .collect( Collectors.toList() );
            } else if( value instanceof Number ) {
                ticketIDs.add( (Number)value );
            }
        }
        // A set removes duplicate IDs, so each ticket contributes its field rows once, in the
        // set's unspecified iteration order.
        Set<Integer> searchResult = ticketIDs.stream().map( Number::intValue ).collect( Collectors.toSet() );
        SimpleResultSet rs = getResultSet( columns, searchResult );
        return new TableData( rs );
    }

    /**
     * @return the result set with the needed columns
     */
    protected SimpleResultSet getResultSet( ArrayList<String> columns, Set<Integer> searchResult ) {
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        if( currentUserAccount == null ) {
            // Field rows depend on the user's layout, so no result set is built without a
            // logged-in user.
            return null;
        }

        // Collect the visible columns of the user if not done yet
        initVisibilitiesForTicketList( currentUserAccount );

        // The columns that shall be displayed
        List<String> listTicketFieldVisibility = mapVisiblityTicketList.get( currentUserAccount );
        SimpleResultSet rs = new SimpleResultSet( columns.toArray( new String[columns.size()] ) ) {

            private final Iterator<Integer> ids = searchResult.iterator();

            @Override
            @SuppressFBWarnings( value = "URLCONNECTION_SSRF_FD", justification = "Only reading saved icon files" )
            public boolean next() throws SQLException {
                // All rows are built on the first call; later calls only move the cursor.
                if( getRowCount() > 0 ) {
                    return super.next();
                }

                // Filtering and sorting runs once per result set, not once per ticket.
                List<TicketFieldDefinition> includedFields = filterAndSortIncludedFieldDefinitions( listTicketFieldVisibility );
                // Get the next ID that is available
                while( ids.hasNext() ) {
                    Integer id = ids.next();
                    TicketVO ticket = getTicketForId( id );
                    if( ticket == null ) {
                        continue;
                    }

                    // Each ticket yields up to one row per included field. With 2 tickets and 3
                    // fields, one of them with an empty value, next() adds 5 rows.
                    for (TicketFieldDefinition field: includedFields) {
                        // TicketID, Label, FieldKey, Value, Icon
                        Object[] rowData = new Object[5];
                        rowData[0] = id;
                        rowData[1] = field.getLabel();
                        rowData[2] = field.getKey();

                        String displayValue = field.getDisplayValue( ticket );
                        // Date fields whose plain value is present show the long date-time format
                        // instead of their default display value.
                        if (field instanceof AbstractTicketFieldDefinitionWithDate) {
                            Long plainValue = ( (AbstractTicketFieldDefinitionWithDate)field ).getPlainValue( ticket );
                            if (plainValue !=null) {
                                displayValue = DateTimeUtils.dateTimeToLongFormat( plainValue );
                            }
                        }
                        rowData[3] = displayValue;

                        // If icon not supported - NULL value
                        rowData[4] = null;
                        if( field.supportsIcon() ) {
                            String valueAsStringForIcon = field.getValueAsStringForIcon( ticket );
                            if( valueAsStringForIcon != null ) {
                                String cacheKey = field.getKey() + valueAsStringForIcon;
                                byte[] bytes = ICON_CACHE.get( cacheKey );
                                // On a cache miss the icon is read from its URL and cached. A
                                // failed read leaves bytes null and caches nothing, so the next
                                // lookup tries again.
                                if( bytes == null ) {
                                    URL icon = field.getIconForValue( field.getValueAsStringForIcon( ticket ), 32 );
                                    if( icon != null ) {
                                        try( InputStream in = icon.openStream() ) {
                                            bytes = IOFunctions.readBytes( in );
                                            ICON_CACHE.put( cacheKey, bytes );
                                        } catch( Exception e ) {
                                            // ignore, no icon
                                        }
                                    }
                                }
                                // If no icon found - null value
                                rowData[4] = bytes;
                            }
                        }

                        // Add row to result-set if there is a value
                        if( !StringFunctions.isEmpty( displayValue ) ) {
                            // The emptiness check applies to the final display value, so a date
                            // field with an empty default text still gets a row when its plain
                            // value is set.
                            getAllRows().add( rowData );
                        }
                    }
                }

                // If all ID's were read
                return super.next();
            }
        };
        return rs;
    }

    /**
     * Save visibility of ticket list to a list
     */
    protected void initVisibilitiesForTicketList( UserAccount userAccount ) {
        // Returns early once the user has an entry, so the layout is read at most once while that
        // entry stays cached.
        if (mapVisiblityTicketList.containsKey( userAccount ))
        {
            return;
        }

        // List of visible columns
        ArrayList<String> visibleCols = new ArrayList<>();

        // Get the current layout for user
        TicketListLayoutDescription currentLayout = TicketListLayoutManager.getInstance()
                .getCurrentLayout( userAccount.getID() );

        // Prepare the list of visible columns for the report
        List<TicketListColumnDescription> columnsNames = new ArrayList<>();
        // Fill columns
        if( currentLayout.getIdentifierColumns() != null && currentLayout.getIdentifierColumns().size() > 0 ) {
            // Identifier, fixed and additional columns are appended in that order; this order
            // later decides the field order in each ticket's rows. Null or empty groups are
            // skipped.
            columnsNames.addAll( currentLayout.getIdentifierColumns() );
        }
        if( currentLayout.getFixedColumns() != null && currentLayout.getFixedColumns().size() > 0 ) {
            columnsNames.addAll( currentLayout.getFixedColumns() );
        }
        if( currentLayout.getAdditionalColumns() != null && currentLayout.getAdditionalColumns().size() > 0 ) {
            columnsNames.addAll( currentLayout.getAdditionalColumns() );
        }

        // Put the visible field names to the list
        columnsNames.forEach( col -> {
            // Stores each column's key; these keys are later matched against getFieldKey() of the
            // field definitions.
            visibleCols.add( col.getKey() );
        } );

        mapVisiblityTicketList.put( userAccount, visibleCols );
    }

    /**
     * Return a sorted list of ticket fields that should be included in the report
     */
    public List<TicketFieldDefinition> filterAndSortIncludedFieldDefinitions( List<String> visibleFieldsList )
    {
        // Get all ticket fields
        List<TicketFieldDefinition> includedFields = getTicketFieldDefinitions();

        // Do not show fields that are already in table:
        // ID, subject, attachments and preview
        ArrayList<String> excludes = new ArrayList<>();
        // These keys are excluded from the field list.
        excludes.add( "ticketid" );
        excludes.add( "subject" );
        excludes.add( "attachments" );
        excludes.add( "preview" );

        // Keeps available fields whose key is in the visible list, then orders them by their
        // position there. For example, visible ["status", "subject", "priority"] with definitions
        // priority, status and subject gives status, then priority. A key listed twice sorts by
        // its first position.
        return includedFields.stream()
                // Don't include fields that are not available
                .filter( TicketFieldDefinition::isAvailable )
                // Don't show fields that are not visible in ticket list
                .filter( a -> visibleFieldsList.contains( a.getFieldKey() ) )
                // Don't show the excluded fields
                .filter( a -> !excludes.contains( a.getFieldKey() ) )
                // Sort the fields
                .sorted( Comparator
                        .comparingInt( f -> visibleFieldsList.indexOf( f.getFieldKey() ) ) )
                .collect( Collectors.toList() );
    }

    /**
     * Override point for the ticket lookup; a null result makes next() skip that ID.
     */
    protected TicketVO getTicketForId( Integer id ) {
        return TicketManager.getReader().getTicket( id );
    }

    protected IndexSearchEngine<Integer> getSearchEngine() {
        return TicketManager.getReader().getSearchEngine();
    }


    @Nonnull
    public Map<String, TableSourceInfo> getTableSourceInfos( @Nonnull Datasource ds, String catalog )
            throws ReportException {
        // Reports expose exactly one table, named by TABLE_TICKETFIELDS.
        return Collections.singletonMap( TABLE_TICKETFIELDS, new TableSourceInfo( null, null, TABLE_TICKETFIELDS, 20 ) );
    }


    @Nonnull
    public List<ColumnInfo> getColumns( @Nonnull TableSource ts ) throws ReportException {
        List<ColumnInfo> cols = new ArrayList<>();
        // Other table identifiers get no columns.
        if( ts.getDatabaseIdentifier().equals( TABLE_TICKETFIELDS ) ) {
            // The first five columns line up with rowData indices 0 to 4 as next() fills them.
            cols.add( new ColumnInfo( "TicketId", 6 ) );
            cols.add( new ColumnInfo( "Label", 11 ) );
            cols.add( new ColumnInfo( "FieldKey", 11 ) );
            cols.add( new ColumnInfo( "Value", 11 ) );
            cols.add( new ColumnInfo( "Icon", 14 ) );
            cols.add( new ColumnInfo( "ticketid", 6, 1, 4, 0 ) );
        }
        return cols;
    }

    protected List<TicketFieldDefinition> getTicketFieldDefinitions()
    {
        // Returns every registered TicketFieldDefinition extension;
        // filterAndSortIncludedFieldDefinitions narrows them down to the user's visible fields.
        List<TicketFieldDefinition> ticketFields =
                DynamicExtensionManager.getInstance().get( TicketFieldDefinition.class );
        return ticketFields;
    }
}
