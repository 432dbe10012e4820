/*
 * Supplies a report engine with one table, TicketFields, where each row pairs a ticket id with the
 * label, key, display value and icon of one visible owner field. getTableSourceData reads the
 * ticket ids from the first prompt parameter, and getResultSet wraps them in a result set that
 * builds rows lazily: each next call pulls ids until a ticket yields at least one row, then hands
 * off to the superclass's stored rows. Which fields appear comes from the current user's page
 * settings merged over the default, computed once per user account and kept in a shared map. Icon
 * bytes are cached the same way, across all instances.
 */
package com.inet.helpdesk.plugins.ticketlist.server.datasource;

import com.inet.annotations.InternalApi;
import com.inet.cache.MemoryStoreMap;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.AbstractTicketFieldDefinitionWithDate;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.DateTimeUtils;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.server.data.PageSettings;
import com.inet.helpdesk.plugins.ticketlist.server.event.FieldDisplayHelper;
import com.inet.helpdesk.usersandgroups.ui.UserFieldsWithClientSettingManager;
import com.inet.lib.json.Json;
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
 * Datasource for ticketdetail reports.
 */
@InternalApi
public class TicketPageUserDataSourceConfiguration extends BaseDataFactory {

    /**
     * Icon bytes keyed by field key followed by the icon value string, shared by every instance. A
     * load that fails stores nothing, so the next row with the same key tries the URL again.
     */
    private static final MemoryStoreMap<String, byte[]> ICON_CACHE = new MemoryStoreMap<>(30, true);

    /**
     * Visible owner field keys per user account, filled by initVisibilitiesForTicketDetails and
     * read by getResultSet.
     */
    private static MemoryStoreMap<UserAccount, List<String>> mapVisiblityTicketDetails =
            new MemoryStoreMap<>(30, false);

    public static final String TABLE_TICKETFIELDS = "TicketFields";

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getReportDataPerInstance() {
        // each instance generates its own report data
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressFBWarnings( value = "URLCONNECTION_SSRF_FD", justification = "Hardcoded for ticket reports" )
    public @Nonnull TableData getTableSourceData( @Nonnull TableSource ts ) throws ReportException
    {
        // Collects, in getColumns order, the names of the columns whose column type is 3; these
        // become the result set's column names, and rows are filled by position against them.
        ArrayList<String> columns = new ArrayList<>();
        List<ColumnInfo> cols = getColumns( ts );
        cols.stream()
            .filter( c -> c.getColumnType() == 3 )
            .forEach( c -> columns.add( c.getName() ) );

        // Stays empty when there is no prompt or the prompt value is neither an array nor a
        // Number, so the result set then yields no rows.
        List<Number> ticketIDs = new ArrayList<>();
        List<PromptField> prompts = ts.getInputParameters();
        if( !prompts.isEmpty() )
        {
            PromptField field = prompts.get( 0 );
            Object value = field.getPromptValue();
            if( value instanceof Object[] )
            {
                // Array elements that are not Numbers are dropped silently rather than failing the
                // report.
                ticketIDs = Arrays.stream( (Object[])value )
                        .filter( Number.class::isInstance )
                        .map( Number.class::cast )
                        .collect( Collectors.toList() );
            }
            else if( value instanceof Number )
            {
                ticketIDs.add( (Number)value );
            }
        }

        // A set removes duplicate ids, so ticket 7 passed twice yields its rows once; the set
        // gives no guaranteed order, so tickets need not appear in prompt order.
        Set<Integer> searchResult = ticketIDs.stream()
                .map( Number::intValue )
                .collect( Collectors.toSet() );

        SimpleResultSet rs = getResultSet( columns, searchResult );
        return new TableData( rs );

    }

    private SimpleResultSet getResultSet( ArrayList<String> columns, Set<Integer> searchResult )
    {
        // Without a logged-in user this returns null instead of a result set, and no visibility
        // settings are computed.
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        if( currentUserAccount == null )
        {
            return null;
        }
        // Must run before the get below so the user's entry exists in the map.
        initVisibilitiesForTicketDetails( currentUserAccount );

        List<String> visibleFieldsDetails = mapVisiblityTicketDetails.get( currentUserAccount );
        {

            // Rows are not built up front: next() fills getAllRows() on demand, so ticket loading
            // happens while the report reads.
            SimpleResultSet rs = new SimpleResultSet( columns.toArray( new String[columns.size()] ) )
            {
                /**
                 * Store the iterator as final variable to keep the initial set of ids
                 */
                private final Iterator<Integer> ids = searchResult.iterator();

                @Override
                @SuppressFBWarnings( value = "URLCONNECTION_SSRF_FD", justification = "Only reading saved icon files" )
                public boolean next() throws SQLException
                {
                    // Once all ids are read, next() only walks the stored rows.
                    if( !ids.hasNext() )
                    {
                        // All ids are consumed; the superclass walks whatever rows are still
                        // stored.
                        return super.next();
                    }
                    else
                    {
                        // Keeps taking ids until one ticket adds a row the superclass can return;
                        // an id with no ticket or no non-empty fields moves straight on to the
                        // next id.
                        while( ids.hasNext() )
                        {
                            Integer id = ids.next();
                            TicketVO ticket = getTicketForId( id );
                            if( ticket != null )
                            {
                                // Recomputed for each ticket from the same key list, so each
                                // ticket gets its fields in the user's configured order.
                                List<TicketFieldDefinition> includedFields =
                                        filterAndSortIncludedFieldDefinitions( visibleFieldsDetails );
                                for( TicketFieldDefinition field : includedFields )
                                {
                                    // Slots match the first five getColumns entries: TicketId,
                                    // Label, FieldKey, Value, Icon.
                                    Object[] rowData = new Object[5];
                                    rowData[0] = id;
                                    rowData[1] = field.getLabel();
                                    rowData[2] = field.getKey();
                                    String displayValue = field.getDisplayValue( ticket );
                                    // Date fields show the long date-time format of their plain
                                    // value; when the plain value is null the field's own display
                                    // value is kept.
                                    if( field instanceof AbstractTicketFieldDefinitionWithDate )
                                    {
                                        Long plainValue =
                                                ((AbstractTicketFieldDefinitionWithDate)field).getPlainValue(
                                                                                                                    ticket );
                                        if( plainValue != null )
                                        {
                                            displayValue = DateTimeUtils.dateTimeToLongFormat( plainValue );
                                        }
                                    }
                                    rowData[3] = displayValue;

                                    // Icon stays null for fields without icon support or without
                                    // an icon value.
                                    rowData[4] = null;
                                    String valueAsStringForIcon = null;
                                    if( field.supportsIcon() )
                                    {
                                        valueAsStringForIcon = field.getValueAsStringForIcon( ticket );
                                        if( valueAsStringForIcon != null )
                                        {
                                            // For example field key "priority" with icon value "3"
                                            // gives the cache key "priority3".
                                            String cacheKey = field.getKey() + valueAsStringForIcon;
                                            byte[] bytes = ICON_CACHE.get( cacheKey );
                                            if( bytes == null )
                                            {
                                                // Asks the field for its icon at size 32; a null URL
                                                // or a failed read leaves bytes null, so the row
                                                // carries no icon and nothing is cached.
                                                URL icon = field.getIconForValue( field.getValueAsStringForIcon(
                                                                                                                ticket ),
                                                                                  32 );
                                                if( icon != null )
                                                {
                                                    try (InputStream in = icon.openStream())
                                                    {
                                                        bytes = IOFunctions.readBytes( in );
                                                        ICON_CACHE.put( cacheKey, bytes );
                                                    }
                                                    catch( Exception e )
                                                    {
                                                        // unable to load icon
                                                    }
                                                }
                                            }
                                            rowData[4] = bytes;
                                        }
                                    }

                                    // A field is kept if it has a display value or an icon value;
                                    // a field with neither produces no row.
                                    if( !StringFunctions.isEmpty( displayValue )
                                        || !StringFunctions.isEmpty( valueAsStringForIcon ) )
                                    {
                                        getAllRows().add( rowData );
                                    }
                                }
                                // send data via report once a row is ready; a ticket that gave none goes on to the next id
                                if( super.next() )
                                {
                                    return true;
                                }
                            }
                        }
                    }

                    // Reached when no remaining id yields a row; the superclass then decides
                    // whether a row is left.
                    return super.next();
                }
            };
            return rs;
        }

    }

    /**
     * Computes the visible owner field keys for an account on first use; later calls return the
     * stored list from the map.
     */
    private List<String> initVisibilitiesForTicketDetails( UserAccount userAccount ) {


        return mapVisiblityTicketDetails.computeIfAbsent( userAccount , ua -> {

            // The user's own setting is merged after the default, so the default forms the base
            // and the user's values are applied on top.
            String pageSettingValueUser = ua.getValue( TicketListServerPlugin.USERFIELD_TICKETLIST_PAGESETTING );
            String pageSettingValueDefault = UserFieldsWithClientSettingManager.getInstance()
                    .getDefaultValueForUserField( TicketListServerPlugin.USERFIELD_TICKETLIST_PAGESETTING );
            PageSettings pageSetting = new PageSettings();
            if( !StringFunctions.isEmpty( pageSettingValueDefault ) )
            {
                pageSetting.merge( new Json().fromJson( pageSettingValueDefault, PageSettings.class ) );
            }
            if( !StringFunctions.isEmpty( pageSettingValueUser ) )
            {
                pageSetting.merge( new Json().fromJson( pageSettingValueUser, PageSettings.class ) );
            }

            // the owner fields are only listed if the ticket fields contain the owner column
            if( !FieldDisplayHelper.getHiddenTicketTicketFields( pageSetting )
                    .stream()
                    .anyMatch( f -> "ownerid".equalsIgnoreCase( f.getTicketFieldKey() ) ) )
            {
                // When no available ticket column has the key "ownerid" (compared
                // case-insensitively), the list is empty and reports get no rows for this user;
                // the hidden flag is not checked here, only the column's presence.
                return new ArrayList<>();
            }

            // Keeps owner fields that are not hidden and have a key, in the helper's order: saved
            // entries first, then remaining available columns.
            List<String> collect = FieldDisplayHelper.getHiddenTicketOwnerFields( pageSetting )
                    .stream()
                    .filter( f -> !f.isHidden() && f.getTicketFieldKey() != null )
                    .map( f -> f.getTicketFieldKey() )
                    .collect( Collectors.toList() );
            return collect;
        } );
    }

    /**
     * Returns the available field definitions whose keys are in the given list, in the order of that list.
     * @param visibleFieldsList the keys of the visible fields
     * @return the filtered and sorted field definitions
     */
    public List<TicketFieldDefinition> filterAndSortIncludedFieldDefinitions( List<String> visibleFieldsList )
    {
        // Keeps available definitions whose key is in the list and sorts them by list position;
        // for the list [b, a], b comes before a. If a key occurs twice, indexOf uses its first
        // position. Definitions whose key is missing from the list are dropped.
        List<TicketFieldDefinition> includedFields = getTicketFieldDefinitions();
        List<TicketFieldDefinition> collect = includedFields.stream()
                .filter( TicketFieldDefinition::isAvailable )
                .filter( a -> visibleFieldsList.contains( a.getFieldKey() ) )
                .sorted( Comparator.comparingInt( f -> visibleFieldsList.indexOf( f.getFieldKey() ) ) )
                .collect( Collectors.toList() );
        return collect;
    }

    protected TicketVO getTicketForId( Integer id )
    {
        // A null result makes next() skip this id without producing rows.
        return TicketManager.getReader().getTicket( id );
    }

    protected IndexSearchEngine<Integer> getSearchEngine()
    {
        return TicketManager.getReader().getSearchEngine();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull Map<String, TableSourceInfo> getTableSourceInfos( @Nonnull Datasource ds, String catalog ) throws ReportException
    {
        // Only one table is published, so getColumns recognises only TICKETFIELDS.
        return Collections.singletonMap( TABLE_TICKETFIELDS, new TableSourceInfo( null, null, TABLE_TICKETFIELDS, 20 ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull List<ColumnInfo> getColumns( @Nonnull final TableSource ts ) throws ReportException
    {
        final List<ColumnInfo> cols = new ArrayList<>();
        // Any other table identifier gets an empty column list, so getTableSourceData then builds
        // a result set with no columns.
        if( ts.getDatabaseIdentifier().equals( TABLE_TICKETFIELDS ) )
        {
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
        // All registered TicketFieldDefinition extensions; filterAndSortIncludedFieldDefinitions
        // narrows this down per user.
        List<TicketFieldDefinition> ticketFields =
                DynamicExtensionManager.getInstance().get( TicketFieldDefinition.class );
        return ticketFields;
    }

}
