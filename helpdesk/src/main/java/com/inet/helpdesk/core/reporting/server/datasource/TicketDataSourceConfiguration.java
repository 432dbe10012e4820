/*
 * Exposes helpdesk tickets to the reporting engine as three tables: TicketById, TicketsAll and
 * TicketAdhoc. Column lists come from getColumnPairs, which sorts the registered ticket field
 * definitions by priority, maps each field's type to a report type code and lets plugin extensions
 * patch the result. getColumns then adds a prompt parameter column for the tables that need one.
 * When data is requested, getTicketsFor turns the table name into a set of ticket IDs, either
 * through a permission check or through a search limited to what the current user can see.
 * getTableSourceData wraps those IDs and the same column pairs in a TicketDataResultSet.
 */
package com.inet.helpdesk.core.reporting.server.datasource;

import com.inet.annotations.InternalApi;
import com.inet.field.Field;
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
import com.inet.helpdesk.core.reporting.TicketDataSourceConfigurationExtension;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.search.SearchTagBundleSlave;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.core.ticketview.GlobalSearchViewDefinition;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.json.Json;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.Datasource;
import com.inet.report.PromptField;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.TableSource;
import com.inet.helpdesk.core.reporting.server.dataview.DataViewConditions;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * This class is responsible for providing access to the ticket tables to the reporting
 */
@InternalApi
public class TicketDataSourceConfiguration extends BaseDataFactory implements ITicketDataSourceConfiguration {

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getReportDataPerInstance() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull TableData getTableSourceData(@Nonnull TableSource ts) throws ReportException {
        // The ID set is computed first, so a table name other than the three known ones throws
        // here before any result set is built.
        Set<Integer> searchResult = getTicketsFor(ts);

        // The result set receives the column pairs without the prompt parameter columns that
        // getColumns appends, so it only gets the raw field keys and their column definitions.
        SimpleResultSet rs = new TicketDataResultSet(searchResult, this, ts.getDatabaseIdentifier(), getColumnPairs(ts.getDatabaseIdentifier()));
        return new TableData(rs);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull Map<String, TableSourceInfo> getTableSourceInfos(@Nonnull Datasource ds, String catalog) throws ReportException {

        // A fresh map is built on every call, and the datasource and catalog arguments are not
        // read, so the three tables are offered for any datasource.
        Map<String, TableSourceInfo> result = new HashMap<>();

        // register the available ticket tables
        result.put("TicketById", new TableSourceInfo(null, null, "TicketById", 20));
        result.put("TicketsAll", new TableSourceInfo(null, null, "TicketsAll", 20));
        result.put("TicketAdhoc", new TableSourceInfo(null, null, "TicketAdhoc", 20));

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull List<ColumnInfo> getColumns(@Nonnull TableSource ts) throws ReportException {

        String table = ts.getDatabaseIdentifier();
        switch (table) {
            case "TicketById":
            case "TicketsAll":
            case "TicketAdhoc":
                // Only the column definition half of each pair is kept, and the prompt column is
                // appended to this collected list afterwards.
                List<ColumnInfo> collect = getColumnPairs(table).stream()
                        .map(p -> p.getValue())
                        .collect(Collectors.toList());
                addPromptParameter(collect, ts);
                return collect;

            default:
                // Unknown names are only logged at debug level and answered with an empty
                // immutable list, unlike getTicketsFor, which throws for the same case.
                HDLogger.debug(new IllegalArgumentException(
                        "[TicketDataSourceConfiguration] Illegal attempt to getColumns for unknown table "
                                + table));
                return List.of();
        }
    }

    /**
     * Helper method to provide list with column infos. Based on ticket plugins the list of supported fields could be extended.
     * Additionally this method allows to exclude non required columns / fields.
     * 
     * @param table ID of table used to filter fields by specific report tables
     * @return always not null, list with entry containing value of raw content and matching column definition
     */
    public List<Map.Entry<String, HDReporting.ColumnInfoWithLabel>> getColumnPairs(String table) {
        // Each entry pairs a field key with its column definition, in this order: the five fixed
        // ad hoc columns (TicketAdhoc only), then the available field definitions by ascending
        // priority, then whatever the extensions change.
        List<Map.Entry<String, HDReporting.ColumnInfoWithLabel>> cols = new ArrayList<>();
        List<TicketFieldDefinition> list = DynamicExtensionManager.getInstance().get(TicketFieldDefinition.class);

        // sort the field definitions by priority
        Collections.sort(list, (d1, d2) -> d1.getPriority() - d2.getPriority());

        // Only the ad hoc table gets these fixed leading columns (owner ID, close date, ticket
        // text with its HTML flag, and the priority value), and they do not come from the field
        // definitions.
        if (table.equals("TicketAdhoc")) {
            cols.add(Map.entry("ticketownerid",
                               new HDReporting.ColumnInfoWithLabel("ticketownerid", "ticketownerid", 11)));
            cols.add(Map.entry(Tickets.ATTRIBUTE_CLOSE_DATE.getKey(),
                               new HDReporting.ColumnInfoWithLabel(Tickets.ATTRIBUTE_CLOSE_DATE.getKey(),
                                                       Tickets.ATTRIBUTE_CLOSE_DATE.getLabel(),
                                                       9)));
            cols.add(Map.entry("ticketText",
                               new HDReporting.ColumnInfoWithLabel("ticketText",
                                                       MSG.getMsg("column_ticketText"),
                                                       11)));
            cols.add(Map.entry("ticketTextIsHtml",
                               new HDReporting.ColumnInfoWithLabel("ticketTextIsHtml", "ticketTextIsHtml", 8)));
            cols.add(Map.entry("priorityidValue",
                               new HDReporting.ColumnInfoWithLabel("priorityidValue", "priorityidValue", 11)));
        }

        for (TicketFieldDefinition fieldDef : list) {
            // skip all fields without display type or which are not available
            if (fieldDef.getDisplayType() == null || fieldDef.isAvailable() == false) {
                continue;
            }

            // The key is resolved as a field first, then as an attribute. A null result is allowed
            // and falls into the default code below.
            Field<?> field = getFieldOrAttributeFromKey(fieldDef.getKey());
            // for Adhoc we need some special handling for fields rendering display values
            if (table.equals("TicketAdhoc")
                    && HDReporting.showDisplayValueForField(field)) {
                // Ad hoc columns for fields shown by display value always get code 11 and the
                // display name, whatever the underlying field type is.
                cols.add(Map.entry(fieldDef.getKey(),
                                   new HDReporting.ColumnInfoWithLabel(fieldDef.getKey(), fieldDef.getDisplayName(), 11)));
            } else {
                int reportFieldType;
                // The code is chosen by field type class. For example, a date field with time gets
                // 15 and a date-only field gets 9. Integers, int selects, doubles and ratings
                // share 6. Strings, string selects, GUIDs, a null field and any unlisted type fall
                // back to 11.
                if (field == null) {
                    reportFieldType = 11;
                } else if (field.getFieldType() instanceof FieldTypeDate) {
                    if (((FieldTypeDate) field.getFieldType()).isDateWithTime()) {
                        reportFieldType = 15;
                    } else {
                        reportFieldType = 9;
                    }
                } else if (field.getFieldType() instanceof FieldTypeString) {
                    reportFieldType = 11;
                } else if (field.getFieldType() instanceof FieldTypeBoolean) {
                    reportFieldType = 8;
                } else if (field.getFieldType() instanceof FieldTypeInteger) {
                    reportFieldType = 6;
                } else if (field.getFieldType() instanceof FieldTypeSelect_Int) {
                    reportFieldType = 6;
                } else if (field.getFieldType() instanceof FieldTypeSelect_String) {
                    reportFieldType = 11;
                } else if ((Object) field.getFieldType() instanceof FieldTypeGUID) {
                    reportFieldType = 11;
                } else if ((Object) field.getFieldType() instanceof FieldTypeTime) {
                    reportFieldType = 10;
                } else if ((Object) field.getFieldType() instanceof FieldTypeCurrency) {
                    reportFieldType = 7;
                } else if ((Object) field.getFieldType() instanceof FieldTypeDouble) {
                    reportFieldType = 6;
                } else if ((Object) field.getFieldType() instanceof FieldTypeRating) {
                    reportFieldType = 6;
                } else {
                    reportFieldType = 11;
                }

                // The column name is the field key for TicketById and TicketsAll but the label for
                // TicketAdhoc, while the entry's raw key stays the field key. So a field keyed k
                // and labelled L becomes column k in TicketsAll and column L in TicketAdhoc.
                String columnName = table.equals("TicketById")
                        || table.equals("TicketsAll") ? fieldDef.getKey()
                                                      : fieldDef.getLabel();
                cols.add(Map.entry(fieldDef.getKey(),
                                   new HDReporting.ColumnInfoWithLabel(fieldDef.getKey(), columnName, reportFieldType)));
            }
        }

        // Extensions run last and get the mutable list itself, so they may add, remove or reorder
        // the pairs that both getColumns and getTableSourceData use.
        ServerPluginManager.getInstance()
                           .get(TicketDataSourceConfigurationExtension.class)
                           .forEach(ext -> ext.patchColumns(cols));

        return cols;
    }

    /**
     * Helper method to get either a specific field or attribute based on field Key.
     *
     * @param fieldKey ticket field Key
     * @return field or attribute instance or <code>null</code> if not found
     */
    public Field<?> getFieldOrAttributeFromKey(@Nonnull String fieldKey) {
        // Field definitions take precedence over attributes with the same key. For "ticketid", if
        // neither lookup finds it, the ticket ID attribute is returned so the ID column still gets
        // a typed column. Any other unknown key yields null.
        Field<?> field = Tickets.getFieldByKey(fieldKey);
        if (field == null) {
            field = Tickets.getAttributeByKey(fieldKey);
            // fallback to handle ticket id as field
            if (field == null && fieldKey.equals("ticketid")) {
                field = Tickets.ATTRIBUTE_TICKET_ID;
            }
        }
        return field;
    }

    /**
     * Helper method to perform the ticket search based on the table id.
     *
     * @param ts to resolve table id
     * @return not null ticket ID set
     * @throws ReportException thrown if the table id is unknown
     */
    private Set<Integer> getTicketsFor(TableSource ts) throws ReportException {
        String databaseIdentifier = ts.getDatabaseIdentifier();
        // A null identifier skips every branch and reaches the TableNotFound exception at the end.
        if (databaseIdentifier != null) {
            if ("TicketById".equals(databaseIdentifier)) {
                // TicketById takes its first input parameter as the TicketId prompt added by
                // addPromptParameter. A numeric value is narrowed with intValue, so 42L gives 42.
                // A non-numeric or missing value, or a ticket the current user may not read,
                // yields an empty set rather than an error.
                PromptField promptField = (PromptField) ts.getInputParameters().get(0);
                Object value = promptField.getValue();
                Integer ticketId = value instanceof Number ? Integer.valueOf(((Number)value).intValue()) : null;
                if (ticketId != null && TicketManager.getTicketPermissionChecker().checkCurrentUserCanReadTicket(ticketId)) {
                    return Set.of(ticketId);
                } else {
                    return Set.of();
                }
            } else if ("TicketAdhoc".equals(databaseIdentifier)) {
                // find prompt field responsible to filter ticket IDs
                Optional<PromptField> promptField = ts.getInputParameters()
                                                      .stream()
                                                      .filter(f -> f.getName()
                                                                    .equals("TicketSearchPhrase"))
                                                      .findFirst();
                // Without a TicketSearchPhrase prompt the ad hoc table returns no tickets.
                if (promptField.isPresent()) {
                    Object value = promptField.get().getValue();
                    // The prompt value is cast to a String and parsed as JSON into
                    // DataViewConditions.
                    String json = (String)value;
                    DataViewConditions filter = new Json().fromJson(json, DataViewConditions.class);
                    // prevent any failure on a missing filter
                    if (filter == null) {
                        return Set.of();
                    }
                    // The search starts from the filter conditions. The visibility restriction and
                    // the bundle-slave exclusion are then added to the same AND expression, so a
                    // ticket must meet every condition to be returned.
                    AndSearchExpression expression = ITicketDataSourceConfiguration.buildSearchPhraseForTicketTable(filter,
                                                                                                                     "TicketAdhoc",
                                                                                                                     HDReporting.joinTokenInfoForTicketTable());

                    SearchCommand comand2 = new SearchCommand(expression);

                    OrSearchExpression globalSearchExpressionForAllVisibleTickets = GlobalSearchViewDefinition.getGlobalSearchExpressionForAllVisibleTickets(UserManager.getInstance()
                                                                                                                                                                               .getCurrentUserAccountID(),
                                                                                                                                                             ClientLocale.getThreadLocale(),
                                                                                                                                                             false);
                    // When no visibility expression is returned, the search is limited only by the
                    // filter and the bundle-slave condition.
                    if (globalSearchExpressionForAllVisibleTickets != null) {
                        comand2.getSearchExpression().add(globalSearchExpressionForAllVisibleTickets);
                    }
                    comand2.getSearchExpression()
                           .add(new SearchCondition("bundleslave",
                                                    SearchCondition.SearchTermOperator.Equals,
                                                    SearchTagBundleSlave.FALSE));

                    // Extensions may modify the finished command just before it runs, after all
                    // built-in conditions are in place.
                    ServerPluginManager.getInstance()
                                          .get(TicketDataSourceConfigurationExtension.class)
                                          .forEach(ext -> ext.patchSearchCommand(comand2));

                    Set<Integer> resultFromPrompt = TicketManager.getReader()
                                                                    .getSearchEngine()
                                                                    .simpleSearch(comand2);
                    return resultFromPrompt;
                } else {
                    return Set.of();
                }
            } else if ("TicketsAll".equals(databaseIdentifier)) {
                // TicketsAll has no prompt and returns every ticket matching the current user's
                // visibility expression.
                SearchExpression expr =
                                      GlobalSearchViewDefinition.getGlobalSearchExpressionForAllVisibleTickets(UserManager.getInstance()
                                                                                                                           .getCurrentUserAccountID(),
                                                                                                               ClientLocale.getThreadLocale(),
                                                                                                               false);
                if (expr == null) {
                    // Without a visibility expression, a condition of status ID at least 0 is used
                    // so the search command still has an expression to run.
                    expr = new SearchCondition(Tickets.ATTRIBUTE_STATUS_ID.getKey(), SearchCondition.SearchTermOperator.GE, "0");
                }

                Set<Integer> resultFromPrompt = TicketManager.getReader()
                                                                .getSearchEngine()
                                                                .simpleSearch(new SearchCommand(expr));
                return resultFromPrompt;
            }
        }
        // Reached for a null identifier or for any name other than the three tables.
        throw ReportExceptionFactory.createReportException(ReportErrorCode.TableNotFound, ts.getDatabaseIdentifier());
    }

    /**
     * Method is used to add prompt parameter definitions, a value needs to be provided before executing the table report query.
     * 
     * @param cols to be modified by adding input parameter definitions
     * @param ts to resolve table id
     */
    private void addPromptParameter(List<ColumnInfo> cols, TableSource ts) throws ReportException {
        // TicketById gets a TicketId parameter column, TicketAdhoc a TicketSearchPhrase column,
        // and TicketsAll none. These must match what getTicketsFor reads: the ad hoc search finds
        // its prompt by name, while TicketById takes the first input parameter.
        if (ts.getDatabaseIdentifier().equals("TicketById")) {
            cols.add(new ColumnInfo("TicketId", 6, 1,
                                    4, 0));
        } else if (ts.getDatabaseIdentifier().equals("TicketAdhoc")) {
            cols.add(new ColumnInfo("TicketSearchPhrase", 11, 1,
                                    12, 0));
        }
    }
}
