/*
 * Supplies report data for a TicketFields table that lists, for each requested ticket, one row per
 * shown field with ticket id, label, field key, display value and a 32-pixel icon. Ticket ids come
 * from the first prompt parameter. The current user's page settings (defaults merged first, then
 * the user's own value) decide which fields appear and in what order, and these settings are
 * cached per user account. The result set builds every row on its first next() call, taking the
 * field definitions from the dynamic extension registry and keeping icon bytes in a static cache
 * keyed by field key and value.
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

@InternalApi
public class TicketPageFieldsDataSourceConfiguration extends BaseDataFactory {

    /**
     * Static, so icon bytes are shared across all instances and users; the key is the field key
     * joined directly to the icon value string, e.g. key "status" with value "3" gives "status3".
     */
    private static final MemoryStoreMap<String, byte[]> ICON_CACHE = new MemoryStoreMap<>(30, true);

    /**
     * Visible field keys per user account, written once per account by
     * initVisibilitiesForTicketDetails; this class never updates or removes an entry afterwards,
     * so it keeps using the settings read the first time.
     */
    private static MemoryStoreMap<UserAccount, List<String>> mapVisiblityTicketDetails = new MemoryStoreMap<>(30, false);

    public static final String TABLE_TICKETFIELDS = "TicketFields";

    @Override
    public boolean getReportDataPerInstance() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "Hardcoded for ticket reports")
    public @Nonnull TableData getTableSourceData(@Nonnull TableSource ts) throws ReportException {
        ArrayList<String> columns = new ArrayList<>();
        List<ColumnInfo> cols = getColumns(ts);
        // Column names are those of type 3 in declaration order; rowData in next() fills slots in
        // the order TicketId, Label, FieldKey, Value, Icon.
        cols.stream().filter(c -> c.getColumnType() == 3).forEach(
                c -> columns.add( c.getName() ) );

        List<Number> ticketIDs = new ArrayList<>();
        List<PromptField> prompts = ts.getInputParameters();
        // Only the first prompt is read: an array keeps its Number elements, a single Number gives
        // one id, and anything else yields no ids. There is no try block here, so an exception
        // from reading the prompt propagates to the caller.
        if (!prompts.isEmpty()) {
            PromptField field = prompts.get( 0 );
            Object value = field.getPromptValue();
            if (value instanceof Object[]) {
                ticketIDs =
                    Arrays.stream((Object[]) value).filter(Number.class::isInstance).map(Number.class::cast)
                        .collect(Collectors.toList());
            } else if (value instanceof Number) {
                ticketIDs.add((Number) value);
            }
        }
        // Duplicates and fractional parts vanish here, so 4 and 4.0 count as the single ticket 4.
        Set<Integer> searchResult = ticketIDs.stream().map(e -> e.intValue()).collect(Collectors.toSet());
        SimpleResultSet rs = getResultSet( columns, searchResult );
        return new TableData( rs );
    }

    private SimpleResultSet getResultSet(final ArrayList<String> columns, final Set<Integer> searchResult) {
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        // Without a logged-in user the method returns null before any settings are read.
        if (currentUserAccount == null) {
            return null;
        }
        // Must run before the get below so that the map holds an entry for this account; the list
        // is then captured for the whole result set.
        initVisibilitiesForTicketDetails(currentUserAccount);
        List<String> visibleFieldsDetails = mapVisiblityTicketDetails.get(currentUserAccount);
        SimpleResultSet rs = new SimpleResultSet( columns.toArray( new String[columns.size()] ) )
        {

            private final Iterator<Integer> ids = searchResult.iterator();

            @Override
            @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "Only reading saved icon files")
            public boolean next() throws SQLException {
                if (getRowCount() > 0) {
                    return super.next();
                }
                // Ids with no ticket are skipped. Each ticket found adds all its field rows at
                // once.
                List<TicketFieldDefinition> includedFields =
                    filterAndSortIncludedFieldDefinitions(visibleFieldsDetails);
                // The field list is computed once, so every ticket contributes the same fields in
                // the same order.
                while (ids.hasNext()) {
                    Integer id = ids.next();
                    TicketVO ticket = getTicketForId(id);
                    if (ticket != null) {
                        for (TicketFieldDefinition field : includedFields) {
                            // Value and Icon slots start empty and are filled below.
                            Object[] rowData = new Object[]{id, field.getLabel(), field.getKey(), null, null};
                            String displayValue = field.getDisplayValue(ticket);
                            // For date fields, a non-null plain value replaces the display text
                            // with the long date-time format; a null plain value keeps
                            // getDisplayValue's text.
                            if (field instanceof AbstractTicketFieldDefinitionWithDate) {
                                AbstractTicketFieldDefinitionWithDate f = (AbstractTicketFieldDefinitionWithDate) field;
                                Long plainValue = f.getPlainValue(ticket);
                                if (plainValue != null) {
                                    displayValue = DateTimeUtils.dateTimeToLongFormat(plainValue);
                                }
                            }
                            rowData[3] = displayValue;
                            String valueAsStringForIcon;
                            // valueAsStringForIcon is kept because the empty-row check below uses
                            // it as well as the icon lookup.
                            if (field.supportsIcon()) {
                                valueAsStringForIcon = field.getValueAsStringForIcon(ticket);
                                if (valueAsStringForIcon != null) {
                                    String cacheKey = field.getKey() + valueAsStringForIcon;
                                    byte[] bytes = ICON_CACHE.get(cacheKey);
                                    if (bytes == null) {
                                        // On a cache miss the icon URL is opened and read in full,
                                        // and the bytes are cached. If the URL is missing or
                                        // reading fails, bytes stays null, nothing is cached, and
                                        // a later ticket with the same value tries the lookup
                                        // again.
                                        URL icon = field.getIconForValue(field.getValueAsStringForIcon(ticket), 32);
                                        if (icon != null) {
                                            try (InputStream in = icon.openStream()) {
                                                bytes = IOFunctions.readBytes(in);
                                                ICON_CACHE.put(cacheKey, bytes);
                                            } catch (Exception e) {
                                            }
                                        }
                                    }
                                    rowData[4] = bytes;
                                } else {
                                    rowData[4] = null;
                                }
                            } else {
                                rowData[4] = null;
                                valueAsStringForIcon = null;
                            }
                            // skip empty elements
                            if (StringFunctions.isEmpty(displayValue) && StringFunctions.isEmpty(valueAsStringForIcon)) {
                                continue;
                            }
                            getAllRows().add(rowData);
                        }
                    }
                }
                // Moves onto the first stored row; when no ticket produced a row, this reports
                // that the result set is empty.
                return super.next();
            }
        };
        return rs;
    }

    private void initVisibilitiesForTicketDetails(UserAccount currentUserAccount)
    {
        // Settings are read only once per account; later calls return at once.
        if( mapVisiblityTicketDetails.containsKey( currentUserAccount ) )
        {
            return;
        }
        String pageSettingValueUser = currentUserAccount.getValue( TicketListServerPlugin.USERFIELD_TICKETLIST_PAGESETTING );
        String pageSettingValueDefault = UserFieldsWithClientSettingManager.getInstance()
                .getDefaultValueForUserField( TicketListServerPlugin.USERFIELD_TICKETLIST_PAGESETTING );
        // Default settings are merged first and the user's own value after them; an empty string
        // at either level skips that step.
        PageSettings pageSetting = new PageSettings();
        if( !StringFunctions.isEmpty( pageSettingValueDefault ) )
        {
            pageSetting.merge( new Json().fromJson( pageSettingValueDefault, PageSettings.class ) );
        }
        if( !StringFunctions.isEmpty( pageSettingValueUser ) )
        {
            pageSetting.merge( new Json().fromJson( pageSettingValueUser, PageSettings.class ) );
        }
        // Keeps the keys of entries that are not hidden and have a key, in list order;
        // filterAndSortIncludedFieldDefinitions later sorts fields by this order.
        List<String> collect = FieldDisplayHelper.getHiddenTicketTicketFields( pageSetting ).stream()
                        .filter( f -> !f.isHidden() && f.getTicketFieldKey() != null ).map( f -> f.getTicketFieldKey() )
                        .collect( Collectors.toList() );
        mapVisiblityTicketDetails.put( currentUserAccount, collect );
    }

    public List<TicketFieldDefinition> filterAndSortIncludedFieldDefinitions(List<String> visibleFieldsList)
    {
        // Keeps definitions that are available, whose field key is in the visible list and is not
        // ticketid, subject or attachments, sorted by position in that list. With visible
        // ["priority", "subject", "status"] the result is priority then status.
        List<TicketFieldDefinition> includedFields = getTicketFieldDefinitions();
        ArrayList<String> excludes = new ArrayList<>();
        excludes.add("ticketid");
        excludes.add("subject");
        excludes.add("attachments");
        List<TicketFieldDefinition> collect = includedFields.stream().filter(TicketFieldDefinition::isAvailable)
            .filter(a -> visibleFieldsList.contains(a.getFieldKey())).filter(a -> !excludes.contains(a.getFieldKey()))
            .sorted(Comparator.comparingInt(f -> visibleFieldsList.indexOf(f.getFieldKey()))).collect(Collectors.toList());
        return collect;
    }

    protected TicketVO getTicketForId(Integer id) {
        return TicketManager.getReader().getTicket(id);
    }

    protected IndexSearchEngine<Integer> getSearchEngine() {
        return TicketManager.getReader().getSearchEngine();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull Map<String, TableSourceInfo> getTableSourceInfos(@Nonnull Datasource ds, String catalog)
            throws ReportException {
        // Exposes exactly one table, TicketFields, whatever datasource or catalog is passed.
        return Collections.singletonMap(TABLE_TICKETFIELDS,
                new TableSourceInfo( null, null, TABLE_TICKETFIELDS, 20 ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull List<ColumnInfo> getColumns(@Nonnull TableSource ts) throws ReportException {
        List<ColumnInfo> cols = new ArrayList<>();
        // Any other table identifier gets no columns, and the result set then has no column names
        // either.
        if (ts.getDatabaseIdentifier().equals( TABLE_TICKETFIELDS ) )
        {
            cols.add( new ColumnInfo( "TicketId", 6 ) );
            cols.add( new ColumnInfo( "Label", 11 ) );
            cols.add( new ColumnInfo( "FieldKey", 11 ) );
            cols.add( new ColumnInfo( "Value", 11 ) );
            cols.add( new ColumnInfo( "Icon", 14 ) );

            // Uses the five-argument constructor, unlike the five data columns; rows built in
            // next() hold no value for it.
            cols.add( new ColumnInfo( "ticketid", 6, 1, 4, 0 ) );
        }
        return cols;
    }

    /**
     * @return a list of all {@link TicketFieldDefinition}.
     */
    protected List<TicketFieldDefinition> getTicketFieldDefinitions() {
        // Returns every registered TicketFieldDefinition extension; a subclass may override this
        // to supply a different set of fields.
        List<TicketFieldDefinition> ticketFields =
                DynamicExtensionManager.getInstance().get(TicketFieldDefinition.class);
        return ticketFields;
    }

}
