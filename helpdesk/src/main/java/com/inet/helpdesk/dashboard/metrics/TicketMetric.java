/*
 * Defines the dashboard's catalogue of ticket metrics as enum constants, each assembled by a
 * fluent MetricDefinition builder that fixes its value kind, a per-ticket contribution lambda, the
 * data fields it needs, a table cohort filter with sort order, and flags for performance,
 * direction, aggregations and settings. Callers resolve a constant from widget settings with
 * fromKey or its wrappers and build a MetricContext. They then either feed tickets through
 * contribute into their own Collector for a scalar, or call rank or tableRows for an ordered
 * ticket list. The format, renderer and reduce methods turn the resulting doubles into display
 * text, chart values or recombined aggregates, driven by value kind and default aggregation.
 */
package com.inet.helpdesk.dashboard.metrics;

import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.dashboard.widgets.util.DashboardDurationFormatter;
import com.inet.helpdesk.dashboard.widgets.util.TimeWindow;
import com.inet.helpdesk.shared.model.Status;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Each constant's first argument is the key stored in settings and matched by fromKey; the builder
 * chain is read once by the enum constructor and then discarded, so changing a chain changes
 * behaviour for every widget using that key.
 */
public enum TicketMetric {
/**
 * Counts every ticket handed in; its calculation needs are empty, so usesWholeFilterAsScalar is
 * true and the scalar is the size of the filtered set. The table lists every ticket with the
 * newest inquiry first.
 */
TICKET_COUNT("ticketCount", metric(ValueKind.COUNT,
    (ticket, context, out) -> out.addCount())
    .data(needs().withTable(DataNeed.INQUIRY_AT))
    .table(ticket -> true, Comparator.comparingLong(TicketData::inquiryAt).reversed(), "inquirydate")),
/**
 * Table-only, so supportsScalar is false and scalarFromSettings falls back to TICKET_COUNT; rows
 * are ordered by authorization time, oldest first.
 */
LONGEST_OPEN("longestOpen", metric(ValueKind.COUNT, (ticket, context, out) -> out.addCount())
    .data(needs().withTable(DataNeed.AUTHORIZE_AT))
    .table(ticket -> true, Comparator.comparingLong(TicketData::authorizeAt), "openTime").tableOnly()),
/**
 * Uses the BiPredicate table overload because the cohort depends on the context's deadline bounds,
 * which context() computes from the deadline setting because of deadlineWindow(). A ticket counts
 * as a success when its deadline lies inside those inclusive bounds.
 */
SLA_RISK("slaRisk", metric(ValueKind.COUNT, (ticket, context, out) -> out.addRate(context.includesDeadline(ticket.deadline())))
    .data(needs(DataNeed.DEADLINE))
    .table((ticket, context) -> context.includesDeadline(ticket.deadline()), Comparator.comparing(TicketData::deadline), "deadline")
    .deadlineWindow()
    .aggregations(Aggregation.COUNT, Aggregation.RATE)),
/**
 * Rate of tickets that have no first response yet; the table shows only those tickets, longest
 * waiting first by inquiry time.
 */
WAITING_FIRST_RESPONSE("waitingFirstResponse", metric(ValueKind.COUNT, (ticket, context, out) -> out.addRate(ticket.history().firstResponseAt() == null))
    .data(needs(DataNeed.FIRST_RESPONSE_AT).withTable(DataNeed.INQUIRY_AT))
    .table(ticket -> ticket.history().firstResponseAt() == null, Comparator.comparingLong(TicketData::inquiryAt), "waitingTime")
    .aggregations(Aggregation.COUNT, Aggregation.RATE)),
/**
 * A null entityId marks the ticket as a success, both for the rate and for table membership.
 */
UNASSIGNED("unassigned", metric(ValueKind.COUNT, (ticket, context, out) -> out.addRate(ticket.entityId() == null))
    .data(needs(DataNeed.RESOURCE).withTable(DataNeed.INQUIRY_AT))
    .table(ticket -> ticket.entityId() == null, Comparator.comparingLong(TicketData::inquiryAt), "waitingTime")
    .aggregations(Aggregation.COUNT, Aggregation.RATE)),
/**
 * Same data as STALE, but sorted newest change first.
 */
RECENTLY_UPDATED("recentlyUpdated", metric(ValueKind.COUNT, (ticket, context, out) -> out.addCount())
    .data(needs().withTable(DataNeed.LAST_CHANGED_AT))
    .table(ticket -> true, Comparator.comparingLong(TicketData::lastChangedAt).reversed(), "lastChanged").tableOnly()),
/**
 * Oldest change first, the reverse of RECENTLY_UPDATED.
 */
STALE("stale", metric(ValueKind.COUNT, (ticket, context, out) -> out.addCount())
    .data(needs().withTable(DataNeed.LAST_CHANGED_AT))
    .table(ticket -> true, Comparator.comparingLong(TicketData::lastChangedAt), "lastChanged").tableOnly()),
/**
 * Higher priorityId values sort first because the comparator is reversed.
 */
HIGHEST_PRIORITY("highestPriority", metric(ValueKind.COUNT, (ticket, context, out) -> out.addCount())
    .data(needs().withTable(DataNeed.PRIORITY))
    .table(ticket -> true, Comparator.comparingInt(TicketData::priorityId).reversed(), "priority").tableOnly()),
/**
 * The rate counts tickets with at least one customer reply. tableValue supplies the reply count,
 * so tableRows shows, for example, 3 rather than 1 for a ticket with three replies.
 */
CUSTOMER_REPLIES("customerReplies", metric(ValueKind.COUNT, (ticket, context, out) -> out.addRate(ticket.history().customerReplyCount() > 0))
    .data(needs(DataNeed.CUSTOMER_REPLY_COUNT))
    .table(ticket -> ticket.history().customerReplyCount() > 0, Comparator.comparingInt((TicketData ticket) -> ticket.history().customerReplyCount()).reversed(), "customerReplies")
    .tableValue((ticket, context) -> (double) ticket.history().customerReplyCount())
    .aggregations(Aggregation.COUNT, Aggregation.RATE)),
/**
 * A NUMBER metric, so the default aggregation is AVERAGE; tickets with zero received emails add no
 * sample, which keeps them from pulling the average down.
 */
RECEIVED_EMAILS("receivedEmails", metric(ValueKind.NUMBER, (ticket, context, out) -> {
    if (ticket.history().receivedEmailCount() > 0) {
        out.addSample(ticket.history().receivedEmailCount());
    }
})
    .data(needs(DataNeed.RECEIVED_EMAIL_COUNT))
    .table(ticket -> ticket.history().receivedEmailCount() > 0, Comparator.comparingInt((TicketData ticket) -> ticket.history().receivedEmailCount()).reversed(), "receivedEmails")
    .tableValue((ticket, context) -> (double) ticket.history().receivedEmailCount())),
/**
 * Success when at least one activity that isSupportActivity accepts started at or after
 * windowStart; every ticket passed in enters the denominator.
 */
HANDLED_TICKETS("handledTickets", metric(ValueKind.COUNT,
    (ticket, context, out) -> out.addRate(ticket.activities().stream().anyMatch(activity -> activity.startedAt() >= context.windowStart() && isSupportActivity(activity))))
    .data(needs(DataNeed.ACTIVITIES).withTable(DataNeed.LAST_CHANGED_AT))
    .table(ticket -> true, Comparator.comparingLong(TicketData::lastChangedAt).reversed(), "lastChanged")
    .performance().higherIsBetter().aggregations(Aggregation.COUNT, Aggregation.RATE)),
/**
 * Success when the ticket has an activity with action id 2 at or after windowStart, checked by
 * hasActionSince.
 */
RESOLVED_TICKETS("resolvedTickets", metric(ValueKind.COUNT,
    (ticket, context, out) -> out.addRate(hasActionSince(ticket, 2, context.windowStart())))
    .data(needs(DataNeed.ACTIVITIES).withTable(DataNeed.CLOSE_AT))
    .table(ticket -> true, Comparator.comparingLong(TicketData::closeAt).reversed(), "closeDate")
    .performance().higherIsBetter().aggregations(Aggregation.COUNT, Aggregation.RATE)),
/**
 * Adds one sample of (firstResponseAt − inquiryAt) when the response falls in the window; for
 * example, inquiry 1,000 and response 4,000 give 3,000 ms. The table cohort ignores the window and
 * sorts the fastest responses first.
 */
FIRST_RESPONSE("firstResponse", metric(ValueKind.DURATION, (ticket, context, out) -> {
    Long response = ticket.history().firstResponseAt();
    if (response != null && response >= context.windowStart()) {
        out.addSample(response - ticket.inquiryAt());
    }
})
    .data(needs(DataNeed.FIRST_RESPONSE_AT, DataNeed.INQUIRY_AT))
    .table(ticket -> ticket.history().firstResponseAt() != null, Comparator.comparingLong(ticket -> ticket.history().firstResponseAt() - ticket.inquiryAt()), "metricValue")
    .performance()),
/**
 * Can add several samples per ticket, one for each pairing found by responseDurations inside the
 * window. The table check passes Long.MIN_VALUE so that a pairing at any time qualifies.
 */
RESPONSE("response", metric(ValueKind.DURATION, (ticket, context, out) -> responseDurations(ticket, context.windowStart()).forEach(out::addSample))
    .data(needs(DataNeed.ACTIVITIES, DataNeed.PENDING_INCOMING).withTable(DataNeed.LAST_CHANGED_AT))
    .table(ticket -> !responseDurations(ticket, Long.MIN_VALUE).isEmpty(), Comparator.comparingLong(TicketData::lastChangedAt), "metricValue")
    .performance()),
/**
 * Measures from authorization to close, or to context.now for tickets with no close time. For
 * example, authorizeAt 10,000, closeAt 0 and now 70,000 give a 60,000 ms sample. The sample is
 * taken only when authorization falls inside the window and the end is not earlier than the start.
 */
PROCESSING_TIME("processingTime", metric(ValueKind.DURATION, (ticket, context, out) -> {
    long end = processingEnd(ticket, context);
    if (ticket.authorizeAt() > 0 && end >= ticket.authorizeAt() && ticket.authorizeAt() >= context.windowStart()) {
        out.addSample(end - ticket.authorizeAt());
    }
})
    .data(needs(DataNeed.AUTHORIZE_AT, DataNeed.CLOSE_AT))
    .table(ticket -> ticket.authorizeAt() > 0, Comparator.comparingLong(ticket -> ticket.closeAt() - ticket.authorizeAt()), "metricValue")
    .performance()),
/**
 * Only tickets that Status.isClosedStatus accepts, that have a deadline and that closed inside the
 * window are counted. Closing exactly at the deadline (closeAt == deadline) counts as met.
 */
RESOLUTION_SLA("resolutionSla", metric(ValueKind.PERCENT, (ticket, context, out) -> {
    if (Status.isClosedStatus(ticket.statusId()) && ticket.deadline() != null && ticket.closeAt() >= context.windowStart()) {
        out.addRate(ticket.closeAt() <= ticket.deadline());
    }
})
    .data(needs(DataNeed.STATUS, DataNeed.DEADLINE, DataNeed.CLOSE_AT))
    .table(ticket -> ticket.deadline() != null, Comparator.comparing(TicketData::deadline), "metricValue")
    .performance().higherIsBetter().aggregations(Aggregation.COUNT, Aggregation.RATE)),
/**
 * Tickets with no outgoing messages are skipped entirely. Among the rest, exactly one outgoing
 * message is a success and two or more a failure.
 */
FIRST_CONTACT_RESOLUTION("firstContactResolution", metric(ValueKind.PERCENT, (ticket, context, out) -> {
    if (Status.isClosedStatus(ticket.statusId()) && ticket.closeAt() >= context.windowStart() && ticket.history().outgoingCount() > 0) {
        out.addRate(ticket.history().outgoingCount() == 1);
    }
})
    .data(needs(DataNeed.STATUS, DataNeed.CLOSE_AT, DataNeed.OUTGOING_COUNT))
    .table(ticket -> Status.isClosedStatus(ticket.statusId()) && ticket.history().outgoingCount() > 0,
        Comparator.comparingLong(TicketData::closeAt).reversed(), "metricValue")
    .performance().higherIsBetter().aggregations(Aggregation.COUNT, Aggregation.RATE)),
/**
 * The rate uses action id −2 activities inside the window, while the table sorts by the history's
 * reopenCount. tableValue reports the in-window count, and formatTableValue shows it as an
 * integer.
 */
REOPEN_RATE("reopenRate", metric(ValueKind.PERCENT, (ticket, context, out) -> TicketMetric.addReopenRate(ticket, context, out))
    .data(needs(DataNeed.ACTIVITIES).withTable(DataNeed.REOPEN_COUNT))
    .table(ticket -> true, Comparator.comparingInt((TicketData ticket) -> ticket.history().reopenCount()).reversed(), "metricValue")
    .tableValue(TicketMetric::reopenCountInWindow)
    .performance().aggregations(Aggregation.COUNT, Aggregation.RATE)),
/**
 * Only tickets with an in-window support activity enter the denominator; a success needs an
 * in-window activity with action id 6 or 8.
 */
ESCALATION_RATE("escalationRate", metric(ValueKind.PERCENT, (ticket, context, out) -> TicketMetric.addEscalationRate(ticket, context, out))
    .data(needs(DataNeed.ACTIVITIES).withTable(DataNeed.LAST_CHANGED_AT))
    .table(ticket -> true, Comparator.comparingLong(TicketData::lastChangedAt), "metricValue")
    .performance().aggregations(Aggregation.COUNT, Aggregation.RATE)),
/**
 * Ratings are stored in half-stars and halved into samples, so 7 becomes 3.5; format shows this as
 * "3.5 / 5".
 */
CSAT("csat", metric(ValueKind.RATING, (ticket, context, out) -> {
    if (ticket.ratingHalfStars() != null && ticket.closeAt() >= context.windowStart()) {
        out.addSample(ticket.ratingHalfStars() / 2d);
    }
})
    .data(needs(DataNeed.RATING, DataNeed.CLOSE_AT))
    .table(ticket -> ticket.ratingHalfStars() != null, reversed(Comparator.comparingInt(ticket -> ticket.ratingHalfStars())), "metricValue")
    .performance().higherIsBetter().field(FieldKind.RATING)),
/**
 * Samples the selected custom field value, skipping null. It is not a performance metric, but
 * higherIsBetter makes tableRows sort the largest values first.
 */
FIELD_NUMBER("fieldNumber", metric(ValueKind.NUMBER, (ticket, context, out) -> {
    if (ticket.selectedFieldValue() != null) {
        out.addSample(ticket.selectedFieldValue());
    }
})
    .data(needs(DataNeed.FIELD_VALUE))
    .table(ticket -> ticket.selectedFieldValue() != null, reversed(Comparator.comparingDouble(ticket -> ticket.selectedFieldValue())), "metricValue")
    .higherIsBetter().field(FieldKind.NUMBER)),
/**
 * The sample is the field's numeric value; format casts it to a long and renders it as a
 * java.util.Date, so it is treated as epoch milliseconds.
 */
FIELD_DATE("fieldDate", metric(ValueKind.DATE, (ticket, context, out) -> {
    if (ticket.selectedFieldValue() != null) {
        out.addSample(ticket.selectedFieldValue());
    }
})
    .data(needs(DataNeed.FIELD_VALUE))
    .table(ticket -> ticket.selectedFieldValue() != null, reversed(Comparator.comparingDouble(ticket -> ticket.selectedFieldValue())), "metricValue")
    .higherIsBetter().field(FieldKind.DATE));

    /**
     * Drives the default aggregation, the selectable aggregations, text formatting and renderer
     * formats.
     */
    public enum ValueKind {
        COUNT, DURATION, PERCENT, RATING, NUMBER, DATE
    }

    public enum Aggregation {
        COUNT, AVERAGE, MEDIAN, MINIMUM, MAXIMUM, SUM, RATE
    }

    /**
     * Fields a data loader must fill in TicketData; dataNeeds(DataUsage) returns the set for a
     * given use.
     */
    public enum DataNeed {
        ENTITY, RESOURCE, STATUS, INQUIRY_AT, AUTHORIZE_AT, CLOSE_AT, LAST_CHANGED_AT, PRIORITY,
        DEADLINE, ACTIVITIES, PENDING_INCOMING, FIRST_RESPONSE_AT, OUTGOING_COUNT,
        CUSTOMER_REPLY_COUNT, RECEIVED_EMAIL_COUNT, REOPEN_COUNT, RATING, FIELD_VALUE
    }

    public enum DataUsage {
        SCALAR, TABLE, PERFORMANCE
    }

    /**
     * TABLE_ONLY turns off supportsScalar; set through tableOnly().
     */
    public enum Availability {
        VALUE_AND_TABLE,
        TABLE_ONLY
    }

    /**
     * Picks the settings key returned by fieldSettingKey; NONE maps to the empty string.
     */
    public enum FieldKind {
        NONE, RATING, NUMBER, DATE
    }

    /**
     * Settings key read by fromSettings and, as a fallback, by scalarFromSettings.
     */
    public static final String OPTION_METRIC = "metric";
    /**
     * Overrides OPTION_METRIC for the scalar value when present in the settings.
     */
    public static final String OPTION_SCALAR_METRIC = "metric.value";
    public static final String OPTION_AGGREGATION_PREFIX = "aggregation.";
    /**
     * Exposed to the settings UI only through settings(), and read back in context().
     */
    private static final String OPTION_DEADLINE_TIME_WINDOW = "deadlineTimeWindow";
    private static final String DEFAULT_DEADLINE_TIME_WINDOW = "next7Days";

    /**
     * May call the Collector zero, one or several times per ticket; for example, FIRST_RESPONSE
     * adds at most one sample, while RESPONSE can add several.
     */
    @FunctionalInterface
    private interface Contribution {
        void add(TicketData ticket, MetricContext context, Collector out);
    }

    /**
     * Gives tableRows a per-ticket value to show when addRate succeeds; a null result makes
     * tableRows fall back to 1.
     */
    @FunctionalInterface
    private interface TableValue {
        @Nullable Double value(TicketData ticket, MetricContext context);
    }

    /**
     * windowStart is the inclusive lower bound that contributions compare timestamps against;
     * deadlineStart and deadlineEnd bound includesDeadline inclusively.
     */
    public record MetricContext(long windowStart, long now, long deadlineStart, long deadlineEnd) {
        /**
         * With the deadline range set to the full long range, includesDeadline accepts any
         * non-null deadline.
         */
        public MetricContext(long windowStart, long now) {
            this(windowStart, now, Long.MIN_VALUE, Long.MAX_VALUE);
        }

        /**
         * Reads the wall clock, so two contexts built this way at different moments differ in now.
         */
        public MetricContext(long windowStart) {
            this(windowStart, System.currentTimeMillis());
        }

        /**
         * A null deadline is never included.
         */
        public boolean includesDeadline(@Nullable Long deadline) {
            return deadline != null && deadline >= deadlineStart && deadline <= deadlineEnd;
        }
    }

    public record Activity(int actionId, long startedAt, boolean hasUser) {
    }

    public record History(@Nullable Long firstResponseAt, int outgoingCount,
        int customerReplyCount, int receivedEmailCount, int reopenCount) {
        /**
         * Leaves receivedEmailCount at 0, so RECEIVED_EMAILS adds no sample for tickets built this
         * way.
         */
        public History(@Nullable Long firstResponseAt, int outgoingCount, int customerReplyCount, int reopenCount) {
            this(firstResponseAt, outgoingCount, customerReplyCount, 0, reopenCount);
        }

        public static final History EMPTY = new History(null, 0, 0, 0, 0);
    }

    /**
     * Timestamps are longs. processingEnd treats a closeAt of 0 or less as still open, and
     * PROCESSING_TIME ignores tickets whose authorizeAt is 0 or less.
     */
    public record TicketData(int ticketId, @Nullable String entityId, int statusId,
        long inquiryAt, long authorizeAt, long closeAt, long lastChangedAt, int priorityId,
        @Nullable Long deadline, @Nullable Integer ratingHalfStars, @Nullable Double selectedFieldValue,
        @Nonnull History history, @Nonnull List<Activity> activities) {
        /**
         * selectedFieldValue becomes null, so FIELD_NUMBER and FIELD_DATE skip tickets built with
         * this constructor.
         */
        public TicketData(int ticketId, @Nullable String entityId, int statusId,
            long inquiryAt, long authorizeAt, long closeAt, long lastChangedAt, int priorityId,
            @Nullable Long deadline, @Nullable Integer ratingHalfStars,
            @Nonnull History history, @Nonnull List<Activity> activities) {
            this(ticketId, entityId, statusId, inquiryAt, authorizeAt, closeAt, lastChangedAt,
                priorityId, deadline, ratingHalfStars, null, history, activities);
        }
    }

    /**
     * value drives sorting in tableRows, while displayValue is what is shown. displayValue is null
     * when a successful rate row has no tableValue and the default aggregation is not COUNT.
     */
    public record TableRow(int ticketId, double value, @Nullable Double displayValue) {
        public TableRow(int ticketId, double value) {
            this(ticketId, value, value);
        }
    }

    public interface Collector {
        void addCount();
        void addSample(long value);
        void addSample(double value);
        void addRate(boolean success);
    }

    /**
     * calculation holds the fields the contribution reads; table holds the extra fields needed
     * only to sort or show table rows.
     */
    private record MetricDataNeeds(Set<DataNeed> calculation, Set<DataNeed> table) {
        /**
         * Replaces the table set rather than adding to it, so calling withTable twice keeps only
         * the second call's needs.
         */
        private MetricDataNeeds withTable(DataNeed... additionalNeeds) {
            return new MetricDataNeeds(calculation, Set.of(additionalNeeds));
        }
    }

    private static MetricDataNeeds needs(DataNeed... calculationNeeds) {
        return new MetricDataNeeds(Set.of(calculationNeeds), Set.of());
    }

    public record SettingOption(String value, String labelKey) {
    }

    public record MetricSetting(String key, String labelKey, List<SettingOption> options, String defaultValue) {
    }

    /**
     * A mutable builder used only while the enum constants are constructed. Unset options keep
     * these defaults: every ticket in the cohort, order by ticketId, column "metricValue", and
     * both scalar and table available.
     */
    private static final class MetricDefinition {
        private final ValueKind valueKind;
        private final Contribution contribution;
        private MetricDataNeeds dataNeeds = needs();
        private BiPredicate<TicketData, MetricContext> tableCohort = (ticket, context) -> true;
        private Comparator<TicketData> tableComparator = Comparator.comparingInt(TicketData::ticketId);
        private String rankingColumn = "metricValue";
        private boolean performance;
        private boolean higherIsBetter;
        private Availability availability = Availability.VALUE_AND_TABLE;
        private @Nullable TableValue tableValue;
        private @Nullable List<Aggregation> customAggregations;
        private FieldKind fieldKind = FieldKind.NONE;
        private boolean deadlineWindow;

        private MetricDefinition(ValueKind valueKind, Contribution contribution) {
            this.valueKind = valueKind;
            this.contribution = contribution;
        }

        private MetricDefinition data(MetricDataNeeds dataNeeds) {
            this.dataNeeds = dataNeeds;
            return this;
        }

        /**
         * Wraps a context-free predicate so both overloads store the same BiPredicate shape; Java
         * picks the overload from the lambda's arity.
         */
        private MetricDefinition table(Predicate<TicketData> tableCohort, Comparator<TicketData> tableComparator, String rankingColumn) {
            this.tableCohort = (ticket, context) -> tableCohort.test(ticket);
            this.tableComparator = tableComparator;
            this.rankingColumn = rankingColumn;
            return this;
        }

        private MetricDefinition table(BiPredicate<TicketData, MetricContext> tableCohort,
            Comparator<TicketData> tableComparator, String rankingColumn) {
            this.tableCohort = tableCohort;
            this.tableComparator = tableComparator;
            this.rankingColumn = rankingColumn;
            return this;
        }

        private MetricDefinition performance() {
            this.performance = true;
            return this;
        }

        private MetricDefinition higherIsBetter() {
            this.higherIsBetter = true;
            return this;
        }

        private MetricDefinition tableOnly() {
            this.availability = Availability.TABLE_ONLY;
            return this;
        }

        private MetricDefinition tableValue(TableValue tableValue) {
            this.tableValue = tableValue;
            return this;
        }

        /**
         * Overrides what availableAggregations returns, but not defaultAggregation, which still
         * comes from the value kind.
         */
        private MetricDefinition aggregations(Aggregation... aggregations) {
            this.customAggregations = List.of(aggregations);
            return this;
        }

        private MetricDefinition field(FieldKind fieldKind) {
            this.fieldKind = fieldKind;
            return this;
        }

        private MetricDefinition deadlineWindow() {
            this.deadlineWindow = true;
            return this;
        }
    }

    private static MetricDefinition metric(ValueKind valueKind, Contribution contribution) {
        return new MetricDefinition(valueKind, contribution);
    }

    /**
     * For example, DURATION maps to MEDIAN and PERCENT to RATE; the switch covers every ValueKind,
     * so adding a kind forces a new case here.
     */
    private static Aggregation defaultAggregation(ValueKind valueKind) {
        return switch (valueKind) {
            case COUNT -> Aggregation.COUNT;
            case DURATION -> Aggregation.MEDIAN;
            case PERCENT -> Aggregation.RATE;
            case RATING, NUMBER, DATE -> Aggregation.AVERAGE;
        };
    }

    private final String key;
    private final ValueKind valueKind;
    private final Aggregation defaultAggregation;
    private final boolean performance;
    private final boolean higherIsBetter;
    private final MetricDataNeeds dataNeeds;
    private final Contribution contribution;
    private final BiPredicate<TicketData, MetricContext> tableCohort;
    private final Comparator<TicketData> tableComparator;
    private final String rankingColumn;
    private final Availability availability;
    private final @Nullable TableValue tableValue;
    private final @Nullable List<Aggregation> customAggregations;
    private final FieldKind fieldKind;
    private final boolean deadlineWindow;

    /**
     * Copies the builder into final fields; defaultAggregation is derived here, so SLA_RISK's
     * custom [COUNT, RATE] list leaves its default at COUNT.
     */
    TicketMetric(String key, MetricDefinition definition) {
        this.key = key;
        this.valueKind = definition.valueKind;
        this.defaultAggregation = defaultAggregation(valueKind);
        this.performance = definition.performance;
        this.higherIsBetter = definition.higherIsBetter;
        this.dataNeeds = definition.dataNeeds;
        this.contribution = definition.contribution;
        this.tableCohort = definition.tableCohort;
        this.tableComparator = definition.tableComparator;
        this.rankingColumn = definition.rankingColumn;
        this.availability = definition.availability;
        this.tableValue = definition.tableValue;
        this.customAggregations = definition.customAggregations;
        this.fieldKind = definition.fieldKind;
        this.deadlineWindow = definition.deadlineWindow;
    }

    public String key() {
        return key;
    }

    public ValueKind valueKind() {
        return valueKind;
    }

    public Aggregation defaultAggregation() {
        return defaultAggregation;
    }

    /**
     * Returns true for every constant, so table-only checks depend on supportsScalar alone.
     */
    public boolean supportsTable() {
        return true;
    }

    public boolean supportsScalar() {
        return availability == Availability.VALUE_AND_TABLE;
    }

    /**
     * Because supportsTable is true, this is true for every constant.
     */
    public boolean supportsTimeBasis() {
        return supportsScalar() || supportsTable();
    }

    public boolean isTableSortingOnly() {
        return !supportsScalar();
    }

    /**
     * True for performance metrics and non-COUNT kinds. For example, SLA_RISK is false, while
     * HANDLED_TICKETS (performance) and RECEIVED_EMAILS (NUMBER) are true.
     */
    public boolean usesContributionForTable() {
        return performance || valueKind != ValueKind.COUNT;
    }

    /**
     * True when the contribution needs no loaded fields, as for TICKET_COUNT, so the scalar equals
     * the size of the filtered set.
     */
    public boolean usesWholeFilterAsScalar() {
        return dataNeeds.calculation().isEmpty();
    }

    /**
     * Only SLA_RISK sets deadlineWindow; its single setting lists the TimeWindow values with
     * positive days and defaults to DEFAULT_DEADLINE_TIME_WINDOW.
     */
    public List<MetricSetting> settings() {
        if (!deadlineWindow) {
            return List.of();
        }
        List<SettingOption> options = Arrays.stream(TimeWindow.values())
            .filter(window -> window.getDays() > 0)
            .map(window -> new SettingOption(window.getKey(), "helpdesk.option.timeWindow." + window.getKey()))
            .toList();
        return List.of(new MetricSetting(OPTION_DEADLINE_TIME_WINDOW,
            "helpdesk.option.deadlineTimeWindow", options, DEFAULT_DEADLINE_TIME_WINDOW));
    }

    public Set<String> settingKeys() {
        return settings().stream().map(MetricSetting::key).collect(Collectors.toUnmodifiableSet());
    }

    /**
     * EnumSet.copyOf throws on an empty non-EnumSet collection, hence the explicit empty branch.
     * TABLE adds the table-only needs, PERFORMANCE adds ENTITY, and SCALAR keeps only calculation
     * needs. The result is an immutable copy.
     */
    public Set<DataNeed> dataNeeds(DataUsage usage) {
        EnumSet<DataNeed> result = dataNeeds.calculation().isEmpty()
            ? EnumSet.noneOf(DataNeed.class)
            : EnumSet.copyOf(dataNeeds.calculation());
        if (usage == DataUsage.TABLE) {
            result.addAll(dataNeeds.table());
        } else if (usage == DataUsage.PERFORMANCE) {
            result.add(DataNeed.ENTITY);
        }
        return Set.copyOf(result);
    }

    public String rankingColumn() {
        return rankingColumn;
    }

    public FieldKind fieldKind() {
        return fieldKind;
    }

    public String fieldSettingKey() {
        return fieldSettingKey(fieldKind);
    }

    public static String fieldSettingKey(FieldKind kind) {
        return switch (kind) {
            case RATING -> "ratingField";
            case NUMBER -> "metricField.number";
            case DATE -> "metricField.date";
            case NONE -> "";
        };
    }

    /**
     * Metrics without a deadline window ignore the settings. String.valueOf accepts non-string
     * setting values, and a window with zero or negative days falls back to NEXT_7_DAYS. The
     * bounds are symmetric around now; for example, 7 days gives now − 604,800,000 ms to now +
     * 604,800,000 ms.
     */
    public MetricContext context(long windowStart, long now, Map<String, Object> settings) {
        if (!deadlineWindow) {
            return new MetricContext(windowStart, now);
        }
        String configured = String.valueOf(settings.getOrDefault(OPTION_DEADLINE_TIME_WINDOW, DEFAULT_DEADLINE_TIME_WINDOW));
        TimeWindow window = TimeWindow.fromKey(configured);
        if (window.getDays() <= 0) {
            window = TimeWindow.NEXT_7_DAYS;
        }
        long daysInMillis = TimeUnit.DAYS.toMillis(Math.abs(window.getDays()));
        return new MetricContext(windowStart, now, now - daysInMillis, now + daysInMillis);
    }

    public MetricContext context(long windowStart, Map<String, Object> settings) {
        return context(windowStart, System.currentTimeMillis(), settings);
    }

    /**
     * Only NUMBER field metrics qualify, and only when the configured field key equals the
     * sum-time attribute key or the target-time field key from Tickets.
     */
    public boolean usesMinuteDisplay(Map<String, Object> settings) {
        if (fieldKind != FieldKind.NUMBER) {
            return false;
        }
        Object configured = settings.get(fieldSettingKey());
        return configured != null && (Tickets.ATTRIBUTE_SUM_TIME.getKey().equals(configured.toString())
            || Tickets.FIELD_TARGET_TIME.getKey().equals(configured.toString()));
    }

    public @Nullable Double tableValue(TicketData ticket, MetricContext context) {
        return tableValue == null ? null : tableValue.value(ticket, context);
    }

    /**
     * Compares two synthetic tickets whose fields are all 1 and all 2. An ascending comparator
     * returns a negative result and yields "ascending", a reversed one yields "descending", and a
     * comparator that sees them as equal also yields "ascending". For example, TICKET_COUNT, which
     * sorts by reversed inquiryAt, reports "descending".
     */
    public String defaultSortDirection() {
        return tableComparator.compare(emptySortProbe(1), emptySortProbe(2)) <= 0
            ? "ascending"
            : "descending";
    }

    /**
     * COUNT and PERCENT offer no choice; NUMBER and DURATION add SUM to the four order statistics
     * that RATING and DATE get.
     */
    public List<Aggregation> selectableAggregations() {
        if (valueKind == ValueKind.COUNT || valueKind == ValueKind.PERCENT) {
            return List.of();
        }
        if (valueKind == ValueKind.NUMBER || valueKind == ValueKind.DURATION) {
            return List.of(Aggregation.AVERAGE, Aggregation.MEDIAN, Aggregation.MINIMUM, Aggregation.MAXIMUM, Aggregation.SUM);
        }
        return List.of(Aggregation.AVERAGE, Aggregation.MEDIAN, Aggregation.MINIMUM, Aggregation.MAXIMUM);
    }

    /**
     * The custom list wins when set. Otherwise the selectable list is used, and if that is empty,
     * the single default; for example, TICKET_COUNT yields [COUNT] and FIRST_RESPONSE the five
     * duration choices.
     */
    public List<Aggregation> availableAggregations() {
        if (customAggregations != null) {
            return customAggregations;
        }
        List<Aggregation> selectable = selectableAggregations();
        return selectable.isEmpty() ? List.of(defaultAggregation) : selectable;
    }

    /**
     * For example, SLA_RISK gives "aggregation.slaRisk".
     */
    public String aggregationSettingKey() {
        return OPTION_AGGREGATION_PREFIX + key;
    }

    public void contribute(TicketData ticket, MetricContext context, Collector out) {
        contribution.add(ticket, context, out);
    }

    /**
     * The ticketId tiebreak makes equal sort keys come out in a stable order. A negative limit is
     * clamped to 0, which returns an empty list.
     */
    public List<TicketData> rank(List<TicketData> tickets, MetricContext context, int limit) {
        return tickets.stream()
            .filter(ticket -> tableCohort.test(ticket, context))
            .sorted(tableComparator.thenComparingInt(TicketData::ticketId))
            .limit(Math.max(0, limit))
            .toList();
    }

    /**
     * Same as calling reversed() on the comparator; the constant initializers use it for CSAT,
     * FIELD_NUMBER and FIELD_DATE.
     */
    public static <T> Comparator<T> reversed(Comparator<T> comparator) {
        return comparator.reversed();
    }

    /**
     * Builds rows from the contribution rather than from the table comparator, so one ticket can
     * yield several rows (RESPONSE) or none (a failed rate or a skipped sample). The rows are
     * sorted by value, with ties broken by the metric's table order and then by ticketId, and the
     * result is cut to limit.
     */
    public List<TableRow> tableRows(List<TicketData> tickets, MetricContext context, int limit) {
        List<TableRow> rows = new ArrayList<>();
        for (TicketData ticket : tickets) {
            if (!tableCohort.test(ticket, context)) {
                continue;
            }
            contribute(ticket, context, new Collector() {
                public void addCount() {
                    rows.add(new TableRow(ticket.ticketId(), 1));
                }

                public void addSample(long value) {
                    rows.add(new TableRow(ticket.ticketId(), value));
                }

                public void addSample(double value) {
                    rows.add(new TableRow(ticket.ticketId(), value));
                }

                // Failed outcomes add no row. For example, CUSTOMER_REPLIES with 3 replies gives
                // (id, 3, 3), SLA_RISK gives (id, 1, 1), and RESOLUTION_SLA, which has no
                // tableValue and a RATE default, gives (id, 1, null).
                public void addRate(boolean success) {
                    if (success) {
                        Double value = tableValue(ticket, context);
                        Double displayValue = value == null && defaultAggregation == Aggregation.COUNT ? Double.valueOf(1d) : value;
                        rows.add(new TableRow(ticket.ticketId(), value == null ? 1d : value, displayValue));
                    }
                }
            });
        }
        // Ascending by value unless higherIsBetter reverses it.
        Comparator<TableRow> comparator = Comparator.comparingDouble(TableRow::value);
        if (higherIsBetter) {
            comparator = comparator.reversed();
        }
        // The merge function keeps the first ticket when an id appears twice, so toMap does not
        // throw on duplicates.
        Map<Integer, TicketData> ticketById = tickets.stream()
            .collect(Collectors.toMap(TicketData::ticketId, ticket -> ticket, (first, second) -> first));
        comparator = comparator.thenComparing((left, right) -> tableComparator.compare(
            ticketById.get(left.ticketId()), ticketById.get(right.ticketId())));
        return rows.stream()
            .sorted(comparator.thenComparingInt(TableRow::ticketId))
            .limit(Math.max(0, limit))
            .toList();
    }

    /**
     * Among the constants, only REOPEN_RATE has both a tableValue and a RATE default; its table
     * value is a count, so 2.0 prints as "2" instead of a percentage.
     */
    public String formatTableValue(double value, Locale locale) {
        if (tableValue != null && defaultAggregation == Aggregation.RATE) {
            return NumberFormat.getIntegerInstance(locale).format(value);
        }
        return format(value, locale);
    }

    /**
     * COUNT shows no fraction digits, the other kinds at most one. DURATION values are
     * milliseconds and are passed to DashboardDurationFormatter as minutes; for example, 5,400,000
     * ms becomes 90.0 minutes before the " h" suffix is added.
     */
    public String format(double value, Locale locale) {
        NumberFormat format = NumberFormat.getNumberInstance(locale);
        format.setMaximumFractionDigits(valueKind == ValueKind.COUNT ? 0 : 1);
        return switch (valueKind) {
            case DURATION -> DashboardDurationFormatter.formatHoursMinutes(value / TimeUnit.MINUTES.toMillis(1)) + " h";
            case PERCENT -> format.format(value) + " %";
            case RATING -> format.format(value) + " / 5";
            case DATE -> DateFormat.getDateTimeInstance(DateFormat.SHORT,
                DateFormat.SHORT, locale).format(new Date((long) value));
            case COUNT, NUMBER -> format.format(value);
        };
    }

    /**
     * Only durations are rescaled, from milliseconds to hours: 5,400,000 becomes 1.5.
     */
    public Number rendererValue(double value) {
        return valueKind == ValueKind.DURATION ? value / TimeUnit.HOURS.toMillis(1) : value;
    }

    /**
     * Returns a java.util.Formatter pattern, so "%%" encodes a literal percent sign. Whole values
     * get "%.0f" and others "%.2f"; for example, RATE with 12.5 gives "%.2f %%". COUNT returns
     * null.
     */
    public @Nullable String rendererFormat(Aggregation aggregation, double value) {
        if (aggregation == Aggregation.COUNT) {
            return null;
        }
        String format = value % 1 == 0 ? "%.0f" : "%.2f";
        if (aggregation == Aggregation.RATE) {
            return format + " %%";
        }
        return switch (valueKind) {
            case DURATION -> format + "  h";
            case PERCENT -> format + " %%";
            case RATING -> format + " / 5";
            case COUNT, NUMBER, DATE -> format;
        };
    }

    /**
     * RATE replays denominator outcomes with the first numerator of them successful, so 3 and 4
     * give three successes and one failure. COUNT adds denominator counts and ignores numerator
     * and samples. Every other default uses the samples alone. The result may be null.
     */
    public @Nullable Double reduce(List<Double> samples, int numerator, int denominator) {
        TicketMetricAccumulator accumulator = new TicketMetricAccumulator();
        if (defaultAggregation == Aggregation.RATE) {
            for (int index = 0; index < denominator; index++) {
                accumulator.addRate(index < numerator);
            }
        } else if (defaultAggregation == Aggregation.COUNT) {
            for (int index = 0; index < denominator; index++) {
                accumulator.addCount();
            }
        } else {
            samples.forEach(sample -> accumulator.addSample(sample.doubleValue()));
        }
        return accumulator.result(defaultAggregation);
    }

    /**
     * A missing or unknown key resolves to TICKET_COUNT through fromKey.
     */
    public static TicketMetric fromSettings(Map<String, Object> settings) {
        return fromKey(settings.get(OPTION_METRIC));
    }

    /**
     * getOrDefault returns a stored null as it is, which fromKey turns into TICKET_COUNT. A
     * table-only metric such as STALE is also replaced by TICKET_COUNT.
     */
    public static TicketMetric scalarFromSettings(Map<String, Object> settings) {
        TicketMetric metric = fromKey(settings.getOrDefault(OPTION_SCALAR_METRIC, settings.get(OPTION_METRIC)));
        return metric.supportsScalar() ? metric : TICKET_COUNT;
    }

    /**
     * Identical to fromSettings, since every metric supports tables.
     */
    public static TicketMetric tableFromSettings(Map<String, Object> settings) {
        return fromSettings(settings);
    }

    public static TicketMetric defaultMetric() {
        return TICKET_COUNT;
    }

    /**
     * Alias keys are checked before the enum keys; for example, "medianResolution" maps to
     * PROCESSING_TIME. A null input becomes the empty string, which matches no key and falls
     * through to TICKET_COUNT.
     */
    public static TicketMetric fromKey(Object configured) {
        String key = configured == null ? "" : configured.toString();
        if ("newest".equals(key) || "custom".equals(key)) {
            return TICKET_COUNT;
        }
        if ("mostCustomerReplies".equals(key)) {
            return CUSTOMER_REPLIES;
        }
        if ("mostReopened".equals(key)) {
            return REOPEN_RATE;
        }
        if ("medianFirstResponse".equals(key)) {
            return FIRST_RESPONSE;
        }
        if ("medianResponse".equals(key)) {
            return RESPONSE;
        }
        if ("medianResolution".equals(key)) {
            return PROCESSING_TIME;
        }
        for (TicketMetric metric : values()) {
            if (metric.key.equals(key)) {
                return metric;
            }
        }
        return TICKET_COUNT;
    }

    /**
     * Requires a user on the activity, and excludes action ids 4 and −9.
     */
    public static boolean isSupportActivity(Activity activity) {
        return activity.hasUser()
            && activity.actionId() != 4
            && activity.actionId() != -9;
    }

    /**
     * Sets every numeric field, including the history counts, to the same value, so any comparator
     * over those fields orders probe 1 before probe 2 unless reversed. entityId is null and the
     * activity list is empty.
     */
    private static TicketData emptySortProbe(int value) {
        return new TicketData(value, null, value, value, value, value, value, value,
            (long) value, value, (double) value, new History((long) value, value, value, value, value), List.of());
    }

    private static boolean hasActionSince(TicketData ticket, int actionId, long start) {
        return hasActionSince(ticket.activities(), actionId, start);
    }

    /**
     * The start bound is inclusive: an activity starting exactly at start matches.
     */
    public static boolean hasActionSince(List<Activity> activities, int actionId, long start) {
        return activities.stream().anyMatch(activity -> activity.actionId() == actionId && activity.startedAt() >= start);
    }

    /**
     * A closeAt of 0 or less is read as not yet closed, so the duration runs to context.now.
     */
    private static long processingEnd(TicketData ticket, MetricContext context) {
        return ticket.closeAt() > 0 ? ticket.closeAt() : context.now();
    }

    private static List<Long> responseDurations(TicketData ticket, long start) {
        return responseDurations(ticket.activities(), start);
    }

    /**
     * Pairing follows list order, not timestamps. Each action id −9 entry pairs with the first
     * later −7 entry, so two −9 entries can share one −7: −9 at 1,000, −9 at 2,000 and −7 at 5,000
     * give [4,000, 3,000].
     */
    public static List<Long> responseDurations(List<Activity> activities, long start) {
        List<Long> result = new ArrayList<>();
        for (int index = 0; index < activities.size(); index++) {
            Activity incoming = activities.get(index);
            if (incoming.actionId() != -9) {
                continue;
            }
            // pair each incoming activity with the next outgoing one
            for (int next = index + 1; next < activities.size(); next++) {
                Activity outgoing = activities.get(next);
                if (outgoing.actionId() == -7) {
                    if (outgoing.startedAt() >= start) {
                        result.add(outgoing.startedAt() - incoming.startedAt());
                    }
                    // The scan stops at the first −7 entry even when it falls before start, so an
                    // earlier −7 is never skipped in favour of a later one.
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Every ticket enters the denominator; success means at least one action id −2 activity inside
     * the window.
     */
    private static void addReopenRate(TicketData ticket, MetricContext context, Collector out) {
        out.addRate(reopenCountInWindow(ticket, context) > 0);
    }

    /**
     * Returns a boxed Double so it can serve as a TableValue method reference; a ticket with no
     * matching activity yields 0.0.
     */
    private static Double reopenCountInWindow(TicketData ticket, MetricContext context) {
        return (double) ticket.activities().stream()
            .filter(activity -> activity.actionId() == -2
                && activity.startedAt() >= context.windowStart())
            .count();
    }

    /**
     * Tickets without an in-window support activity add nothing, so they count in neither the
     * numerator nor the denominator.
     */
    private static void addEscalationRate(TicketData ticket, MetricContext context, Collector out) {
        if (ticket.activities().stream().anyMatch(activity -> activity.startedAt() >= context.windowStart()
            && isSupportActivity(activity))) {
            out.addRate(ticket.activities().stream().anyMatch(activity -> activity.startedAt() >= context.windowStart()
                && (activity.actionId() == 6
                || activity.actionId() == 8)));
        }
    }
}
