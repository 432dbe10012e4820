/*
 * Serves a dashboard widget that counts or measures the tickets a user can see and shows the
 * result as a single value, a daily trend or a ranked ticket table. The search delegate builds a
 * search command from the widget settings and turns the matching ticket ids into a TicketCountData
 * value. On each data change it routes that value to one of three senders, chosen by the
 * "representation" setting. Trend output reads inquiry and close dates from the search index and
 * builds day-by-day series in the client time zone. Scalar output feeds loaded ticket data through
 * a TicketMetric into an accumulator, and table output ranks candidates and renders the configured
 * columns. The settings form and the list of data-relevant keys both use the option name constants
 * below, so those names must stay in step across both.
 */
package com.inet.helpdesk.dashboard.widgets;

import com.inet.dashboard.api.AbstractSingleValueDashboardWidget;
import com.inet.dashboard.api.ClientWidgetKey;
import com.inet.dashboard.api.MultiValue;
import com.inet.dashboard.api.WidgetValidators;
import com.inet.dashboard.api.WidgetsUtils;
import com.inet.dashboard.api.model.DashboardWidgetDefinition;
import com.inet.dashboard.api.ui.ColorPaletteChooserProperty;
import com.inet.dashboard.api.ui.TableColumnsProperty;
import com.inet.field.Field;
import com.inet.field.SelectOption;
import com.inet.field.fieldtypes.FieldTypeDate;
import com.inet.field.fieldtypes.FieldTypeDouble;
import com.inet.field.fieldtypes.FieldTypeInteger;
import com.inet.field.fieldtypes.FieldTypeRating;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.dashboard.WidgetTicketSearchDelegate;
import com.inet.helpdesk.dashboard.metrics.TicketMetric;
import com.inet.helpdesk.dashboard.metrics.TicketMetricAccumulator;
import com.inet.helpdesk.dashboard.widgets.util.DashboardDurationFormatter;
import com.inet.helpdesk.dashboard.widgets.util.HDWidgetUtils;
import com.inet.helpdesk.dashboard.widgets.util.TicketFilterUIBuilder;
import com.inet.helpdesk.dashboard.widgets.util.TimeWindow;
import com.inet.helpdesk.shared.model.Status;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.id.GUID;
import com.inet.lib.ui.UIBuilder;
import com.inet.lib.ui.UICondition;
import com.inet.lib.ui.UIConditionOperator;
import com.inet.lib.ui.UIGroup;
import com.inet.lib.ui.UIProperty;
import com.inet.search.SearchTag;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.command.SearchExpression;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Extends the single-value widget base with two extra representations, trend and table.
 * Registration and unregistration are passed straight to the delegate field, and the instance
 * keeps no other per-client state.
 */
public class TicketCountWidget extends AbstractSingleValueDashboardWidget implements AbstractTicketWidget {

    private static final String OPTION_SHOW_CHART = "showChart";
    private static final String OPTION_SHOW_TREND = "showTrend";
    private static final String OPTION_INVERT_TREND_COLORS = "invertTrendColors";
    private static final String OPTION_KPI_TYPE = "kpiType";
    private static final String OPTION_TIME_WINDOW = "timeWindow";
    private static final String OPTION_METRIC_TIME_WINDOW = "metricTimeWindow";
    private static final String OPTION_METRIC_TIME_BASIS = "metricTimeBasis";
    /**
     * Metric time window value meaning no date limit. addMetricTimeFilter and
     * usesClosedMetricTimeBasis both skip the time condition when it is selected, and the trend
     * window select leaves it out.
     */
    private static final String TIME_WINDOW_ALL = "all";
    private static final String TIME_BASIS_CREATED = "created";
    private static final String TIME_BASIS_CLOSED = "closed";
    private static final String OPTION_AGGREGATION = "aggregation";
    private static final String OPTION_TABLE_COLUMNS = "tableColumns";
    private static final String OPTION_TABLE_SORT_FIELD = "tableSortField";
    private static final String OPTION_TABLE_SORT_DIRECTION = "tableSortDirection";
    private static final String OPTION_TABLE_LIMIT = "tableLimit";
    /**
     * Keys of calculated table columns that are not ticket field definitions. tableFields adds
     * each of them only if no real field already uses that key, and tableCellText and
     * tableColumnDataNeeds switch on these keys.
     */
    private static final String TABLE_FIELD_OPEN_TIME = "openTime";
    private static final String TABLE_FIELD_WAITING_TIME = "waitingTime";
    private static final String TABLE_FIELD_CUSTOMER_REPLIES = "customerReplies";
    private static final String TABLE_FIELD_REOPENED = "reopened";
    private static final String TABLE_FIELD_METRIC_VALUE = "metricValue";
    /**
     * Row count used when the stored table limit is missing, unparsable or not positive. It is
     * also the form default and the limit in every table preset.
     */
    private static final int DEFAULT_TABLE_LIMIT = 5;
    /**
     * Values of the kpiType setting. Any other value falls through to the open-ticket branch in
     * sendTrendValue, and TREND_OPEN_TICKETS is also the default there.
     */
    static final String TREND_TOTAL_TICKETS = "totalTickets";
    static final String TREND_RESOLVED_TICKETS = "resolvedTickets";
    static final String TREND_OPEN_TICKETS = "openTickets";

    /**
     * Result of one search pass: the matching ticket ids, the ranked table rows and a per-row text
     * snapshot of the rendered cells. Both lists are empty outside the table representation.
     * Record equality covers all three components, so a change in a visible cell makes two results
     * unequal even when the ids are the same.
     */
    private record TicketCountData(@Nonnull Set<Integer> ticketIds,
                                   @Nonnull List<TopNTicketCandidate> tableCandidates,
                                   @Nonnull List<String> tableFingerprint) {
    }

    /**
     * Snapshot of the values one table row needs, so rendering does not reload metric data.
     * deadline and metricValue may be null. dispatched is true when the loaded data has an entity
     * id, and firstResponseSent is true when its history holds a first-response time.
     */
    private record TopNTicketCandidate(int ticketId,
                                       long inquiryDate,
                                       @Nullable Long deadline,
                                       boolean dispatched,
                                       boolean firstResponseSent,
                                       long lastChanged,
                                       int priorityId,
                                       int customerReplyCount,
                                       int reopenCount,
                                       @Nullable Double metricValue) {

        /**
         * The candidate for a loaded ticket, with the given value in the metric cell.
         */
        static TopNTicketCandidate of(TicketMetric.TicketData data, @Nullable Double metricValue) {
            return new TopNTicketCandidate(
                    data.ticketId(),
                    data.inquiryAt(),
                    data.deadline(),
                    data.entityId() != null,
                    data.history().firstResponseAt() != null,
                    data.lastChangedAt(),
                    data.priorityId(),
                    data.history().customerReplyCount(),
                    data.history().reopenCount(),
                    metricValue);
        }
    }

    /**
     * Overrides the delegate hooks that build the search, turn ids into a TicketCountData and send
     * that value to a client. It also extends the set of settings keys that matter for the data.
     */
    private WidgetTicketSearchDelegate<TicketCountData> delegate = new WidgetTicketSearchDelegate<>() {

        // Dispatches on representation, with "value" as the default. Table sends the precomputed
        // candidates as a MultiValue, and trend rebuilds daily series from the ids. Every other
        // representation, such as value, gauge, progress, trafficlight or rating, goes through the
        // scalar metric path.
        @Override
        protected void onDataChanged(TicketCountData data, @Nonnull ClientWidgetKey clientKey, @Nonnull Map<String, Object> settings) {
            String representation = (String)settings.getOrDefault("representation", "value");
            if ("table".equals(representation)) {
                sendValues(clientKey, () -> buildTableValue(data.tableCandidates(), settings), settings);
            } else if ("trend".equals(representation)) {
                sendTrendValue(clientKey, data.ticketIds(), settings);
            } else {
                sendMetricValue(clientKey, data.ticketIds(), settings);
            }
        }

        // Joins into one AND expression: the visibility condition for the account, an optional
        // metric time filter, and the ticket filter from the settings unless one of two exceptions
        // applies. For supporters it also adds a bundleslave=false condition.
        @Override
        protected @Nonnull SearchCommand createSearchCommand(@Nonnull GUID accountID, boolean forListenerElseForQuery, @Nonnull Map<String, Object> settings) {
            AndSearchExpression exp = new AndSearchExpression();

            // When the reader returns no visibility expression, none is added, and only the
            // remaining conditions limit the result.
            SearchExpression globalSearchExpressionForAllVisibleTickets = TicketManager.getReader().getGlobalSearchExpressionForAllVisibleTickets(accountID, ClientLocale.getThreadLocale());
            if (globalSearchExpressionForAllVisibleTickets != null) {
                exp.add(globalSearchExpressionForAllVisibleTickets);
            }

            TicketMetric selectedMetric = null;
            String representation = (String)settings.getOrDefault("representation", "value");
            // Trend mode uses no metric and no metric time filter. Table and scalar modes each
            // pick their metric through their own TicketMetric method, and addMetricTimeFilter
            // does nothing for metrics without time basis support.
            if (!"trend".equals(representation)) {
                selectedMetric = "table".equals(representation) ? TicketMetric.tableFromSettings(settings)
                        : TicketMetric.scalarFromSettings(settings);
                addMetricTimeFilter(exp, settings, selectedMetric);
            }
            // Every trend on the default open filter keeps the whole visible pool. The status
            // filter would drop closed tickets, which the created and resolved counts need and the
            // earlier days of the open series need to count what was open at that time.
            boolean keepOpenHistoryPool = "trend".equals(settings.getOrDefault("representation", "value"))
                    && usesDefaultOpenFilter(settings);
            // The ticket filter is also skipped when a scalar or table metric counts by close date
            // within a window and the filter is the default open one. The close-date condition
            // already limits the pool, and the status filter would drop the closed tickets this
            // basis selects, as the note above says for trends.
            boolean closedBasisReplacesDefaultFilter = selectedMetric != null
                    && usesDefaultOpenFilter(settings)
                    && usesClosedMetricTimeBasis(settings, selectedMetric);
            if (!keepOpenHistoryPool && !closedBasisReplacesDefaultFilter) {
                HDWidgetUtils.addTicketFilterToExpression(exp, settings);
            }

            // Supporters get a bundleslave=false condition. getTrendTicketIds repeats it in its
            // own search, so both searches cover the same kind of ticket.
            if (HDUsersAndGroups.isSupporter()) {
                exp.add(new SearchCondition("bundleslave", SearchTermOperator.Equals, Boolean.FALSE));
            }

            SearchCommand cmd = new SearchCommand(exp);
            // Boosting expressions are added only when forListenerElseForQuery is true, and only
            // for the fields the matching representation reads. For tables these are status,
            // subject, inquiry date, last change, deadline and priority.
            if (forListenerElseForQuery && "table".equals(settings.getOrDefault("representation", "value"))) {
                cmd.addBoostingExpression(new SearchCondition(Tickets.ATTRIBUTE_STATUS_ID.getKey(), SearchTermOperator.StartsWith, "")); // condition used for boosting
                cmd.addBoostingExpression(new SearchCondition(Tickets.FIELD_SUBJECT.getKey(), SearchTermOperator.StartsWith, "")); // condition used for boosting
                cmd.addBoostingExpression(new SearchCondition(Tickets.ATTRIBUTE_INQUIRY_DATE.getKey(), SearchTermOperator.StartsWith, "")); // condition used for boosting
                cmd.addBoostingExpression(new SearchCondition(Tickets.ATTRIBUTE_LAST_CHANGED.getKey(), SearchTermOperator.StartsWith, "")); // condition used for boosting
                cmd.addBoostingExpression(new SearchCondition(Tickets.FIELD_DEADLINE.getKey(), SearchTermOperator.StartsWith, "")); // condition used for boosting
                cmd.addBoostingExpression(new SearchCondition(Tickets.FIELD_PRIORITY_ID.getKey(), SearchTermOperator.StartsWith, "")); // condition used for boosting
            }
            // Trends on the default filter get one extra boosting condition: close dates at or
            // after the first day of the trend window. The window start comes from the current
            // time, so each newly built command carries a later bound as days pass.
            if (forListenerElseForQuery && "trend".equals(settings.getOrDefault("representation", "value"))
                    && usesDefaultOpenFilter(settings)) {
                cmd.addBoostingExpression(
                        new SearchCondition(Tickets.ATTRIBUTE_CLOSE_DATE.getKey(), SearchTermOperator.GE,
                                getTrendWindowStart(System.currentTimeMillis(), settings))); // condition used for boosting
            }
            // Every trend command built with the flag set also gets inquiry date, close date and
            // status conditions. These are the three values the trend path reads through
            // readLongValues and countCurrentOpenTickets.
            if (forListenerElseForQuery && "trend".equals(settings.getOrDefault("representation", "value"))) {
                cmd.addBoostingExpression(new SearchCondition(Tickets.ATTRIBUTE_INQUIRY_DATE.getKey(), SearchTermOperator.StartsWith, "")); // condition used for boosting
                cmd.addBoostingExpression(new SearchCondition(Tickets.ATTRIBUTE_CLOSE_DATE.getKey(), SearchTermOperator.StartsWith, "")); // condition used for boosting
                cmd.addBoostingExpression(new SearchCondition(Tickets.ATTRIBUTE_STATUS_ID.getKey(), SearchTermOperator.StartsWith, "")); // condition used for boosting
            }
            return cmd;
        }

        // Non-table modes keep only the ids, because the trend and scalar senders load their own
        // data later. For tables, ticket data is loaded once, including the extra data the chosen
        // columns need. It is ranked by the table metric up to tableLimit rows and turned into
        // candidates plus a fingerprint of their rendered cells.
        @Override
        protected @Nonnull TicketCountData searchResultToValue(Set<Integer> ticketIds, @Nonnull Map<String, Object> settings) {
            if (!"table".equals(settings.getOrDefault("representation", "value"))) {
                return new TicketCountData(ticketIds, List.of(), List.of());
            }
            TicketMetric dashboardMetric = TicketMetric.tableFromSettings(settings);
            long windowStart = 0L;
            List<TicketMetric.TicketData> loaded = HDWidgetUtils.loadTicketData(ticketIds, settings,
                    dashboardMetric, windowStart, TicketMetric.DataUsage.TABLE,
                    tableColumnDataNeeds(settings));
            TicketMetric.MetricContext metricContext = dashboardMetric.context(windowStart,
                    System.currentTimeMillis(), settings);
            List<TopNTicketCandidate> ranked;
            if (dashboardMetric.usesContributionForTable()) {
                // Rows from tableRows carry only an id and a display value. The other candidate
                // fields are taken from the loaded ticket data, with fixed placeholders only when
                // no loaded data matches the id.
                Map<Integer, TicketMetric.TicketData> loadedById = loaded.stream()
                        .collect(Collectors.toMap(TicketMetric.TicketData::ticketId, data -> data, (first, second) -> first));
                // Duplicate ids in the loaded list keep their first entry in loadedById. The
                // metric's own tableRows decides row order and length, given the table limit.
                ranked = dashboardMetric.tableRows(loaded, metricContext, tableLimit(settings)).stream()
                        .map(row -> {
                            TicketMetric.TicketData data = loadedById.get(row.ticketId());
                            return data == null
                                    ? new TopNTicketCandidate(
                                            row.ticketId(), 0L, null, true, true, 0L, 0, 0, 0, row.displayValue())
                                    : TopNTicketCandidate.of(data, row.displayValue());
                        })
                        .toList();
            } else {
                // Metrics without the contribution path rank the loaded data themselves. Each
                // row's metric cell value comes from tableValue under the same context.
                ranked = dashboardMetric.rank(loaded, metricContext, tableLimit(settings)).stream()
                        .map(row -> TopNTicketCandidate.of(row, dashboardMetric.tableValue(row, metricContext)))
                        .toList();
            }
            // The fingerprint is computed now, so tableCellText runs against the current time.
            // Time-based cells such as open time therefore produce new text as hours pass, even
            // when the ids stay the same.
            return new TicketCountData(ticketIds, ranked, tableFingerprint(ranked, settings));
        }

        // Adds every setting read in the search and value paths to the base key set. For each
        // metric this includes its aggregation key, its own setting keys, and its field key when
        // that key is not empty. The ticket filter locale key is added last.
        @Override
        protected @Nonnull Set<String> dataRelevantKeys() {
            Set<String> keys = super.dataRelevantKeys();
            keys.add("representation");
            keys.add("metric");
            keys.add("metric.value");
            keys.add(OPTION_TABLE_COLUMNS);
            keys.add(OPTION_TABLE_SORT_FIELD);
            keys.add(OPTION_TABLE_SORT_DIRECTION);
            keys.add(OPTION_TABLE_LIMIT);
            keys.add(OPTION_TIME_WINDOW);
            keys.add(OPTION_METRIC_TIME_WINDOW);
            keys.add(OPTION_METRIC_TIME_BASIS);
            keys.add(OPTION_KPI_TYPE);
            keys.add(OPTION_AGGREGATION);
            for (TicketMetric metric : TicketMetric.values()) {
                keys.add(metric.aggregationSettingKey());
                keys.addAll(metric.settingKeys());
                if (!metric.fieldSettingKey().isEmpty()) {
                    keys.add(metric.fieldSettingKey());
                }
            }
            keys.add("ticketFilterLocale");
            return keys;
        }

    };

    public TicketCountWidget() {
        super("helpdesk.opentickets", null, null);
    }

    @Override
    public URL getIcon() {
        return getClass().getResource("tickets_grouping.svg");
    }

    @Override
    public @Nonnull UIBuilder getUIBuilder() {
        return new TicketFilterUIBuilder(MSG, getExtensionName() + ".");
    }

    /**
     * Adds to the base settings form a KPI type for trends, metric selects for scalar and table
     * modes, and per-metric aggregation selects. It also adds table columns and limit, metric time
     * window and basis, metric-specific selects, the trend window and chart toggles, and field
     * pickers for rating, number and date metrics. Visibility conditions tie each control to the
     * representation and the selected metric. Defaults are set at the end.
     */
    @Override
    public @Nonnull UIBuilder getSettingsUI() {
        UIBuilder ui = super.getSettingsUI();

        UIGroup representationGroup = ui.group("settings.representation", null); //$NON-NLS-1$
        UIProperty kpiType = representationGroup.select().options(OPTION_KPI_TYPE, MSG.getMsg("helpdesk.kpi.type", new Object[0]), null, List.of(
                        new SelectOption(TREND_TOTAL_TICKETS, MSG.getMsg("helpdesk.kpi.type." + TREND_TOTAL_TICKETS, new Object[0])),
                        new SelectOption(TREND_RESOLVED_TICKETS, MSG.getMsg("helpdesk.kpi.type." + TREND_RESOLVED_TICKETS, new Object[0])),
                        new SelectOption(TREND_OPEN_TICKETS, MSG.getMsg("helpdesk.kpi.type." + TREND_OPEN_TICKETS, new Object[0]))));

        List<SelectOption> scalarMetrics = Arrays.stream(TicketMetric.values())
                .filter(TicketMetric::supportsScalar)
                .map(metric -> new SelectOption(metric.key(),
                        MSG.getMsg("helpdesk.metric." + metric.key(), new Object[0])))
                .toList();
        // Table metrics appear in three blocks. First come the ones that support tables and are
        // not sorting-only, then a labelled entry with a null value, then the sorting-only
        // metrics.
        List<SelectOption> tableMetrics = new ArrayList<>(Arrays.stream(TicketMetric.values())
                .filter(metric -> metric.supportsTable() && !metric.isTableSortingOnly())
                .map(metric -> new SelectOption(metric.key(),
                        MSG.getMsg("helpdesk.metric." + metric.key(), new Object[0])))
                .toList());
        tableMetrics.add(new SelectOption(null, MSG.getMsg("helpdesk.metric.group.table", new Object[0]), null, 0, true, true));
        tableMetrics.addAll(Arrays.stream(TicketMetric.values())
                .filter(TicketMetric::isTableSortingOnly)
                .map(metric -> new SelectOption(metric.key(),
                        MSG.getMsg("helpdesk.metric." + metric.key(), new Object[0])))
                .toList());
        UIProperty scalarMetric = representationGroup.select().options("metric.value",
                MSG.getMsg("helpdesk.topntickets.option.metric", new Object[0]), null, scalarMetrics);
        for (TicketMetric metric : TicketMetric.values()) {
            if (metric.supportsScalar()) {
                // Each scalar metric gets its own aggregation select under its
                // aggregationSettingKey. It is shown only for scalar representations while that
                // metric is chosen in metric.value. Option values are lower-case enum names, which
                // selectedAggregation matches without regard to case.
                List<SelectOption> aggregations = metric.availableAggregations().stream()
                        .map(aggregation -> new SelectOption(aggregation.name().toLowerCase(),
                                MSG.getMsg("helpdesk.aggregation." + aggregation.name().toLowerCase(),
                                        new Object[0])))
                        .toList();
                UIProperty aggregation = representationGroup.select().options(metric.aggregationSettingKey(),
                        MSG.getMsg("helpdesk.metric.aggregation", new Object[0]), null, aggregations);
                aggregation.visibleWhen("representation", UIConditionOperator.EQ, "value")
                        .or("representation", UIConditionOperator.EQ, "gauge")
                        .or("representation", UIConditionOperator.EQ, "progress")
                        .or("representation", UIConditionOperator.EQ, "trafficlight")
                        .or("representation", UIConditionOperator.EQ, "rating")
                        .and("metric.value", UIConditionOperator.EQ, metric.key());
                // With a single allowed aggregation the select is still shown. It is enabled only
                // when metric.value equals the literal __never__, so it stays disabled unless a
                // metric uses that key.
                if (aggregations.size() == 1) {
                    aggregation.enabledWhen("metric.value", UIConditionOperator.EQ, "__never__");
                }
                ui.defaultValue(metric.aggregationSettingKey(), metric.defaultAggregation().name().toLowerCase());
            }
        }
        List<Map<String, Object>> fields = tableFields();
        UIProperty columns = representationGroup.custom(new TableColumnsProperty(OPTION_TABLE_COLUMNS,
                MSG.getMsg("helpdesk.topntickets.option.columns", new Object[0]), null, fields, 1, 12,
                false, "metric",
                "custom", presetDefaults(), OPTION_TABLE_COLUMNS, OPTION_TABLE_SORT_FIELD,
                OPTION_TABLE_SORT_DIRECTION, OPTION_TABLE_LIMIT));
        UIProperty limit = representationGroup.input().fixedNumber(OPTION_TABLE_LIMIT,
                MSG.getMsg("helpdesk.topntickets.option.xTickets", new Object[0]), null,
                String.valueOf(DEFAULT_TABLE_LIMIT));
        UIProperty tableMetric = representationGroup.select().options("metric",
                MSG.getMsg("helpdesk.topntickets.option.metric", new Object[0]), null, tableMetrics);
        // The first entry, "all", is offered for the metric time window. subList(1, ...) cuts it
        // off for the trend window select further down, so that select offers only the four day
        // windows.
        List<SelectOption> metricTimeWindowOptions = List.of(
                new SelectOption(TIME_WINDOW_ALL, MSG.getMsg("helpdesk.option.metricTimeWindow.all", new Object[0])),
                new SelectOption(TimeWindow.PREVIOUS_7_DAYS.getKey(), MSG.getMsg("helpdesk.option.timeWindow." + TimeWindow.PREVIOUS_7_DAYS.getKey(), new Object[0])),
                new SelectOption(TimeWindow.PREVIOUS_14_DAYS.getKey(), MSG.getMsg("helpdesk.option.timeWindow." + TimeWindow.PREVIOUS_14_DAYS.getKey(), new Object[0])),
                new SelectOption(TimeWindow.PREVIOUS_28_DAYS.getKey(), MSG.getMsg("helpdesk.option.timeWindow." + TimeWindow.PREVIOUS_28_DAYS.getKey(), new Object[0])),
                new SelectOption(TimeWindow.PREVIOUS_90_DAYS.getKey(), MSG.getMsg("helpdesk.option.timeWindow." + TimeWindow.PREVIOUS_90_DAYS.getKey(), new Object[0])));
        UIProperty metricTimeWindow = representationGroup.select().options(OPTION_METRIC_TIME_WINDOW,
                MSG.getMsg("helpdesk.option.metricTimeWindow", new Object[0]), null, metricTimeWindowOptions);
        // Condition shared by the metric controls: true for any of the five scalar
        // representations.
        UICondition scalarRepresentationCondition = new UICondition(UIConditionOperator.OR,
                new UICondition(UIConditionOperator.EQ, "representation", "value"),
                new UICondition(UIConditionOperator.EQ, "representation", "gauge"),
                new UICondition(UIConditionOperator.EQ, "representation", "progress"),
                new UICondition(UIConditionOperator.EQ, "representation", "trafficlight"),
                new UICondition(UIConditionOperator.EQ, "representation", "rating"));
        List<UICondition> timeConditions = new ArrayList<>();
        // metricTimeCondition is true only when a metric with time basis support is selected. That
        // means either metric.value under a scalar representation, or metric under the table
        // representation.
        for (TicketMetric metric : TicketMetric.values()) {
            if (metric.supportsTimeBasis()) {
                timeConditions.add(new UICondition(UIConditionOperator.AND, scalarRepresentationCondition,
                        new UICondition(UIConditionOperator.EQ, "metric.value", metric.key())));
                timeConditions.add(new UICondition(UIConditionOperator.AND,
                        new UICondition(UIConditionOperator.EQ, "representation", "table"),
                        new UICondition(UIConditionOperator.EQ, "metric", metric.key())));
            }
        }
        UICondition metricTimeCondition = new UICondition(UIConditionOperator.OR, timeConditions.toArray());
        metricTimeWindow.setVisibleWhen(metricTimeCondition);
        UIProperty metricTimeBasis = representationGroup.select().options(OPTION_METRIC_TIME_BASIS,
                MSG.getMsg("helpdesk.option.metricTimeBasis", new Object[0]), null,
                List.of(
                        new SelectOption(TIME_BASIS_CREATED, MSG.getMsg("helpdesk.option.metricTimeBasis.created", new Object[0])),
                        new SelectOption(TIME_BASIS_CLOSED, MSG.getMsg("helpdesk.option.metricTimeBasis.closed", new Object[0]))));
        // The time basis select appears only when the time window control would appear and its
        // value is not "all". addMetricTimeFilter ignores the basis for an unlimited window.
        metricTimeBasis.setVisibleWhen(new UICondition(UIConditionOperator.AND, metricTimeCondition,
                new UICondition(UIConditionOperator.NOT,
                        new UICondition(UIConditionOperator.EQ, OPTION_METRIC_TIME_WINDOW, TIME_WINDOW_ALL))));
        // distinct() makes equal setting objects listed by several metrics produce one select
        // each. That select is shown when any metric listing the setting is selected.
        List<TicketMetric.MetricSetting> metricSettings = Arrays.stream(TicketMetric.values())
                .flatMap(metric -> metric.settings().stream())
                .distinct()
                .toList();
        for (TicketMetric.MetricSetting setting : metricSettings) {
            List<SelectOption> options = setting.options().stream()
                    .map(option -> new SelectOption(option.value(),
                            MSG.getMsg(option.labelKey(), new Object[0])))
                    .toList();
            UIProperty property = representationGroup.select().options(setting.key(),
                    MSG.getMsg(setting.labelKey(), new Object[0]), null, options);
            property.setVisibleWhen(metricSelectionCondition(metric -> metric.settings().contains(setting),
                    scalarRepresentationCondition));
            ui.defaultValue(setting.key(), setting.defaultValue());
        }
        UIProperty trendTimeWindow = representationGroup.select().options(OPTION_TIME_WINDOW,
                MSG.getMsg("helpdesk.option.timeWindow", new Object[0]), null, metricTimeWindowOptions.subList(1, metricTimeWindowOptions.size()));
        trendTimeWindow.visibleWhen("representation", UIConditionOperator.EQ, "trend");
        UIProperty showTrend = representationGroup.checkbox().create(OPTION_SHOW_TREND, MSG.getMsg("helpdesk.kpi.showTrend", new Object[0]));
        UIProperty showChart = representationGroup.checkbox().create(OPTION_SHOW_CHART, MSG.getMsg("helpdesk.kpi.showChart", new Object[0]));
        UIProperty invertTrendColors = representationGroup.checkbox().create(OPTION_INVERT_TREND_COLORS, MSG.getMsg("helpdesk.kpi.invertTrendColors", new Object[0]));
        UIProperty chartColors = representationGroup.custom(new ColorPaletteChooserProperty("chart_colors", WidgetsUtils.MSG.getMsg("chart_colors"), null));

        // Rating metrics may pick only searchable ticket fields of rating type. The number and
        // date pickers below draw on a wider pool.
        List<SelectOption> ratingFields = Tickets.getAllTicketFields().stream()
                .filter(field -> field.getSearchTag() != null && field.getFieldType() instanceof FieldTypeRating)
                .map(field -> new SelectOption(field.getKey(), field.getLabel()))
                .collect(Collectors.toList());
        UIProperty ratingField = representationGroup.select().options(
                TicketMetric.fieldSettingKey(TicketMetric.FieldKind.RATING),
                MSG.getMsg("helpdesk.metric.option.field", new Object[0]), null, ratingFields);
        // Ticket fields go in first, and registered attributes only fill keys not yet present, so
        // a field wins over an attribute with the same key. The LinkedHashMap keeps that order for
        // the option lists.
        Map<String, Field<?>> availableMetricFields = new LinkedHashMap<>();
        Tickets.getAllTicketFields().forEach(field -> availableMetricFields.put(field.getKey(), field));
        Tickets.getAttributesForRegistration().forEach(field -> availableMetricFields.putIfAbsent(field.getKey(), field));
        List<SelectOption> numberFields = availableMetricFields.values().stream()
                .filter(field -> field.getSearchTag() != null && (field.getFieldType() instanceof FieldTypeInteger
                        || field.getFieldType() instanceof FieldTypeDouble))
                .map(field -> new SelectOption(field.getKey(), field.getLabel()))
                .toList();
        UIProperty numberField = representationGroup.select().options(
                TicketMetric.fieldSettingKey(TicketMetric.FieldKind.NUMBER),
                MSG.getMsg("helpdesk.metric.option.field", new Object[0]), null, numberFields);
        List<SelectOption> dateFields = availableMetricFields.values().stream()
                .filter(field -> field.getSearchTag() != null && field.getFieldType() instanceof FieldTypeDate)
                .map(field -> new SelectOption(field.getKey(), field.getLabel()))
                .toList();
        UIProperty dateField = representationGroup.select().options(
                TicketMetric.fieldSettingKey(TicketMetric.FieldKind.DATE),
                MSG.getMsg("helpdesk.metric.option.field", new Object[0]), null, dateFields);

        showTrend.visibleWhen("representation", UIConditionOperator.EQ, "trend");
        showChart.visibleWhen("representation", UIConditionOperator.EQ, "trend");
        invertTrendColors.visibleWhen("representation", UIConditionOperator.EQ, "trend");
        chartColors.visibleWhen("representation", UIConditionOperator.EQ, "trend");
        kpiType.visibleWhen("representation", UIConditionOperator.EQ, "trend");
        scalarMetric.visibleWhen("representation", UIConditionOperator.EQ, "value")
                .or("representation", UIConditionOperator.EQ, "gauge")
                .or("representation", UIConditionOperator.EQ, "progress")
                .or("representation", UIConditionOperator.EQ, "trafficlight")
                .or("representation", UIConditionOperator.EQ, "rating");
        tableMetric.visibleWhen("representation", UIConditionOperator.EQ, "table");
        ratingField.setVisibleWhen(metricSelectionCondition(metric ->
                metric.fieldKind() == TicketMetric.FieldKind.RATING, scalarRepresentationCondition));
        numberField.setVisibleWhen(metricSelectionCondition(metric ->
                metric.fieldKind() == TicketMetric.FieldKind.NUMBER, scalarRepresentationCondition));
        dateField.setVisibleWhen(metricSelectionCondition(metric ->
                metric.fieldKind() == TicketMetric.FieldKind.DATE, scalarRepresentationCondition));
        columns.visibleWhen("representation", UIConditionOperator.EQ, "table");
        limit.visibleWhen("representation", UIConditionOperator.EQ, "table");

        ui.defaultValue(OPTION_SHOW_TREND, true);
        ui.defaultValue(OPTION_SHOW_CHART, true);
        ui.defaultValue(OPTION_INVERT_TREND_COLORS, false);
        ui.defaultValue("chart_colors", DEFAULT_COLORS);
        ui.defaultValue(OPTION_KPI_TYPE, TREND_OPEN_TICKETS);
        ui.defaultValue(OPTION_TIME_WINDOW, TimeWindow.PREVIOUS_28_DAYS.getKey());
        ui.defaultValue(OPTION_METRIC_TIME_WINDOW, TimeWindow.PREVIOUS_28_DAYS.getKey());
        ui.defaultValue(OPTION_METRIC_TIME_BASIS, TIME_BASIS_CREATED);
        // The form accepts only a positive integer for the table limit. tableLimit still falls
        // back to the default for stored values that fail that rule.
        WidgetValidators.addValidatorIntegerMustBePositive(ui, OPTION_TABLE_LIMIT,
                MSG.getMsg("helpdesk.topntickets.option.xTickets", new Object[0]), false);
        ui.defaultValue("metric.value", TicketMetric.defaultMetric().key());
        ui.defaultValue("metric", TicketMetric.defaultMetric().key());
        // Each field picker defaults to its first option. When no field of that type exists, no
        // default is set for it.
        if (!ratingFields.isEmpty()) {
            ui.defaultValue(TicketMetric.fieldSettingKey(TicketMetric.FieldKind.RATING),
                    ratingFields.get(0).getValue());
        }
        if (!numberFields.isEmpty()) {
            ui.defaultValue(TicketMetric.fieldSettingKey(TicketMetric.FieldKind.NUMBER),
                    numberFields.get(0).getValue());
        }
        if (!dateFields.isEmpty()) {
            ui.defaultValue(TicketMetric.fieldSettingKey(TicketMetric.FieldKind.DATE),
                    dateFields.get(0).getValue());
        }
        // Columns and limit follow the default metric's preset. The sort field and direction,
        // however, are fixed here to inquiry date descending instead of taken from that preset.
        ui.defaultValue(OPTION_TABLE_COLUMNS, defaultColumns(TicketMetric.defaultMetric()));
        ui.defaultValue(OPTION_TABLE_SORT_FIELD, Tickets.ATTRIBUTE_INQUIRY_DATE.getKey());
        ui.defaultValue(OPTION_TABLE_SORT_DIRECTION, "descending");
        ui.defaultValue(OPTION_TABLE_LIMIT, DEFAULT_TABLE_LIMIT);

        return ui;
    }

    /**
     * Builds an OR over every metric the selector accepts, with two cases per metric. One is a
     * scalar representation with the metric in metric.value, the other is the table representation
     * with the metric in metric. This shows metric-specific controls in both modes.
     */
    private static UICondition metricSelectionCondition(Predicate<TicketMetric> selector,
            UICondition scalarRepresentations) {
        List<UICondition> conditions = new ArrayList<>();
        for (TicketMetric metric : TicketMetric.values()) {
            if (selector.test(metric)) {
                conditions.add(new UICondition(UIConditionOperator.AND, scalarRepresentations,
                        new UICondition(UIConditionOperator.EQ, "metric.value", metric.key())));
                conditions.add(new UICondition(UIConditionOperator.AND,
                        new UICondition(UIConditionOperator.EQ, "representation", "table"),
                        new UICondition(UIConditionOperator.EQ, "metric", metric.key())));
            }
        }
        return new UICondition(UIConditionOperator.OR, conditions.toArray());
    }

    private @Nonnull List<SelectOption> groupedSortFieldOptions(@Nonnull List<Map<String, Object>> fields) {
        Collator collator = Collator.getInstance(ClientLocale.getThreadLocale());
        Map<String, List<Map<String, Object>>> groups = new LinkedHashMap<>();
        for (Map<String, Object> field : fields) {
            Object groupingLabelValue = field.get("groupingLabel");
            String groupingLabel = groupingLabelValue == null ? "" : String.valueOf(groupingLabelValue);
            groups.computeIfAbsent(groupingLabel, key -> new ArrayList<>()).add(field);
        }
        List<String> groupLabels = new ArrayList<>(groups.keySet());
        groupLabels.sort(collator);
        boolean useHeaders = groupLabels.stream().anyMatch(label -> !label.isEmpty());
        List<SelectOption> options = new ArrayList<>();
        for (String groupLabel : groupLabels) {
            if (useHeaders && !groupLabel.isEmpty()) {
                options.add(new SelectOption(null, groupLabel, null, 0, true, true));
            }
            List<Map<String, Object>> groupFields = new ArrayList<>(groups.get(groupLabel));
            groupFields.sort(Comparator.comparing(field -> {
                Object label = field.get("label");
                return String.valueOf(label != null ? label : field.get("key"));
            }, collator));
            for (Map<String, Object> field : groupFields) {
                options.add(new SelectOption(String.valueOf(field.get("key")), String.valueOf(field.get("label"))));
            }
        }
        return options;
    }

    /**
     * Adds the data options group with the ticket filter and defaults it to the open-status filter
     * string. usesDefaultOpenFilter compares against the same string, so the trend and
     * closed-basis exceptions apply only while this default is left unchanged.
     */
    @Override
    protected void appendSetting(@Nonnull UIBuilder ui) {
        UIGroup group = ui.group("dataopts", MSG.getMsg("data.options")); //$NON-NLS-1$ //$NON-NLS-2$
        HDWidgetUtils.appendTicketFilterOption(ui, MSG, group);
        ui.defaultValue("ticketFilter", getDefaultOpenFilter());
    }

    @Override
    public void register(@Nonnull String clientID, @Nonnull DashboardWidgetDefinition definition) {
        delegate.register(clientID, definition);
    }

    @Override
    public void unregister(@Nonnull String clientId, @Nonnull DashboardWidgetDefinition definition) {
        delegate.unregister(clientId, definition);
    }

    @Override
    public @Nonnull String getDefaultLabel(@Nonnull Map<String, Object> settings) {
        return "";
    }

    /**
     * Appends trend and table to the base list only when they are absent, so a base list that
     * already holds them gains no duplicates.
     */
    @Override
    protected @Nonnull List<@Nonnull String> getRepresentations() {
        List<@Nonnull String> representations = super.getRepresentations();
        if (!representations.contains("trend")) {
            representations.add("trend");
        }
        if (!representations.contains("table")) {
            representations.add("table");
        }
        return representations;
    }

    /**
     * Trend renderers get the four chart options, with the same defaults as the form. Table
     * renderers get the resolved column list, which falls back to the metric's default columns
     * when the stored list has no known key.
     */
    @Override
    public @Nonnull Map<String, Object> getRendererOptions(@Nonnull Map<String, Object> settings) {
        Map<String, Object> options = super.getRendererOptions(settings);
        String representation = (String)settings.getOrDefault("representation", "value");
        if ("trend".equals(representation)) {
            options.put(OPTION_SHOW_CHART, settings.getOrDefault(OPTION_SHOW_CHART, true));
            options.put(OPTION_SHOW_TREND, settings.getOrDefault(OPTION_SHOW_TREND, true));
            options.put(OPTION_INVERT_TREND_COLORS, settings.getOrDefault(OPTION_INVERT_TREND_COLORS, false));
            options.put("chart_colors", settings.getOrDefault("chart_colors", DEFAULT_COLORS));
        }
        if ("table".equals(representation)) {
            options.put(OPTION_TABLE_COLUMNS, tableColumns(settings));
        }
        return options;
    }

    /**
     * Builds the trend payload inside the supplier passed to sendData and reads the clock once.
     * Counts, series, labels and the comparison label therefore all use the same instant.
     */
    private void sendTrendValue(@Nonnull ClientWidgetKey clientKey, @Nonnull Set<Integer> tickets, @Nonnull Map<String, Object> settings) {
        sendData(clientKey, () -> {
            long now = System.currentTimeMillis();
            String kpiType = String.valueOf(settings.getOrDefault(OPTION_KPI_TYPE, TREND_OPEN_TICKETS));
            // Only the open KPI widens the id set through getTrendTicketIds. The total and
            // resolved KPIs copy the search result as it is.
            Set<Integer> trendTickets = TREND_OPEN_TICKETS.equals(kpiType)
                    ? getTrendTicketIds(tickets, settings, now)
                    : new HashSet<>(tickets);
            // A ticket with no numeric value for a tag is absent from the matching map.
            // countTicketsAt therefore skips tickets without an inquiry date and treats those
            // without a close date as still open.
            Map<Integer, Long> createdDates = readLongValues(trendTickets, Tickets.ATTRIBUTE_INQUIRY_DATE.getSearchTag());
            Map<Integer, Long> closedDates = readLongValues(trendTickets, Tickets.ATTRIBUTE_CLOSE_DATE.getSearchTag());
            int count;
            int previous;
            List<Integer> series;
            boolean upIsGood;
            String color;
            String detailsKey;
            // Total and resolved compare today, from local midnight up to now, with all of
            // yesterday. Example: at 10:00, with three tickets created since midnight and five
            // created the day before, count is 3, previous is 5 and the delta is -2.
            if (TREND_TOTAL_TICKETS.equals(kpiType)) {
                count = countInRange(createdDates.values(), getDayStart(now), now);
                previous = countInRange(createdDates.values(), getStartOfPreviousLocalDay(getDayStart(now)), getDayStart(now));
                series = buildDailyCountSeries(createdDates.values(), now, settings);
                upIsGood = true;
                color = "#2563eb";
                detailsKey = TREND_TOTAL_TICKETS;
            } else if (TREND_RESOLVED_TICKETS.equals(kpiType)) {
                count = countInRange(closedDates.values(), getDayStart(now), now);
                previous = countInRange(closedDates.values(), getStartOfPreviousLocalDay(getDayStart(now)), getDayStart(now));
                series = buildDailyCountSeries(closedDates.values(), now, settings);
                upIsGood = true;
                color = "#16a34a";
                detailsKey = TREND_RESOLVED_TICKETS;
            } else {
                // The open KPI takes today's figure from current statuses, not dates. previous
                // counts tickets created before today's midnight and not closed before it.
                // alignCurrentCount then replaces the last series point with the status-based
                // count, so the chart's end and the headline value agree.
                count = countCurrentOpenTickets(tickets);
                previous = countTicketsAt(createdDates, closedDates, getDayStart(now), true);
                series = buildDailyOpenSeries(createdDates, closedDates, now, settings);
                alignCurrentCount(series, count);
                upIsGood = false;
                color = "#f97316";
                detailsKey = TREND_OPEN_TICKETS;
            }
            // Labels cover the same days as the series, oldest first, so index i in both lists
            // refers to the same day.
            List<String> labels = buildDailyLabels(now, settings);
            int delta = count - previous;
            // The direction comes from the sign of the delta, and the trend text shows its
            // absolute value. A delta of -2 gives "down", and the text is the down arrow followed
            // by 2, formatted for the client locale.
            String direction = delta > 0 ? "up" : delta < 0 ? "down" : "neutral";
            String trendTone = semanticTrendTone(direction, upIsGood);
            String arrow = switch (direction) {
                case "up" -> "\u2191";
                case "down" -> "\u2193";
                default -> "\u2192";
            };
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("value", NumberFormat.getIntegerInstance(ClientLocale.getThreadLocale()).format(count));
            payload.put("trendText", arrow + " " + NumberFormat.getIntegerInstance(ClientLocale.getThreadLocale()).format(Math.abs(delta)));
            payload.put("trendDirection", direction);
            payload.put("trendTone", trendTone);
            String comparisonLabel = buildComparisonLabel(now);
            payload.put("comparisonLabel", comparisonLabel);
            // The second-to-last label is yesterday's date. With a single-day window there is
            // none, and an empty string is sent.
            payload.put("comparisonShortLabel", labels.size() > 1 ? labels.get(labels.size() - 2) : "");
            payload.put("chartData", series);
            payload.put("chartLabels", labels);
            // chartHasData is false when every point is zero.
            payload.put("chartHasData", series.stream().anyMatch(value -> value != 0));
            payload.put("color", color);
            payload.put("detailsText", MSG.getMsg("helpdesk.kpi.details." + detailsKey, new Object[0])
                    + " | " + comparisonLabel);
            return payload;
        });
    }

    /**
     * For a whole-filter metric with COUNT aggregation, sends the hit count without loading any
     * data. Otherwise it loads ticket data for all ids and lets the metric add each ticket to an
     * accumulator. The aggregated result is formatted by the metric's display and value kind.
     */
    private void sendMetricValue(@Nonnull ClientWidgetKey clientKey, @Nonnull Set<Integer> ticketIds,
                                 @Nonnull Map<String, Object> settings) {
        TicketMetric metric = TicketMetric.scalarFromSettings(settings);
        TicketMetric.Aggregation aggregation = selectedAggregation(metric, settings);
        if (metric.usesWholeFilterAsScalar() && aggregation == TicketMetric.Aggregation.COUNT) {
            sendValue(clientKey, Integer.valueOf(ticketIds.size()), settings);
            return;
        }
        long windowStart = 0L;
        List<TicketMetric.TicketData> tickets = HDWidgetUtils.loadTicketData(ticketIds, settings,
                metric, windowStart, TicketMetric.DataUsage.SCALAR, Set.of());
        TicketMetricAccumulator accumulator = new TicketMetricAccumulator();
        TicketMetric.MetricContext context = metric.context(windowStart, System.currentTimeMillis(),
                settings);
        for (TicketMetric.TicketData ticket : tickets) {
            metric.contribute(ticket, context, accumulator);
        }
        Double result = accumulator.result(aggregation);
        // When the accumulator yields no result for the aggregation, a null value with null text
        // is sent.
        if (result == null) {
            sendValue(clientKey, null, (String)null, settings);
            return;
        }
        // Minute-display metrics produce minutes. The renderer value is in hours, so 150 becomes
        // 2.5, while both text suppliers get the raw minutes.
        if (metric.usesMinuteDisplay(settings)) {
            Supplier<String> supplierLong = DashboardDurationFormatter.formatSupplier(result,
                    MSG.getMsg("helpdesk.openticketseffort.hours", new Object[0]));
            Supplier<String> supplierShort = DashboardDurationFormatter.formatSupplier(result, "h");
            sendValue(clientKey, Double.valueOf(result / 60.0), supplierLong, supplierShort, settings);
        } else if (metric.valueKind() == TicketMetric.ValueKind.DURATION) {
            double minutes = result / TimeUnit.MINUTES.toMillis(1);
            Supplier<String> supplierLong = DashboardDurationFormatter.formatSupplier(minutes,
                    MSG.getMsg("helpdesk.openticketseffort.hours", new Object[0]));
            Supplier<String> supplierShort = DashboardDurationFormatter.formatSupplier(minutes, "h");
            sendValue(clientKey, metric.rendererValue(result), supplierLong, supplierShort, settings);
        } else if (metric.valueKind() == TicketMetric.ValueKind.DATE) {
            // Date results are sent only as text, formatted for the client locale.
            sendValue(clientKey, metric.format(result, ClientLocale.getThreadLocale()), settings);
        } else {
            sendValue(clientKey, metric.rendererValue(result),
                    metric.rendererFormat(aggregation, result), settings);
        }
    }

    /**
     * Looks for the aggregation under the metric's own key first, then under the shared
     * aggregation key, then falls back to the metric's default name. The value must name one of
     * the metric's available aggregations, ignoring case. So "count" selects COUNT only where
     * COUNT is allowed, and any other value yields the default.
     */
    private TicketMetric.Aggregation selectedAggregation(TicketMetric metric, Map<String, Object> settings) {
        Object configuredValue = settings.get(metric.aggregationSettingKey());
        if (configuredValue == null) {
            configuredValue = settings.getOrDefault(OPTION_AGGREGATION, metric.defaultAggregation().name());
        }
        String configured = String.valueOf(configuredValue);
        for (TicketMetric.Aggregation aggregation : metric.availableAggregations()) {
            if (aggregation.name().equalsIgnoreCase(configured)) {
                return aggregation;
            }
        }
        return metric.defaultAggregation();
    }

    /**
     * Formats the day before now in the client zone, using the short date style of the client
     * locale, and inserts it into the comparison message. The day is stepped back as a local date,
     * so a day with a clock change still gives the right calendar day.
     */
    static @Nonnull String buildComparisonLabel(long now) {
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, ClientLocale.getThreadLocale());
        ZoneId zone = ClientTimezone.getTimeZone().toZoneId();
        LocalDate yesterday = Instant.ofEpochMilli(now).atZone(zone).toLocalDate().minusDays(1);
        String comparisonDate = dateFormat.format(Date.from(yesterday.atStartOfDay(zone).toInstant()));
        return MSG.getMsg("helpdesk.kpi.comparison", new Object[]{comparisonDate});
    }

    /**
     * Variant for a date string that is already formatted.
     */
    static @Nonnull String buildComparisonLabel(@Nonnull String comparisonDate) {
        return MSG.getMsg("helpdesk.kpi.comparison", new Object[]{comparisonDate});
    }

    /**
     * A neutral direction stays neutral. Otherwise the tone is positive when the movement matches
     * the good direction. For open tickets upIsGood is false, so "up" gives false == true, which
     * is negative.
     */
    private @Nonnull String semanticTrendTone(@Nonnull String direction, boolean upIsGood) {
        if ("neutral".equals(direction)) {
            return "neutral";
        }
        return upIsGood == "up".equals(direction) ? "positive" : "negative";
    }

    /**
     * Starts from the searched ids. Only for the default open filter and a known current account,
     * it adds every visible ticket closed on or after the first day of the trend window. This
     * keeps tickets closed during the window in the open series, so earlier days can still count
     * them as open at that time.
     */
    private @Nonnull Set<Integer> getTrendTicketIds(@Nonnull Set<Integer> currentTickets, @Nonnull Map<String, Object> settings, long now) {
        Set<Integer> trendTickets = new HashSet<>(currentTickets);
        if (!usesDefaultOpenFilter(settings)) {
            return trendTickets;
        }
        // Without a current account no visibility expression can be built, so only the searched
        // ids are used.
        GUID accountID = UserManager.getInstance().getCurrentUserAccountID();
        if (accountID == null) {
            return trendTickets;
        }

        long windowStart = getTrendWindowStart(now, settings);
        AndSearchExpression exp = new AndSearchExpression();
        SearchExpression globalSearchExpressionForAllVisibleTickets = TicketManager.getReader().getGlobalSearchExpressionForAllVisibleTickets(accountID, ClientLocale.getThreadLocale());
        if (globalSearchExpressionForAllVisibleTickets != null) {
            exp.add(globalSearchExpressionForAllVisibleTickets);
        }
        if (HDUsersAndGroups.isSupporter()) {
            exp.add(new SearchCondition("bundleslave", SearchTermOperator.Equals, Boolean.FALSE));
        }
        // The close-date bound uses the same window start as the boosting condition in
        // createSearchCommand.
        exp.add(new SearchCondition(Tickets.ATTRIBUTE_CLOSE_DATE.getKey(), SearchTermOperator.GE, windowStart));
        trendTickets.addAll(TicketManager.getReader().getSearchEngine().simpleSearch(new SearchCommand(exp)));
        return trendTickets;
    }

    /**
     * Exact string match against getDefaultOpenFilter. Any edited filter, even one with the same
     * meaning, turns off the trend pool and closed-basis exceptions.
     */
    private boolean usesDefaultOpenFilter(@Nonnull Map<String, Object> settings) {
        Object filter = settings.get("ticketFilter");
        return getDefaultOpenFilter().equals(filter);
    }

    /**
     * Builds a filter that compares Status with less-than against the quoted display value of
     * status 300.
     */
    private String getDefaultOpenFilter() {
        return "Status:<\"" + StatusManager.getInstance().get(300).getDisplayValue() + "\"";
    }

    /**
     * Walks the index entries of the given tag, limited to the given ids; each entry maps one
     * stored value to the tickets that hold it. Non-numeric values are skipped, and a ticket
     * listed under several values keeps the last one seen.
     */
    private @Nonnull Map<Integer, Long> readLongValues(@Nonnull Set<Integer> ticketIds, @Nonnull SearchTag searchTag) {
        Map<Integer, Long> result = new HashMap<>();
        Iterator<Map.Entry<Object, Set<Integer>>> iterator = TicketManager.getReader()
                .getSearchEngine().createEntryIterator(searchTag, null, id -> ticketIds.contains(id));
        iterator.forEachRemaining(entry -> {
            if (!(entry.getKey() instanceof Number value)) {
                return;
            }
            Long longValue = value.longValue();
            for (Integer ticketId : entry.getValue()) {
                result.put(ticketId, longValue);
            }
        });
        return result;
    }

    /**
     * Buckets each timestamp by the start of its client-local day, then reads one bucket per shown
     * day, oldest first, with 0 for empty days. With three days shown and today as day D, the
     * series holds D-2, D-1 and D, and timestamps outside those days are ignored. Bucket keys and
     * lookup keys both come from client-zone midnights, so they match.
     */
    private @Nonnull List<Integer> buildDailyCountSeries(@Nonnull Collection<Long> values, long now, @Nonnull Map<String, Object> settings) {
        Map<Long, Integer> countsByDay = new HashMap<>();
        for (Long value : values) {
            if (value != null) {
                long dayStart = getDayStart(value);
                countsByDay.merge(dayStart, 1, Integer::sum);
            }
        }
        int daysToShow = getDaysToShow(settings);
        List<Integer> series = new ArrayList<>(daysToShow);
        ZoneId zone = clientZoneId();
        LocalDate endDay = chartEndDate(now);
        for (int i = daysToShow - 1; i >= 0; i--) {
            LocalDate day = endDay.minusDays(i);
            long key = day.atStartOfDay(zone).toInstant().toEpochMilli();
            series.add(countsByDay.getOrDefault(key, 0));
        }
        return series;
    }

    /**
     * Samples the open count at the end of each shown day: the exclusive end capped at now, and
     * exactly now for today. A ticket created during day D-1 and closed during day D counts for
     * D-1 but not for D.
     */
    private @Nonnull List<Integer> buildDailyOpenSeries(@Nonnull Map<Integer, Long> createdDates, @Nonnull Map<Integer, Long> closedDates, long now, @Nonnull Map<String, Object> settings) {
        int daysToShow = getDaysToShow(settings);
        List<Integer> series = new ArrayList<>(daysToShow);
        ZoneId zone = clientZoneId();
        LocalDate endDay = chartEndDate(now);
        for (int i = daysToShow - 1; i >= 0; i--) {
            LocalDate day = endDay.minusDays(i);
            long endOfDayExclusive = day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli();
            long sampleTimestamp = i == 0 ? now : Math.min(now, endOfDayExclusive);
            series.add(countTicketsAt(createdDates, closedDates, sampleTimestamp, true));
        }
        return series;
    }

    /**
     * Half-open range: a value equal to the start counts, but one equal to the end does not, so
     * adjacent day ranges never count a timestamp twice. Null values are skipped.
     */
    static int countInRange(@Nonnull Collection<Long> values, long startInclusive, long endExclusive) {
        int count = 0;
        for (Long value : values) {
            if (value != null && value >= startInclusive && value < endExclusive) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts by current status. For each status value held by the given tickets, its ticket count
     * is added when Status.isOpenStatus accepts that id. Non-numeric status keys are ignored.
     */
    private int countCurrentOpenTickets(@Nonnull Set<Integer> ticketIds) {
        int count = 0;
        Iterator<Map.Entry<Object, Set<Integer>>> iterator = TicketManager.getReader()
                .getSearchEngine().createEntryIterator(Tickets.ATTRIBUTE_STATUS_ID.getSearchTag(), null, id -> ticketIds.contains(id));
        while (iterator.hasNext()) {
            Map.Entry<Object, Set<Integer>> entry = iterator.next();
            if (entry.getKey() instanceof Number statusId && Status.isOpenStatus(statusId.intValue())) {
                count += entry.getValue().size();
            }
        }
        return count;
    }

    /**
     * First instant of the oldest shown day, in the client zone. With 28 days shown and today as
     * day D, this is the midnight that starts day D-27, so the window covers 28 calendar days
     * including today.
     */
    private long getTrendWindowStart(long now, @Nonnull Map<String, Object> settings) {
        ZoneId zone = clientZoneId();
        return chartEndDate(now).minusDays(getDaysToShow(settings) - 1L).atStartOfDay(zone).toInstant().toEpochMilli();
    }

    /**
     * Steps back one calendar day through LocalDate rather than 24 hours, so across a daylight
     * saving change the result is still the previous midnight.
     */
    private long getStartOfPreviousLocalDay(long startOfDayMillis) {
        ZoneId zone = clientZoneId();
        LocalDate day = Instant.ofEpochMilli(startOfDayMillis).atZone(zone).toLocalDate();
        return day.minusDays(1).atStartOfDay(zone).toInstant().toEpochMilli();
    }

    /**
     * Overwrites only the last point, and leaves an empty series as it is.
     */
    static void alignCurrentCount(@Nonnull List<Integer> series, int currentCount) {
        if (!series.isEmpty()) {
            series.set(series.size() - 1, currentCount);
        }
    }

    /**
     * Counts tickets created strictly before the timestamp. When openTicketsOnly is set, they must
     * also not be closed strictly before it, so a close value equal to the timestamp still counts
     * as open. Tickets with a null creation value are skipped, and only tickets present in
     * createdDates are considered.
     */
    static int countTicketsAt(@Nonnull Map<Integer, Long> createdDates, @Nonnull Map<Integer, Long> closedDates, long timestamp, boolean openTicketsOnly) {
        int count = 0;
        for (Map.Entry<Integer, Long> entry : createdDates.entrySet()) {
            Long created = entry.getValue();
            if (created == null || created >= timestamp) {
                continue;
            }
            Long closed = closedDates.get(entry.getKey());
            if (openTicketsOnly && closed != null && closed < timestamp) {
                continue;
            }
            count++;
        }
        return count;
    }

    /**
     * Formats each shown day's local midnight with the short date style of the client locale.
     */
    private @Nonnull List<String> buildDailyLabels(long now, @Nonnull Map<String, Object> settings) {
        int daysToShow = getDaysToShow(settings);
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, ClientLocale.getThreadLocale());
        List<String> labels = new ArrayList<>(daysToShow);
        ZoneId zone = clientZoneId();
        LocalDate endDay = chartEndDate(now);
        for (int i = daysToShow - 1; i >= 0; i--) {
            LocalDate day = endDay.minusDays(i);
            labels.add(dateFormat.format(Date.from(day.atStartOfDay(zone).toInstant())));
        }
        return labels;
    }

    /**
     * At least one day. A negative window day count becomes positive, so a window reporting -7
     * days shows 7.
     */
    private int getDaysToShow(@Nonnull Map<String, Object> settings) {
        return Math.max(1, Math.abs(getTimeWindow(settings).getDays()));
    }
    /**
     * Adds a lower bound on inquiry date, or on close date when the basis is closed, for metrics
     * with time basis support and a window other than all. The bound is computed as in
     * getTrendWindowStart: with a 7-day window and today as day D, it is midnight of day D-6. A
     * missing window setting means 28 days, and a missing basis means created.
     */
    private void addMetricTimeFilter(AndSearchExpression expression, Map<String, Object> settings,
            TicketMetric metric) {
        if (!metric.supportsTimeBasis()) {
            return;
        }
        String windowKey = String.valueOf(settings.getOrDefault(OPTION_METRIC_TIME_WINDOW,
                TimeWindow.PREVIOUS_28_DAYS.getKey()));
        if (TIME_WINDOW_ALL.equals(windowKey)) {
            return;
        }
        TimeWindow window = TimeWindow.fromKey(windowKey);
        long start = chartEndDate(System.currentTimeMillis())
                .minusDays(Math.abs(window.getDays()) - 1L)
                .atStartOfDay(clientZoneId())
                .toInstant()
                .toEpochMilli();
        String basis = String.valueOf(settings.getOrDefault(OPTION_METRIC_TIME_BASIS, TIME_BASIS_CREATED));
        String field = TIME_BASIS_CLOSED.equals(basis) ? Tickets.ATTRIBUTE_CLOSE_DATE.getKey()
                : Tickets.ATTRIBUTE_INQUIRY_DATE.getKey();
        expression.add(new SearchCondition(field, SearchTermOperator.GE, start));
    }

    /**
     * Repeats the checks in addMetricTimeFilter with the same defaults. The ticket filter is
     * therefore dropped only when that method adds a close-date condition.
     */
    private boolean usesClosedMetricTimeBasis(Map<String, Object> settings, TicketMetric metric) {
        return metric.supportsTimeBasis()
                && !TIME_WINDOW_ALL.equals(String.valueOf(
                        settings.getOrDefault(OPTION_METRIC_TIME_WINDOW, TimeWindow.PREVIOUS_28_DAYS.getKey())))
                && TIME_BASIS_CLOSED.equals(String.valueOf(
                        settings.getOrDefault(OPTION_METRIC_TIME_BASIS, TIME_BASIS_CREATED)));
    }
    /**
     * Reads the trend window. A window whose day count is not negative is replaced by the 28-day
     * window, so callers only ever see past windows.
     */
    private @Nonnull TimeWindow getTimeWindow(@Nonnull Map<String, Object> settings) {
        String key = (String)settings.getOrDefault(OPTION_TIME_WINDOW, TimeWindow.PREVIOUS_28_DAYS.getKey());
        TimeWindow window = TimeWindow.fromKey(key);
        return window.getDays() < 0 ? window : TimeWindow.PREVIOUS_28_DAYS;
    }

    private @Nonnull ZoneId clientZoneId() {
        return ClientTimezone.getTimeZone().toZoneId();
    }

    /**
     * Today as a calendar date in the client zone; every trend and window calculation here anchors
     * on it.
     */
    private @Nonnull LocalDate chartEndDate(long nowMillis) {
        return Instant.ofEpochMilli(nowMillis).atZone(clientZoneId()).toLocalDate();
    }

    /**
     * Builds the table with one category per resolved column, labelled with the field label or the
     * raw key. Candidates whose ticket can no longer be read are skipped, so the table can have
     * fewer rows than the limit. Each row links to its ticket.
     */
    private @Nonnull MultiValue buildTableValue(@Nonnull List<TopNTicketCandidate> candidates, @Nonnull Map<String, Object> settings) {
        List<Map<String, Object>> fields = tableFields();
        List<Map<String, Object>> columns = tableColumns(settings, fields);
        List<Object> categories = new ArrayList<>();
        for (Map<String, Object> column : columns) {
            categories.add(tableColumnLabel(String.valueOf(column.get("key")), fields));
        }
        MultiValue value = new MultiValue(categories);
        for (TopNTicketCandidate candidate : candidates) {
            TicketVO ticket = TicketManager.getReader().getTicket(candidate.ticketId());
            if (ticket == null) {
                continue;
            }
            value.addRow(null, URI.create("ticketlist/ticket/" + ticket.getID()));
            for (Map<String, Object> column : columns) {
                String key = String.valueOf(column.get("key"));
                String displayMode = String.valueOf(column.getOrDefault("displayMode", "text"));
                String text = tableCellText(key, ticket, candidate, settings);
                String icon = tableCellIcon(key, ticket);
                // An icon is sent only when the column's display mode asks for one and the field
                // yields an icon value. The text is passed along in every case, including icon
                // mode.
                if (icon != null && ("icon".equals(displayMode)
                        || "icon-and-text".equals(displayMode))) {
                    value.addValue(icon, text);
                } else {
                    value.addValue(null, text);
                }
            }
        }
        return value;
    }

    private @Nonnull List<TopNTicketCandidate> rankCustomCandidates(@Nonnull List<TopNTicketCandidate> candidates,
                                                                   @Nonnull Map<String, Object> settings, int limit) {
        String field = String.valueOf(settings.getOrDefault(OPTION_TABLE_SORT_FIELD, Tickets.ATTRIBUTE_INQUIRY_DATE.getKey()));
        Comparator<TopNTicketCandidate> comparator = switch (field) {
            case "ticketid" -> Comparator.comparingInt(TopNTicketCandidate::ticketId);
            case TABLE_FIELD_CUSTOMER_REPLIES -> Comparator.comparingInt(TopNTicketCandidate::customerReplyCount);
            case TABLE_FIELD_REOPENED -> Comparator.comparingInt(TopNTicketCandidate::reopenCount);
            case TABLE_FIELD_OPEN_TIME, TABLE_FIELD_WAITING_TIME -> Comparator.comparingLong(TopNTicketCandidate::inquiryDate);
            default -> ticketFieldComparator(field, candidates);
        };
        if ("descending".equals(String.valueOf(settings.getOrDefault(OPTION_TABLE_SORT_DIRECTION, "descending")))) {
            comparator = comparator.reversed();
        }
        comparator = comparator.thenComparingInt(TopNTicketCandidate::ticketId);
        return candidates.stream()
                .sorted(comparator)
                .limit(limit)
                .toList();
    }

    private @Nonnull Comparator<TopNTicketCandidate> ticketFieldComparator(@Nonnull String key,
                                                                           @Nonnull List<TopNTicketCandidate> candidates) {
        TicketFieldDefinition definition = Tickets.getFieldDefinitionByKey(key);
        if (definition == null) {
            return Comparator.comparingLong(TopNTicketCandidate::inquiryDate);
        }

        Map<Integer, TicketVO> tickets = new HashMap<>();
        for (TopNTicketCandidate candidate : candidates) {
            TicketVO ticket = TicketManager.getReader().getTicket(candidate.ticketId());
            if (ticket != null) {
                tickets.put(candidate.ticketId(), ticket);
            }
        }

        Comparator<TicketVO> fieldComparator = definition.getComparator();
        return (o1, o2) -> {
            TicketVO ticket1 = tickets.get(o1.ticketId());
            TicketVO ticket2 = tickets.get(o2.ticketId());
            if (ticket1 == null || ticket2 == null) {
                return Comparator.nullsFirst(Comparator.<Integer>naturalOrder())
                        .compare(ticket1 == null ? null : o1.ticketId(), ticket2 == null ? null : o2.ticketId());
            }
            return fieldComparator.compare(ticket1, ticket2);
        };
    }

    /**
     * Produces one string per candidate, joining for each column its key, display mode, cell text
     * and icon URL, which is null when there is no icon. An unreadable ticket gets a marker form
     * with only keys and modes, so a ticket that disappears or reappears changes the fingerprint.
     */
    @Nonnull List<String> tableFingerprint(@Nonnull List<TopNTicketCandidate> candidates,
                                            @Nonnull Map<String, Object> settings) {
        List<Map<String, Object>> columns = tableColumns(settings);
        List<String> fingerprint = new ArrayList<>();
        for (TopNTicketCandidate candidate : candidates) {
            TicketVO ticket = TicketManager.getReader().getTicket(candidate.ticketId());
            if (ticket == null) {
                StringBuilder missing = new StringBuilder().append(candidate.ticketId()).append(":missing:");
                for (Map<String, Object> column : columns) {
                    missing.append(column.get("key"))
                            .append('=')
                            .append(column.getOrDefault("displayMode", "text"))
                            .append(';');
                }
                fingerprint.add(missing.toString());
                continue;
            }
            StringBuilder row = new StringBuilder().append(candidate.ticketId()).append(':');
            for (Map<String, Object> column : columns) {
                String key = String.valueOf(column.get("key"));
                String displayMode = String.valueOf(column.getOrDefault("displayMode", "text"));
                row.append(key)
                        .append('=')
                        .append(displayMode)
                        .append(':')
                        .append(tableCellText(key, ticket, candidate, settings))
                        .append('|')
                        .append(tableCellIcon(key, ticket))
                        .append(';');
            }
            fingerprint.add(row.toString());
        }
        return fingerprint;
    }

    /**
     * Calculated columns take their values from the candidate. Open time and waiting time both
     * show the time elapsed since the inquiry date, never negative. The reply and reopen columns
     * show counts, and the metric column is formatted by the table metric. Other keys use the
     * field definition's display value, or an empty string when the key or value is unknown.
     */
    private @Nonnull String tableCellText(@Nonnull String key, @Nonnull TicketVO ticket,
                                          @Nonnull TopNTicketCandidate candidate, @Nonnull Map<String, Object> settings) {
        return switch (key) {
            case "ticketid" -> "#" + ticket.getID();
            case TABLE_FIELD_OPEN_TIME, TABLE_FIELD_WAITING_TIME -> formatOpenDuration(Math.max(0L, System.currentTimeMillis() - candidate.inquiryDate()));
            case TABLE_FIELD_CUSTOMER_REPLIES -> String.valueOf(candidate.customerReplyCount());
            case TABLE_FIELD_REOPENED -> String.valueOf(candidate.reopenCount());
            case TABLE_FIELD_METRIC_VALUE -> candidate.metricValue() == null ? "" :
                    TicketMetric.tableFromSettings(settings).usesMinuteDisplay(settings)
                            ? DashboardDurationFormatter.formatHoursMinutes(candidate.metricValue())
                            : TicketMetric.tableFromSettings(settings).formatTableValue(
                            candidate.metricValue(), ClientLocale.getThreadLocale());
            default -> {
                TicketFieldDefinition definition = Tickets.getFieldDefinitionByKey(key);
                String displayValue = definition == null ? null : definition.getDisplayValue(ticket);
                yield displayValue == null ? "" : displayValue;
            }
        };
    }

    /**
     * Returns null when the key has no definition, the field offers no icons, or its icon value is
     * blank. Otherwise it returns the icon endpoint URL.
     */
    private String tableCellIcon(@Nonnull String key, @Nonnull TicketVO ticket) {
        TicketFieldDefinition definition = Tickets.getFieldDefinitionByKey(key);
        if (definition == null || !definition.supportsIcon()) {
            return null;
        }
        String iconValue = definition.getValueAsStringForIcon(ticket);
        if (iconValue == null || iconValue.isBlank()) {
            return null;
        }
        return ticketValueIconUrl(key, iconValue);
    }

    /**
     * Both parts are URL-encoded as UTF-8 form data. A space becomes a plus sign, and an ampersand
     * inside a value cannot start a new parameter.
     */
    static @Nonnull String ticketValueIconUrl(@Nonnull String key, @Nonnull String iconValue) {
        return "ticketlist/?method=ticketlist.ticketvalueicon"
                + "&column=" + URLEncoder.encode(key, StandardCharsets.UTF_8)
                + "&value=" + URLEncoder.encode(iconValue, StandardCharsets.UTF_8);
    }

    /**
     * Shows whole days and the remaining whole hours, leaving out a zero part. 25 hours gives "1d
     * 1h", 48 hours gives "2d", and 30 minutes gives "0h".
     */
    private @Nonnull String formatOpenDuration(long durationMillis) {
        Duration duration = Duration.ofMillis(durationMillis);
        long days = duration.toDays();
        long hours = duration.minusDays(days).toHours();
        return days == 0 ? hours + "h" : hours == 0 ? days + "d" : days + "d " + hours + "h";
    }

    /**
     * Linear lookup of the label; an unknown key is shown as itself.
     */
    private @Nonnull String tableColumnLabel(@Nonnull String key, @Nonnull List<Map<String, Object>> fields) {
        for (Map<String, Object> field : fields) {
            if (key.equals(String.valueOf(field.get("key")))) {
                return String.valueOf(field.get("label"));
            }
        }
        return key;
    }

    /**
     * Lists every field visible to the user with its supported display modes, then the five
     * calculated fields. A field that supports neither icons nor text still gets text, so every
     * entry offers at least one mode.
     */
    private @Nonnull List<Map<String, Object>> tableFields() {
        List<Map<String, Object>> fields = new ArrayList<>();
        for (TicketFieldDefinition definition : Tickets.getFieldsVisibleForUser()) {
            List<String> displayModes = new ArrayList<>();
            if (definition.supportsIcon()) {
                displayModes.add("icon");
            }
            if (definition.supportsText()) {
                displayModes.add("text");
            }
            if (definition.supportsIcon() && definition.supportsText()) {
                displayModes.add("icon-and-text");
            }
            if (displayModes.isEmpty()) {
                displayModes.add("text");
            }
            Map<String, Object> field = new LinkedHashMap<>();
            field.put("key", definition.getKey());
            field.put("label", definition.getDisplayName());
            field.put("grouping", definition.getGrouping().name());
            field.put("groupingLabel", definition.getGrouping().getDisplayName());
            if (definition.getDescription() != null && !definition.getDescription().isBlank()) {
                field.put("description", definition.getDescription());
            }
            field.put("supportedDisplayModes", displayModes);
            fields.add(field);
        }
        addCalculatedTableField(fields, TABLE_FIELD_OPEN_TIME,
                MSG.getMsg("helpdesk.topntickets.category.openTime", new Object[0]));
        addCalculatedTableField(fields, TABLE_FIELD_WAITING_TIME,
                MSG.getMsg("helpdesk.topntickets.category.waitingTime", new Object[0]));
        addCalculatedTableField(fields, TABLE_FIELD_CUSTOMER_REPLIES,
                MSG.getMsg("helpdesk.topntickets.category.customerReplies", new Object[0]));
        addCalculatedTableField(fields, TABLE_FIELD_REOPENED,
                MSG.getMsg("helpdesk.topntickets.category.reopened", new Object[0]));
        addCalculatedTableField(fields, TABLE_FIELD_METRIC_VALUE,
                MSG.getMsg("helpdesk.metric.value", new Object[0]));
        return fields;
    }

    /**
     * Adds a text-only entry in the ticket grouping. If a real field already uses the key, nothing
     * is added and the real field's entry stays.
     */
    private void addCalculatedTableField(@Nonnull List<Map<String, Object>> fields,
                                         @Nonnull String key, @Nonnull String label) {
        if (fields.stream().noneMatch(field -> key.equals(String.valueOf(field.get("key"))))) {
            TicketFieldDefinition.FIELD_GROUPING grouping = TicketFieldDefinition.FIELD_GROUPING.TICKET;
            Map<String, Object> field = new LinkedHashMap<>();
            field.put("key", key);
            field.put("label", label);
            field.put("grouping", grouping.name());
            field.put("groupingLabel", grouping.getDisplayName());
            field.put("supportedDisplayModes", List.of("text"));
            fields.add(field);
        }
    }

    /**
     * Ticket id, status with icon and text, subject, and the metric's ranking column, as immutable
     * maps.
     */
    private @Nonnull List<Map<String, Object>> defaultColumns(@Nonnull TicketMetric metric) {
        return List.of(
                Map.of("key", "ticketid", "displayMode", "text"),
                Map.of("key", Tickets.ATTRIBUTE_STATUS_ID.getKey(),
                        "displayMode", "icon-and-text"),
                Map.of("key", Tickets.FIELD_SUBJECT.getKey(),
                        "displayMode", "text"),
                Map.of("key", metric.rankingColumn(),
                        "displayMode", "text"));
    }

    /**
     * Translates the chosen calculated columns into extra data the loader must fetch. Ticket field
     * columns need nothing extra, because their values come from the ticket itself.
     */
    private Set<TicketMetric.DataNeed> tableColumnDataNeeds(@Nonnull Map<String, Object> settings) {
        Set<TicketMetric.DataNeed> result = EnumSet.noneOf(TicketMetric.DataNeed.class);
        for (Map<String, Object> column : tableColumns(settings)) {
            switch (String.valueOf(column.get("key"))) {
                case TABLE_FIELD_OPEN_TIME, TABLE_FIELD_WAITING_TIME -> result.add(TicketMetric.DataNeed.INQUIRY_AT);
                case TABLE_FIELD_CUSTOMER_REPLIES -> result.add(TicketMetric.DataNeed.CUSTOMER_REPLY_COUNT);
                case TABLE_FIELD_REOPENED -> result.add(TicketMetric.DataNeed.REOPEN_COUNT);
                default -> {
                }
            }
        }
        return result;
    }

    private @Nonnull List<Map<String, Object>> tableColumns(@Nonnull Map<String, Object> settings) {
        return tableColumns(settings, tableFields());
    }

    /**
     * Keeps stored columns whose key is in the field list, in stored order, and defaults the
     * display mode to text when it is absent. Entries that are not maps or lack a key are dropped.
     * If nothing is left, or the setting is not a list, the default columns of the current table
     * metric are used.
     */
    private @Nonnull List<Map<String, Object>> tableColumns(@Nonnull Map<String, Object> settings,
                                                           @Nonnull List<Map<String, Object>> fields) {
        List<Map<String, Object>> defaults = defaultColumns(TicketMetric.tableFromSettings(settings));
        Object configured = settings.get(OPTION_TABLE_COLUMNS);
        if (configured instanceof List<?> list) {
            Set<String> availableKeys = new HashSet<>();
            for (Map<String, Object> field : fields) {
                availableKeys.add(String.valueOf(field.get("key")));
            }
            List<Map<String, Object>> columns = new ArrayList<>();
            for (Object entry : list) {
                if (entry instanceof Map<?, ?> map && map.get("key") != null) {
                    String key = String.valueOf(map.get("key"));
                    if (availableKeys.contains(key)) {
                        Map<String, Object> column = new HashMap<>();
                        column.put("key", key);
                        Object configuredDisplayMode = map.containsKey("displayMode") ? map.get("displayMode")
                                : "text";
                        column.put("displayMode", String.valueOf(configuredDisplayMode));
                        columns.add(column);
                    }
                }
            }
            if (!columns.isEmpty()) {
                return columns;
            }
        }
        return defaults;
    }

    /**
     * Clamps the limit to the range 1 to 1000. A value that parseWholeNumber cannot turn into a
     * number, or a non-positive one, gives 5: for example 0 gives 5, and 5000 gives 1000.
     */
    int tableLimit(@Nonnull Map<String, Object> settings) {
        Integer configured = HDWidgetUtils.parseWholeNumber(settings.get(OPTION_TABLE_LIMIT));
        return configured != null && configured > 0 ? Math.min(configured, 1000) : DEFAULT_TABLE_LIMIT;
    }

    /**
     * One preset per table-capable metric, keyed by metric key. Each holds the metric's default
     * columns, its ranking column as sort field, its own sort direction and the default limit. The
     * map is passed to the columns control.
     */
    private @Nonnull Map<String, @Nonnull Map<String, Object>> presetDefaults() {
        Map<String, @Nonnull Map<String, Object>> defaults = new LinkedHashMap<>();
        for (TicketMetric metric : TicketMetric.values()) {
            if (metric.supportsTable()) {
                defaults.put(metric.key(), Map.of(
                        "columns", defaultColumns(metric),
                        "sortField", metric.rankingColumn(),
                        "sortDirection", metric.defaultSortDirection(),
                        "limit", DEFAULT_TABLE_LIMIT));
            }
        }
        return defaults;
    }

    /**
     * Local midnight in the client zone for the day containing the instant. It serves as the
     * bucket key in buildDailyCountSeries and as the boundary for the today and yesterday counts.
     */
    private long getDayStart(long instantMillis) {
        ZoneId zone = clientZoneId();
        return Instant.ofEpochMilli(instantMillis).atZone(zone).toLocalDate().atStartOfDay(zone).toInstant().toEpochMilli();
    }

}
