/*
 * Holds shared helpers for help desk dashboard widgets: it builds widget settings UI, turns
 * settings into number and duration formats and time windows, and loads per-ticket metric data.
 * The loading path starts with getFilteredTicketIDs, which combines the configured text filter
 * with the current user's visible-ticket expression. loadTicketData then reads the data one metric
 * needs from the search index and from two batched SQL queries, and merges it into
 * TicketMetric.TicketData records. The regroup methods fold counts keyed by resource GUID or
 * category ID into parent resources or ancestor categories, and they depend on
 * getParentResourceGuidOrSelf and getCategoryAtLevel. All members are static, and the widget
 * settings map is the only state the helpers share.
 */
package com.inet.helpdesk.dashboard.widgets.util;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigValue;
import com.inet.field.Field;
import com.inet.field.SelectOption;
import com.inet.field.fieldtypes.FieldTypeDate;
import com.inet.field.fieldtypes.FieldTypeDouble;
import com.inet.field.fieldtypes.FieldTypeInteger;
import com.inet.field.fieldtypes.FieldTypeRating;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.dashboard.metrics.TicketMetric;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.ui.UIBuilder;
import com.inet.lib.ui.UIConditionOperator;
import com.inet.lib.ui.UIGroup;
import com.inet.lib.ui.UIProperty;
import com.inet.lib.util.LocaleUtils;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchTag;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Utility class for shared widget functionality in the help desk dashboard.
 * Contains common constants, methods, and helper functions used across different help desk widgets.
 */
public class HDWidgetUtils {

  /**
   * Settings key for the free-text ticket filter; addTicketFilterToExpression and
   * getFilteredTicketIDs read it, and appendTicketFilterOption writes it through the search input.
   */
  public static final String OPTION_TICKET_FILTER = "ticketFilter";

  /**
   * Settings key for the duration unit; its values are Seconds, Minutes, Hours, Days or
   * HumanReadable, as offered by appendTimeUnitOption.
   */
  public static final String OPTION_UNIT = "unit";

  /**
   * Unit value that makes durations print as text such as days and hours rather than through a
   * number format pattern, and that hides the decimal-places select.
   */
  public static final String UNIT_HUMAN_READABLE = "HumanReadable";

  /**
   * Settings key holding a TimeWindow key; getTimeWindowStartTimestamp uses PREVIOUS_28_DAYS when
   * the key is absent.
   */
  public static final String OPTION_TIME_WINDOW = "timeWindow";

  /**
   * Settings key for a saved locale string; when it is set, the ticket filter text is parsed with
   * that locale instead of the generic one.
   */
  public static final String OPTION_TICKET_FILTER_LOCALE = "ticketFilterLocale";

  /**
   * Reads the help desk database type from the database configs setting, which is converted
   * through the convert override below.
   */
  public static final ConfigValue<DatabaseConfigInfo.DatabaseType> DB_TYPE =
      new ConfigValue<DatabaseConfigInfo.DatabaseType>(HDConfigKeys.DB_CONFIGS) {
        @Override
        protected DatabaseConfigInfo.DatabaseType convert(@Nonnull String dbConfigs)
            throws IllegalArgumentException
        {
          // The config value is a JSON list of database configs; only the entry stored under "HDS"
          // is used.
          DatabaseConfigInfoList list = new Json().fromJson(dbConfigs, DatabaseConfigInfoList.class);
          DatabaseConfigInfo hdDb = list.get("HDS");
          // A missing entry or an entry without a driver yields unknown instead of null, so
          // callers can compare against an enum constant.
          if (hdDb != null && hdDb.getDriver() != null) {
            return hdDb.getDriver();
          }
          return DatabaseConfigInfo.DatabaseType.unknown;
        }
      };

  /**
   * Settings flag; only the string "true" enables folding sub-resources into their parent, and any
   * other value or absence disables it.
   */
  public static final String OPTION_SUBRESOURCE_IN_PARENT = "option.subresourceInParent";

  /**
   * Settings key for the category ancestor level; getCategoryParentLevel also reads it with "."
   * and a field option key appended, as a per-field override.
   */
  public static final String OPTION_CATEGORY_PARENT_LEVEL = "option.categoryParentLevel";

  /**
   * Builds a String.format pattern from the "numberFormat" setting, for example "2" gives "%.2f";
   * a missing or non-numeric value falls back to one decimal place, "%.1f".
   */
  public static @Nonnull String getFormat(@Nonnull Map<String, Object> settings) {
    String numberFormatStr = (String) settings.getOrDefault("numberFormat", "1");
    int decimalPlaces;
    try {
      decimalPlaces = Integer.parseInt(numberFormatStr);
    } catch (NumberFormatException e) {
      decimalPlaces = 1;
    }
    return "%." + decimalPlaces + "f";
  }

  /**
   * Parses a configured value as a whole number within the int range.
   * Accepts integral numbers and strings that represent them
   * @param configured the configured value
   * @return the number, or {@code null} if it is not a whole number
   */
  public static @Nullable Integer parseWholeNumber(@Nullable Object configured) {
    // A Number counts only when it is finite, has no fractional part and fits in int: 3.0 gives 3,
    // while 2.5, NaN and 3e10 give null.
    if (configured instanceof Number number) {
      double value = number.doubleValue();
      return Double.isFinite(value) && value == Math.floor(value)
          && value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE
          ? number.intValue()
          : null;
    }
    // Strings are trimmed and parsed as double first, so " 42 " gives 42 and "1e3" gives 1000;
    // text that does not parse gives null instead of throwing.
    if (configured instanceof String string) {
      try {
        double value = Double.parseDouble(string.trim());
        return Double.isFinite(value) && value == Math.floor(value)
            && value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE
            ? (int) value
            : null;
      } catch (NumberFormatException exception) {
        return null;
      }
    }
    return null;
  }

  /**
   * Convenience overload that always keeps the decimal-places select visible.
   */
  public static void appendDecimalPlacesOption(UIBuilder ui, int till, @Nonnull I18nMessages msg) {
    appendDecimalPlacesOption(ui, till, msg, false);
  }

  /**
   * Adds a "numberFormat" select to the settings group, defaulting to one decimal place; getFormat
   * and getDurationFormat read the chosen value.
   */
  public static void appendDecimalPlacesOption(UIBuilder ui, int till, @Nonnull I18nMessages msg,
      boolean hideWhenHumanReadable)
  {
    final UIGroup group = ui.group("widget.label.group", msg.getMsg("helpdesk.widget.settings"));
    List<SelectOption> numberFormatOptions = new ArrayList<>();

    // Offers the options "0" through till, both ends included, so till = 3 yields four choices
    // whose labels come from per-number message keys.
    for (int i = 0; i <= till; i++) {
      numberFormatOptions.add(new SelectOption("" + i, msg.getMsg("helpdesk.widget.numberformat." + i)));
    }

    UIProperty numberFormat = group.select()
        .options("numberFormat",
            msg.getMsg("helpdesk.widget.numberformat"), null, numberFormatOptions);
    // The default is stored as the string "1" because getFormat and getDurationFormat cast the
    // setting to String before parsing it.
    ui.defaultValue("numberFormat", "1");
    if (hideWhenHumanReadable) {
      // The select stays visible unless the unit is HumanReadable; human-readable output ignores
      // decimal places.
      numberFormat.visibleWhen(OPTION_UNIT, UIConditionOperator.EQ, UNIT_HUMAN_READABLE).not();
    }
  }

  /**
   * Adds the duration unit select and registers a validator on the builder, so saving
   * HumanReadable together with a non-value representation is rejected.
   */
  public static void appendTimeUnitOption(@Nonnull UIBuilder ui, @Nonnull I18nMessages msg,
      @Nonnull String defaultUnit)
  {
    UIGroup labelSettings = ui.group("widget.label.group", msg.getMsg("helpdesk.averageresponsetime.widget.label.group"));

    List<SelectOption> unitOptions = new ArrayList<>();
    unitOptions.add(new SelectOption("Seconds", msg.getMsg("helpdesk.averageresponsetime.seconds")));
    unitOptions.add(new SelectOption("Minutes", msg.getMsg("helpdesk.averageresponsetime.minutes")));
    unitOptions.add(new SelectOption("Hours", msg.getMsg("helpdesk.averageresponsetime.hours")));
    unitOptions.add(new SelectOption("Days", msg.getMsg("helpdesk.averageresponsetime.days")));
    // The option keys must match the case labels in getDurationFormat and convertSecondsToUnit; an
    // unknown key falls back to seconds formatting and HumanReadable conversion.
    unitOptions.add(new SelectOption("HumanReadable", msg.getMsg("helpdesk.averageresponsetime.humanReadable")));

    labelSettings.select()
        .options(OPTION_UNIT, msg.getMsg("helpdesk.averageresponsetime.unit"), null, unitOptions);

    ui.defaultValue(OPTION_UNIT, defaultUnit);
    ui.validator(settings -> validateHumanReadableUnitRepresentation(settings, msg));
  }

  /**
   * Throws a ClientMessageException with a localized message when the unit is HumanReadable and
   * the representation setting is anything other than "value"; every other unit passes without a
   * check.
   */
  public static void validateHumanReadableUnitRepresentation(@Nonnull Map<String, Object> settings,
      @Nonnull I18nMessages msg) {
    if (!UNIT_HUMAN_READABLE.equals(settings.get(OPTION_UNIT))) {
      return;
    }

    // A missing representation counts as "value", so settings saved before the option existed
    // still pass.
    Object representation = settings.getOrDefault("representation", "value");
    if (!"value".equals(representation)) {
      throw new ClientMessageException(msg.getMsg("helpdesk.averageresponsetime.humanReadable.requiresValueRepresentation",
          msg.getMsg("helpdesk.averageresponsetime.humanReadable"),
          msg.getMsg("helpdesk.dashboard.representation.value")));
    }
  }

  /**
   * Calculates the start timestamp from the time window setting.
   *
   * @param settings the settings
   * @return the start timestamp
   */
  public static Timestamp getTimeWindowStartTimestamp( Map<String, Object> settings) {
    // Resolves the time window key, defaulting to the previous-28-days window, and turns it into a
    // day count.
    String timeWindowKey = (String) settings.getOrDefault( OPTION_TIME_WINDOW, TimeWindow.PREVIOUS_28_DAYS.getKey());
    TimeWindow window = TimeWindow.fromKey( timeWindowKey);
    // Adds the window's day count, converted to milliseconds, to the current wall-clock time, so
    // the result changes on every call.
    long startTime = System.currentTimeMillis() + TimeUnit.DAYS.toMillis( window.getDays());
    return new Timestamp( startTime);
  }

  /**
   * Returns a String.format pattern with a unit suffix for the numeric units, for example Minutes
   * with numberFormat "2" and shortFormat gives "%.2f m". For HumanReadable it instead returns
   * text that is already formatted from secondsIn.
   */
  public static @Nonnull String getDurationFormat( @Nonnull Map<String, Object> settings,
                                                   @Nonnull I18nMessages msg,
                                                   boolean shortFormat,
                                                   double secondsIn) {
    // A missing unit means Hours, the same default convertSecondsToUnit uses, so the suffix and
    // the converted value agree.
    String unit = (String) settings.getOrDefault("unit", "Hours");

    if ("HumanReadable".equals(unit)) {
      return formatHumanReadableDuration(secondsIn, msg, shortFormat);
    }

    // Decimal places are parsed as in getFormat, with one place as the fallback for a missing or
    // non-numeric value.
    String numberFormatStr = (String) settings.getOrDefault("numberFormat", "1");
    int decimalPlaces;
    try {
      decimalPlaces = Integer.parseInt(numberFormatStr);
    } catch (NumberFormatException e) {
      decimalPlaces = 1; // fallback
    }

    String unitSuffix;
    // Seconds and any unrecognized unit share the seconds suffix; a short format uses single
    // letters, a long one uses localized unit names.
    switch (unit) {
      case "Minutes":
        unitSuffix = " " + (shortFormat ? "m" : msg.getMsg("helpdesk.averageresponsetime.minutes"));
        break;
      case "Hours":
        unitSuffix = " " + (shortFormat ? "h" : msg.getMsg("helpdesk.averageresponsetime.hours"));
        break;
      case "Days":
        unitSuffix = " " + (shortFormat ? "d" : msg.getMsg("helpdesk.averageresponsetime.days"));
        break;
      case "Seconds":
      default:
        unitSuffix = " " + (shortFormat ? "s" : msg.getMsg("helpdesk.averageresponsetime.seconds"));
        break;
    }
    return "%." + decimalPlaces + "f" + unitSuffix;
  }

  /**
   * Rounds secondsIn to whole seconds and shows at most two of days, hours and minutes; seconds
   * are dropped after rounding. For example 93784 seconds is 1 day 2 hours 3 minutes, which prints
   * as "1d 2h" in short form.
   */
  public static @Nonnull String formatHumanReadableDuration( double secondsIn, @Nonnull I18nMessages msg,
                                                             boolean shortFormat) {
    // Negative inputs are clamped to zero, so the output never shows a negative duration.
    long totalSeconds = Math.max( 0, Math.round( secondsIn));
    Duration duration = Duration.ofSeconds( totalSeconds);

    // Hours and minutes are taken modulo 24 and 60, so each part holds only its remainder after
    // the larger unit.
    long days = duration.toDays();
    long hours = duration.toHours() % 24;
    long minutes = duration.toMinutes() % 60;

    // Short form: with days it shows days plus any hours; otherwise hours plus any minutes;
    // otherwise minutes alone, so 45 seconds prints as "0m" and 3600 seconds as "1h".
    if (shortFormat) {
      if (days > 0) {
        return hours == 0 ? days + "d" : days + "d " + hours + "h";
      }
      if (hours > 0) {
        return minutes == 0 ? hours + "h" : hours + "h " + minutes + "m";
      }
      return minutes + "m";
    }

    List<String> parts = new ArrayList<>();
    if (days > 0) {
      parts.add(msg.getMsg("duration.days", days));
    }
    if (hours > 0) {
      parts.add(msg.getMsg("duration.hours", hours));
    }
    // Minutes are shown only when there are no days, or as the sole part when days and hours are
    // both zero; zero seconds therefore still yields one minutes message.
    if ((days == 0 && minutes > 0) || parts.isEmpty()) {
      parts.add(msg.getMsg("duration.minutes", minutes));
    }
    return String.join(", ", parts);
  }

  /**
   * Divides seconds by the factor for the configured unit, for example 7200 seconds in Hours gives
   * 2.0; a missing unit means Hours.
   */
  public static @Nonnull Double convertSecondsToUnit(@Nonnull Double seconds,
                                                     @Nonnull Map<String, Object> settings) {
    String unit = (String) settings.getOrDefault("unit", "Hours");
    double secondsValue = seconds;

    switch (unit) {
      case "Seconds":
        return secondsValue;
      case "Minutes":
        return secondsValue / 60.0;
      case "Hours":
        return secondsValue / 3600.0;
      case "Days":
        return secondsValue / 86400.0;
      // HumanReadable and unknown units return the seconds unchanged, because
      // formatHumanReadableDuration expects its input in seconds.
      case "HumanReadable":
      default:
        return seconds;
    }
  }

  /**
   * Executes an SQL query that returns a single double value
   *
   * @param sql The SQL query to execute
   * @return The double value returned by the query, or null if there is no row or the value is SQL NULL
   * @throws SQLException If an error occurs during query execution
   */
  @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "we provide the sql")
  public static @Nullable Double executeQueryAndGetDouble( String sql) throws SQLException {
    // Gets the connection factory from the plugin manager on every call; connection, statement and
    // result set are all closed by try-with-resources.
    ConnectionFactory cf = ServerPluginManager.getInstance().getSingleInstance(ConnectionFactory.class);
    try (Connection con = cf.getConnection();
         PreparedStatement ps = con.prepareStatement( sql);
         ResultSet rs = ps.executeQuery())
    {
      // Reads only the first column of the first row and ignores any later rows.
      if (rs.next()) {
        double val = rs.getDouble( 1);
        // getDouble returns 0 for SQL NULL, so wasNull is what tells a real zero from a missing
        // value.
        if (rs.wasNull()) {
          return null;
        }
        return val;
      }
    } catch (SQLException e) {
      throw e;
    }
    return null;
  }

  /**
   * Adds the ticket filter search input to the given group under OPTION_TICKET_FILTER; the ui
   * parameter is not used.
   */
  public static void appendTicketFilterOption(UIBuilder ui, @Nonnull I18nMessages msg, UIGroup group) {
    group.input().search( OPTION_TICKET_FILTER, msg.getMsg("helpdesk.ticket.filter"),
                          msg.getMsg("helpdesk.ticket.filter.tooltip"),
                          msg.getMsg("helpdesk.ticket.filter.placeholder"), "search.tickets");
  }

  /**
   * Adds a ticket filter to the given search expression based on settings.
   *
   * @param exp the search expression to add the filter to
   * @param settings the settings containing the ticket filter
   */
  public static void addTicketFilterToExpression(@Nonnull AndSearchExpression exp, @Nonnull Map<String, Object> settings) {
    // An empty or missing filter leaves the expression as it is, so the caller's other conditions
    // apply alone.
    String ticketFilter = (String) settings.get(OPTION_TICKET_FILTER);
    if (!StringFunctions.isEmpty(ticketFilter)) {
      try {
        SearchCommand textSearchCommand;
        // A saved locale makes the filter text parse the same way it did when it was entered;
        // without one, a generic locale is used.
        String filterLocale = (String) settings.get(OPTION_TICKET_FILTER_LOCALE);

        if (!StringFunctions.isEmpty(filterLocale)) {
          Locale savedLocale = LocaleUtils.valueOf(filterLocale);
          textSearchCommand = new TextSearchCommandBuilder(
              TicketManager.getReader().getSearchEngine(),
              ticketFilter).build(savedLocale);
        } else {
          textSearchCommand = new TextSearchCommandBuilder(
              TicketManager.getReader().getSearchEngine(),
              ticketFilter).buildWithGenericLocale();
        }

        // The filter's conditions are appended only after the whole command has been built, so a
        // failure anywhere above leaves exp unchanged.
        exp.addAll(textSearchCommand.getSearchExpression());
      } catch (Exception e) {
        // Any failure in building the filter is logged and swallowed; the widget then shows
        // unfiltered data instead of an error.
        HDLogger.error("Failed to build ticket filter search command", e);
      }
    }
  }

  /**
   * Retrieves the set of ticket IDs matching the filtered tickets.
   *
   * @param settings the settings for ticket filtering
   * @return set of ticket IDs, an empty set if there is no current user, or null if no filter is set or the search failed
   */
  public static @Nullable Set<Integer> getFilteredTicketIDs(@Nonnull Map<String, Object> settings) {
    // The result is three-valued: an empty set when there is no current user, null when no
    // filtering applies, otherwise the matching IDs.
    String ticketFilter = (String) settings.get(OPTION_TICKET_FILTER);
    GUID currentUserAccountID = UserManager.getInstance().getCurrentUserAccountID();
    // The user check comes before the filter check, so an anonymous caller gets an empty set even
    // when no filter is configured.
    if (currentUserAccountID == null) {
      return new HashSet<>();
    }
    // A blank or whitespace-only filter returns null, which callers must read as "do not filter",
    // not as "no tickets".
    if (ticketFilter == null || ticketFilter.trim().isEmpty()) {
      return null;
    }

    try {
      AndSearchExpression expression = new AndSearchExpression();
      // Limits the search to tickets the current user may see, using the thread's client locale.
      SearchExpression globalSearchExpression = TicketManager.getReader()
          .getGlobalSearchExpressionForAllVisibleTickets(
              currentUserAccountID,
              ClientLocale.getThreadLocale()
          );

      // The text filter and the visibility expression go into the same AND expression, so a ticket
      // must match both.
      addTicketFilterToExpression(expression, settings);
      if (globalSearchExpression != null) {
        expression.add(globalSearchExpression);
      }

      // Runs the combined expression once against the ticket search engine and returns the
      // matching ticket IDs.
      return TicketManager.getReader().getSearchEngine()
          .simpleSearch(new SearchCommand(expression));
    } catch (Exception exception) {
      // Search failures are logged and give null, the same value as "no filter", so the caller
      // falls back to unfiltered tickets.
      HDLogger.error("Failed to get filtered ticket IDs", exception);
      return null;
    }
  }

  /**
   * Builds one TicketData per ticket ID by loading only the data sources that the metric's needs
   * for this usage, plus additionalDataNeeds, require. A ticket whose record cannot be built is
   * left out of the result.
   */
  public static @Nonnull List<TicketMetric.TicketData> loadTicketData( @Nonnull Set<Integer> ticketIds,
                                                                         @Nonnull Map<String, Object> settings,
                                                                         @Nonnull TicketMetric metric,
                                                                         long windowStart,
                                                                         TicketMetric.@Nonnull DataUsage usage,
                                                                         @Nonnull Set<TicketMetric.DataNeed> additionalDataNeeds) {
    // The metric's needs and the extra needs are merged into one EnumSet, so each source is loaded
    // at most once.
    Set<TicketMetric.DataNeed> dataNeeds = EnumSet.noneOf( TicketMetric.DataNeed.class);
    dataNeeds.addAll( metric.dataNeeds( usage));
    dataNeeds.addAll( additionalDataNeeds);
    // Each source that is not needed becomes an empty map, so the later lookups give null and the
    // values fall back to zero or null defaults.
    Map<Integer, List<MetricActivity>> activities = dataNeeds.contains( TicketMetric.DataNeed.ACTIVITIES)
        ? loadMetricActivities( ticketIds, windowStart, dataNeeds)
        : Map.of();
    // loadMetricHistory decides for itself whether it runs, using requiresHistory.
    Map<Integer, MetricHistory> histories = loadMetricHistory( ticketIds, dataNeeds);
    // A field is resolved only for rating or field-value needs; metricField may still return null
    // when the configured field does not fit the metric's field kind.
    Field<?> selectedField = dataNeeds.contains( TicketMetric.DataNeed.RATING)
        || dataNeeds.contains( TicketMetric.DataNeed.FIELD_VALUE)
        ? metricField( settings, metric)
        : null;
    // ENTITY and RESOURCE both read the resource GUID index, so either need fills the same
    // entities map.
    Map<Integer, Object> entities = dataNeeds.contains( TicketMetric.DataNeed.ENTITY)
        || dataNeeds.contains( TicketMetric.DataNeed.RESOURCE)
        ? readIndexedValues( ticketIds, Tickets.FIELD_RESOURCE_GUID.getSearchTag())
        : Map.of();
    Map<Integer, Object> statuses = dataNeeds.contains( TicketMetric.DataNeed.STATUS)
        ? readIndexedValues( ticketIds, Tickets.ATTRIBUTE_STATUS_ID.getSearchTag())
        : Map.of();
    Map<Integer, Object> inquiries = dataNeeds.contains( TicketMetric.DataNeed.INQUIRY_AT)
        ? readIndexedValues( ticketIds, Tickets.ATTRIBUTE_INQUIRY_DATE.getSearchTag())
        : Map.of();
    Map<Integer, Object> lastChanges = dataNeeds.contains( TicketMetric.DataNeed.LAST_CHANGED_AT)
        ? readIndexedValues( ticketIds, Tickets.ATTRIBUTE_LAST_CHANGED.getSearchTag())
        : Map.of();
    Map<Integer, Object> priorities = dataNeeds.contains( TicketMetric.DataNeed.PRIORITY)
        ? readIndexedValues( ticketIds, Tickets.FIELD_PRIORITY_ID.getSearchTag())
        : Map.of();
    Map<Integer, Object> deadlines = dataNeeds.contains( TicketMetric.DataNeed.DEADLINE)
        ? readIndexedValues( ticketIds, Tickets.FIELD_DEADLINE.getSearchTag())
        : Map.of();
    // Field values come from the selected field's own search tag, which metricField guarantees is
    // non-null.
    Map<Integer, Object> fieldValues = selectedField == null
        ? Map.of()
        : readIndexedValues( ticketIds, selectedField.getSearchTag());
    List<TicketMetric.TicketData> result = new ArrayList<>();
    // The result follows the iteration order of ticketIds.
    for (Integer ticketId : ticketIds) {
      Long inquiry = longValue( inquiries.get( ticketId));
      // Tickets without a history row, for example when the history query failed or history is not
      // needed, get EMPTY with null timestamps and zero counts.
      MetricHistory history = histories.getOrDefault( ticketId, MetricHistory.EMPTY);
      try {
        // Which kind of value is used depends on metric.fieldKind(), not on the data needs: rating
        // metrics read an integer, all others a double.
        Integer rating = metric.fieldKind() == TicketMetric.FieldKind.RATING
            ? integerValue( fieldValues.get( ticketId))
            : null;
        // Non-rating values are used only when the indexed value is a Number; any other indexed
        // type yields a null field value.
        Double fieldValue = metric.fieldKind() != TicketMetric.FieldKind.RATING
            && fieldValues.get( ticketId) instanceof Number
            ? ((Number) fieldValues.get( ticketId)).doubleValue()
            : null;
        Long authorize = history.authorizeAt();
        Long close = history.closeAt();
        // Missing status, inquiry, authorize, close, last-change and priority values become 0,
        // while the deadline, rating and field value stay null when they are missing.
        result.add( new TicketMetric.TicketData( ticketId, objectString( entities.get( ticketId)),
            integerValueOrZero( statuses.get( ticketId)), valueOrZero( inquiry), valueOrZero( authorize),
            valueOrZero( close), valueOrZero( longValue( lastChanges.get( ticketId))),
            integerValueOrZero( priorities.get( ticketId)), longValue( deadlines.get( ticketId)), rating, fieldValue,
            new TicketMetric.History( history.firstResponseAt(), history.outgoingCount(),
                history.customerReplyCount(), history.receivedEmailCount(), history.reopenCount()),
            activities.getOrDefault( ticketId, List.of()).stream()
                .map( activity -> new TicketMetric.Activity( activity.actionId(), activity.startedAt(),
                    activity.hasUser()))
                .toList()));
      } catch (RuntimeException exception) {
        // A failing ticket is logged only at debug level and skipped, so one bad ticket does not
        // drop the whole widget.
        HDLogger.debug( "Unable to load metric data for ticket " + ticketId, exception);
      }
    }
    return result;
  }

  /**
   * Resolves the setting under the metric's fieldSettingKey, first as a field key and then as an
   * attribute key, and returns it only when it has a search tag and its field type fits the
   * metric's field kind.
   */
  private static @Nullable Field<?> metricField( @Nonnull Map<String, Object> settings, @Nonnull TicketMetric metric) {
    Object configured = settings.get( metric.fieldSettingKey());
    Field<?> field = configured == null ? null : Tickets.getFieldByKey( configured.toString());
    if (field == null && configured != null) {
      field = Tickets.getAttributeByKey( configured.toString());
    }
    // A search tag is required because readIndexedValues reads values through it.
    if (field == null || field.getSearchTag() == null) {
      return null;
    }
    // RATING needs a rating type, NUMBER accepts integer or double types, DATE needs a date type;
    // any other kind yields no field.
    return switch( metric.fieldKind()) {
      case RATING -> field.getFieldType() instanceof FieldTypeRating ? field : null;
      case NUMBER -> field.getFieldType() instanceof FieldTypeInteger || field.getFieldType() instanceof FieldTypeDouble
          ? field
          : null;
      case DATE -> field.getFieldType() instanceof FieldTypeDate ? field : null;
      default -> null;
    };
  }

  /**
   * Turns the index's value-to-tickets entries into a ticket-to-value map, limited to the given
   * tickets by the entry filter.
   */
  private static @Nonnull Map<Integer, Object> readIndexedValues( @Nonnull Set<Integer> ticketIds,
                                                                 @Nonnull SearchTag searchTag) {
    Map<Integer, Object> values = new HashMap<>();
    Iterator<Map.Entry<Object, Set<Integer>>> iterator = TicketManager.getReader().getSearchEngine()
        .createEntryIterator( searchTag, null, ticketIds::contains);
    // When one ticket appears under several index values, the entry visited last wins because put
    // overwrites.
    iterator.forEachRemaining( entry -> entry.getValue().forEach( ticketId -> values.put( ticketId, entry.getKey())));
    return values;
  }

  /**
   * Loads activity rows for the tickets in chunks over one connection, grouping them per ticket
   * ID; on an SQL error it logs and returns whatever was collected before the failure.
   */
  @SuppressFBWarnings(
      value = "SQL_INJECTION_JDBC",
      justification = "Placeholder count is generated from the ticket-ID collection")
  private static @Nonnull Map<Integer, List<MetricActivity>> loadMetricActivities( @Nonnull Set<Integer> ticketIds,
                                                                                    long windowStart,
                                                                                    @Nonnull Set<TicketMetric.DataNeed> dataNeeds) {
    Map<Integer, List<MetricActivity>> result = new HashMap<>();
    // Sorting gives a fixed chunk order, so the same set of IDs always produces the same
    // statements.
    List<Integer> ids = ticketIds.stream().sorted().toList();
    if (ids.isEmpty()) {
      return result;
    }
    ConnectionFactory factory = ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class);
    try (Connection connection = factory.getConnection()) {
      // At most 500 IDs go into each IN list; for example 1200 IDs run as chunks of 500, 500 and
      // 200.
      for (int offset = 0; offset < ids.size(); offset += 500) {
        List<Integer> chunk = ids.subList( offset, Math.min( offset + 500, ids.size()));
        try (PreparedStatement statement = connection.prepareStatement( activitySql( chunk.size(), false))) {
          // Parameter 1 is the window start, so the ticket IDs are bound from index 2 on, matching
          // the placeholder order in activitySql.
          statement.setTimestamp( 1, new Timestamp( windowStart));
          bindIds( statement, 2, chunk);
          try (ResultSet rows = statement.executeQuery()) {
            addActivities( rows, result);
          }
        }
        // The second query adds the rows matched by the pending variant to the same per-ticket
        // lists, after the rows from the window query.
        if (dataNeeds.contains( TicketMetric.DataNeed.PENDING_INCOMING)) {
          try (PreparedStatement statement = connection.prepareStatement( activitySql( chunk.size(), true))) {
            statement.setTimestamp( 1, new Timestamp( windowStart));
            // The pending query compares both of its timestamp placeholders with the window start,
            // so the IDs start at index 3.
            statement.setTimestamp( 2, new Timestamp( windowStart));
            bindIds( statement, 3, chunk);
            try (ResultSet rows = statement.executeQuery()) {
              addActivities( rows, result);
            }
          }
        }
      }
    } catch (SQLException exception) {
      HDLogger.error( "Failed to load metric activities", exception);
    }
    return result;
  }

  /**
   * Builds the activity query with one "?" per ID, for example count 3 gives "IN (?,?,?)"; only
   * the placeholder count is built into the text, and the values are bound later.
   */
  private static @Nonnull String activitySql( int count, boolean pending) {
    String placeholders = String.join( ",", Collections.nCopies( count, "?"));
    // Pending variant: tblRealisierung rows with AktID -9 before the window start, for which no
    // row with AktID -7 in the same BunID lies between that row and the window start.
    if (pending) {
      return "SELECT t.AufID, r.AktID, r.StartZeit, r.UserID FROM tblAuftraege t "
          + "INNER JOIN tblRealisierung r ON r.BunID = t.BunID "
          + "WHERE t.Master <> 0 AND r.AktID = -9 AND r.StartZeit < ? "
          + "AND NOT EXISTS (SELECT 1 FROM tblRealisierung sent "
          + "WHERE sent.BunID = r.BunID AND sent.AktID = -7 "
          + "AND sent.StartZeit > r.StartZeit AND sent.StartZeit < ?) "
          + "AND t.AufID IN (" + placeholders + ")";
    }
    // Default variant: every tblRealisierung row of the ticket's BunID that started at or after
    // the window start; both variants require t.Master <> 0.
    return "SELECT t.AufID, r.AktID, r.StartZeit, r.UserID FROM tblAuftraege t "
        + "INNER JOIN tblRealisierung r ON r.BunID = t.BunID "
        + "WHERE t.Master <> 0 AND r.StartZeit >= ? AND t.AufID IN ("
        + placeholders + ")";
  }

  /**
   * Runs one history query per chunk of up to 500 sorted IDs and maps each AufID to a
   * MetricHistory; it returns an empty map when no history need is present or there are no
   * tickets, and logs SQL errors, returning the partial map.
   */
  @SuppressFBWarnings(
      value = "SQL_INJECTION_JDBC",
      justification = "Placeholder count is generated from the ticket-ID collection")
  private static @Nonnull Map<Integer, MetricHistory> loadMetricHistory( @Nonnull Set<Integer> ticketIds,
                                                                           @Nonnull Set<TicketMetric.DataNeed> dataNeeds) {
    Map<Integer, MetricHistory> result = new HashMap<>();
    if (!requiresHistory( dataNeeds) || ticketIds.isEmpty()) {
      return result;
    }
    List<Integer> ids = ticketIds.stream().sorted().toList();
    ConnectionFactory factory = ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class);
    try (Connection connection = factory.getConnection()) {
      for (int offset = 0; offset < ids.size(); offset += 500) {
        List<Integer> chunk = ids.subList( offset, Math.min( offset + 500, ids.size()));
        try (PreparedStatement statement = connection.prepareStatement( historySql( chunk.size(), dataNeeds))) {
          bindIds( statement, 1, chunk);
          try (ResultSet rows = statement.executeQuery()) {
            while (rows.next()) {
              // Column 1 is AufID; the optional columns start at 2 and the index advances only for
              // the needs present. This order must match historySql, for example CLOSE_AT plus
              // REOPEN_COUNT reads CloseDate from column 2 and the reopen count from column 3.
              int column = 2;
              Long firstResponse = dataNeeds.contains( TicketMetric.DataNeed.FIRST_RESPONSE_AT)
                  ? timestampValue( rows, column++)
                  : null;
              Long authorize = dataNeeds.contains( TicketMetric.DataNeed.AUTHORIZE_AT)
                  ? timestampValue( rows, column++)
                  : null;
              Long close = dataNeeds.contains( TicketMetric.DataNeed.CLOSE_AT)
                  ? timestampValue( rows, column++)
                  : null;
              int outgoing = dataNeeds.contains( TicketMetric.DataNeed.OUTGOING_COUNT)
                  ? rows.getInt( column++)
                  : 0;
              int replies = dataNeeds.contains( TicketMetric.DataNeed.CUSTOMER_REPLY_COUNT)
                  ? rows.getInt( column++)
                  : 0;
              int received = dataNeeds.contains( TicketMetric.DataNeed.RECEIVED_EMAIL_COUNT)
                  ? rows.getInt( column++)
                  : 0;
              // Reopen count is the last possible column, so the index is not advanced after it.
              int reopened = dataNeeds.contains( TicketMetric.DataNeed.REOPEN_COUNT)
                  ? rows.getInt( column)
                  : 0;
              // The constructor order (replies, then reopened, then received) follows the record's
              // components, which differ from the column order.
              result.put( rows.getInt( 1), new MetricHistory( firstResponse, authorize, close, outgoing, replies,
                  reopened, received));
            }
          }
        }
      }
    } catch (SQLException exception) {
      HDLogger.error( "Failed to load metric history", exception);
    }
    return result;
  }

  /**
   * Assembles a SELECT whose extra columns appear in a fixed order, one column or correlated
   * subquery per need, which loadMetricHistory reads back in the same order.
   */
  private static @Nonnull String historySql( int count, @Nonnull Set<TicketMetric.DataNeed> dataNeeds) {
    String placeholders = String.join( ",", Collections.nCopies( count, "?"));
    // Each subquery is correlated on t.BunID, so its values are computed per ticket row.
    StringBuilder sql = new StringBuilder( "SELECT t.AufID");
    if (dataNeeds.contains( TicketMetric.DataNeed.FIRST_RESPONSE_AT)) {
      sql.append( ", (SELECT MIN(outgoing.StartZeit) FROM tblRealisierung outgoing ")
          .append( "WHERE outgoing.BunID = t.BunID AND outgoing.AktID = ")
          .append( -7).append( ')');
    }
    if (dataNeeds.contains( TicketMetric.DataNeed.AUTHORIZE_AT)) {
      sql.append( ", (SELECT MIN(authorize.StartZeit) FROM tblRealisierung authorize ")
          .append( "WHERE authorize.BunID = t.BunID AND authorize.AktID = ")
          .append( 5).append( ')');
    }
    // CloseDate comes from tblBuendel, which is joined only for this need.
    if (dataNeeds.contains( TicketMetric.DataNeed.CLOSE_AT)) {
      sql.append( ", b.CloseDate");
    }
    if (dataNeeds.contains( TicketMetric.DataNeed.OUTGOING_COUNT)) {
      sql.append( ", (SELECT COUNT(*) FROM tblRealisierung outgoingCount ")
          .append( "INNER JOIN tblAktionen outgoingAction ON outgoingAction.AktID = outgoingCount.AktID ")
          .append( "WHERE outgoingCount.BunID = t.BunID AND outgoingAction.Status = ")
          .append( 211).append( ')');
    }
    if (dataNeeds.contains( TicketMetric.DataNeed.CUSTOMER_REPLY_COUNT)) {
      sql.append( ", (SELECT COUNT(*) FROM tblRealisierung incomingCount ")
          .append( "WHERE incomingCount.BunID = t.BunID AND incomingCount.AktID = ")
          .append( -9).append( ')');
    }
    // This count adds two subqueries: rows with AktID -9, plus rows with AktID 4 whose EmailAn is
    // not null.
    if (dataNeeds.contains( TicketMetric.DataNeed.RECEIVED_EMAIL_COUNT)) {
      sql.append( ", (SELECT COUNT(*) FROM tblRealisierung receivedEmailCount ")
          .append( "WHERE receivedEmailCount.BunID = t.BunID AND receivedEmailCount.AktID = ")
          .append( -9)
          .append( ") + (SELECT COUNT(*) FROM tblRealisierung initialEmail ")
          .append( "WHERE initialEmail.BunID = t.BunID AND initialEmail.AktID = ")
          .append( 4)
          .append( " AND initialEmail.EmailAn IS NOT NULL)");
    }
    if (dataNeeds.contains( TicketMetric.DataNeed.REOPEN_COUNT)) {
      sql.append( ", (SELECT COUNT(*) FROM tblRealisierung reopenCount ")
          .append( "WHERE reopenCount.BunID = t.BunID AND reopenCount.AktID = ")
          .append( -2).append( ')');
    }
    sql.append( " FROM tblAuftraege t");
    // The join is an INNER JOIN, so tickets without a matching tblBuendel row get no history row
    // and fall back to MetricHistory.EMPTY.
    if (dataNeeds.contains( TicketMetric.DataNeed.CLOSE_AT)) {
      sql.append( " INNER JOIN tblBuendel b ON b.BunID = t.BunID");
    }
    // Like the activity query, this one keeps only rows with t.Master <> 0 and the given AufIDs.
    return sql.append( " WHERE t.Master <> 0 AND t.AufID IN (").append( placeholders).append( ')').toString();
  }

  /**
   * Must list exactly the needs that historySql turns into columns; a need missing here would skip
   * the query and leave its values at their defaults.
   */
  private static boolean requiresHistory( @Nonnull Set<TicketMetric.DataNeed> dataNeeds) {
    return dataNeeds.contains( TicketMetric.DataNeed.FIRST_RESPONSE_AT)
        || dataNeeds.contains( TicketMetric.DataNeed.AUTHORIZE_AT)
        || dataNeeds.contains( TicketMetric.DataNeed.CLOSE_AT)
        || dataNeeds.contains( TicketMetric.DataNeed.OUTGOING_COUNT)
        || dataNeeds.contains( TicketMetric.DataNeed.CUSTOMER_REPLY_COUNT)
        || dataNeeds.contains( TicketMetric.DataNeed.RECEIVED_EMAIL_COUNT)
        || dataNeeds.contains( TicketMetric.DataNeed.REOPEN_COUNT);
  }

  /**
   * JDBC parameters are 1-based; IDs fill consecutive indexes from firstIndex on, for example
   * firstIndex 2 with three IDs uses 2, 3 and 4.
   */
  private static void bindIds( @Nonnull PreparedStatement statement, int firstIndex, @Nonnull List<Integer> ticketIds)
      throws SQLException {
    for (int index = 0; index < ticketIds.size(); index++) {
      statement.setInt( firstIndex + index, ticketIds.get( index));
    }
  }

  /**
   * Reads AufID, AktID, StartZeit and UserID by position, in the select order of activitySql, and
   * appends each row to its ticket's list.
   */
  private static void addActivities( @Nonnull ResultSet rows, @Nonnull Map<Integer, List<MetricActivity>> target)
      throws SQLException {
    while (rows.next()) {
      Timestamp startedAt = rows.getTimestamp( 3);
      // Rows without a start time are skipped; hasUser is true whenever the UserID column is not
      // SQL NULL.
      if (startedAt != null) {
        target.computeIfAbsent( rows.getInt( 1), ignored -> new ArrayList<>())
            .add( new MetricActivity( rows.getInt( 2), startedAt.getTime(), rows.getObject( 4) != null));
      }
    }
  }

  /**
   * Converts a timestamp column to epoch milliseconds, keeping SQL NULL as null.
   */
  private static @Nullable Long timestampValue( @Nonnull ResultSet rows, int column) throws SQLException {
    Timestamp value = rows.getTimestamp( column);
    return value == null ? null : value.getTime();
  }

  /**
   * Any Number is narrowed with intValue, so fractions are truncated; non-numbers such as strings
   * give null.
   */
  private static @Nullable Integer integerValue( @Nullable Object value) {
    return value instanceof Number ? ((Number) value).intValue() : null;
  }

  /**
   * Accepts any Number, for example an index value stored as Long epoch milliseconds; anything
   * else gives null.
   */
  private static @Nullable Long longValue( @Nullable Object value) {
    return value instanceof Number ? ((Number) value).longValue() : null;
  }

  private static @Nullable String objectString( @Nullable Object value) {
    return value == null ? null : value.toString();
  }

  /**
   * Maps a missing or non-numeric value to 0 for the primitive int fields of TicketData.
   */
  private static int integerValueOrZero( @Nullable Object value) {
    Integer result = integerValue( value);
    return result == null ? 0 : result;
  }

  private static long valueOrZero( @Nullable Long value) {
    return value == null ? 0L : value;
  }

  /**
   * One activity row: its action ID, its start time in epoch milliseconds, and whether a user was
   * recorded.
   */
  private record MetricActivity( int actionId, long startedAt, boolean hasUser) {
  }

  /**
   * Per-ticket history values; the timestamps are epoch milliseconds or null when absent, and the
   * counts default to 0.
   */
  private record MetricHistory( @Nullable Long firstResponseAt, @Nullable Long authorizeAt,
                                @Nullable Long closeAt, int outgoingCount, int customerReplyCount,
                                int reopenCount, int receivedEmailCount) {

    /**
     * Shared default for tickets with no history row.
     */
    private static final MetricHistory EMPTY = new MetricHistory( null, null, null, 0, 0, 0, 0);
  }

  /**
   * Gets the parent resource GUID if the given resource is a sub-resource, otherwise returns the resource itself.
   *
   * @param resourceGuid The resource GUID string
   * @return The parent resource GUID if sub-resource, otherwise the original resource GUID; null if the resource is unknown
   */
  public static @Nullable String getParentResourceGuidOrSelf( @Nullable String resourceGuid) {
    // null and the literal string "null", which callers use for "no value", are returned
    // unchanged.
    if (resourceGuid == null || "null".equals(resourceGuid)) {
      return resourceGuid;
    }
    GUID groupId = GUID.valueOf(resourceGuid);
    // An unknown GUID yields null, which reGroupHierarchicalFields uses to drop that count.
    UserGroupInfo group = UserGroupManager.getInstance().getGroup(groupId);
    if (group == null) {
      return null;
    }
    // Only one level is climbed: a sub-resource maps to its direct parent, and a top-level
    // resource maps to itself.
    if (group.getParentID() != null) {
      return group.getParentID().toString();
    } else {
      return resourceGuid;
    }
  }

  /**
   * Gets the ancestor category at the given hierarchy level (1-based, level 1 = root child).
   * If the category is already at or above the target level (shallower), it returns the category itself.
   *
   * @param categoryIdStr The category ID string
   * @param targetLevel The target level (1-based, where 1 is the first level child under root)
   * @return The ID of the matching ancestor category, the original if it's at/above the target level,
   *         or null if the category is unknown
   */
  public static @Nullable String getCategoryAtLevel( @Nullable String categoryIdStr, int targetLevel) {
    // Levels start at 1; zero or negative levels are rejected instead of being treated as "no
    // grouping".
    if (targetLevel <= 0) {
      throw new IllegalArgumentException("targetLevel=" + targetLevel);
    }
    // null, empty and the literal "null" pass through unchanged, as do non-positive or non-numeric
    // IDs further down.
    if (categoryIdStr == null || "null".equals(categoryIdStr) || categoryIdStr.isEmpty()) {
      return categoryIdStr;
    }

    try {
      int categoryId = Integer.parseInt(categoryIdStr);
      if (categoryId <= 0) {
        return categoryIdStr;
      }

      CategoryManager manager = CategoryManager.getInstance();
      CategoryVO category = manager.get(categoryId);
      // An unknown category yields null, which makes the callers drop or keep the original key,
      // depending on the caller.
      if (category == null) {
        return null;
      }

      // Build the ancestor chain from root to the category itself
      List<CategoryVO> hierarchy = new ArrayList<>();
      CategoryVO current = category;

      // Traverse up to the root to collect all ancestors
      while (current != null && current.getId() > 0) {
        // The chain is built from the category up to the root with each ancestor inserted at the
        // front; for example category 30 with parent 20 and grandparent 10 gives [10, 20, 30].
        hierarchy.add(0, current); // Add to beginning to maintain root-to-category order
        Integer parentId = current.getParentCategoryID();
        // The walk also stops when a parent ID points to a category that cannot be loaded, because
        // manager.get then yields null.
        if (parentId == null || parentId <= 0) {
          break;
        }
        current = manager.get(parentId);
      }

      // Check if the hierarchy is deep enough
      if (targetLevel > hierarchy.size()) {
        // A target deeper than the chain returns the category itself; in the example, level 5
        // returns "30" and level 2 returns "20".
        return categoryIdStr;
      }

      // Return the ancestor at the target level (1-based index, so subtract 1)
      CategoryVO targetCategory = hierarchy.get(targetLevel - 1);
      return String.valueOf(targetCategory.getId());

    } catch (NumberFormatException e) {
      return categoryIdStr;
    }
  }

  /**
   * Gets the category parent level config value for a given field option key.
   *
   * @param settings The widget settings
   * @param fieldOptionKey The field option key
   * @return The parent level (1-based), or 0 if not set or invalid
   */
  public static int getCategoryParentLevel(@Nonnull Map<String, Object> settings, @Nullable String fieldOptionKey) {
    // The per-field key is checked before the global one, so a per-field value overrides the
    // global level.
    Object levelObj = null;

    // Try field-specific config first
    if (fieldOptionKey != null) {
      String levelOptionKey = OPTION_CATEGORY_PARENT_LEVEL + "." + fieldOptionKey;
      levelObj = settings.get(levelOptionKey);
    }

    // Fallback to global config if field-specific is not set
    if (levelObj == null) {
      levelObj = settings.get(OPTION_CATEGORY_PARENT_LEVEL);
    }

    if (levelObj == null) {
      return 0;
    }

    try {
      // Numbers are truncated with intValue, strings are parsed; a non-positive or unparsable
      // value becomes 0, meaning no grouping.
      int level = (levelObj instanceof Number) ? ((Number) levelObj).intValue() : Integer.parseInt(levelObj.toString());
      return level > 0 ? level : 0;
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  /**
   * Regroups ticket counts by parent resource GUID or by the ancestor category at the configured level
   * when the respective option is enabled.
   *
   * @param settings The widget settings
   * @param dataCounts The ticket counts by field value
   * @param fieldOptionKey field option key
   * @return Regrouped ticket counts when enabled, otherwise the given counts
   */
  public static @Nonnull Map<String, Integer> reGroupHierarchicalFields( @Nonnull Map<String, Object> settings,
                                                                   @Nonnull Map<String, Integer> dataCounts,
                                                                   @Nonnull String fieldOptionKey)
  {
    // The field option key names a setting whose value is the chosen field key; only the resource
    // GUID and category ID fields can be regrouped.
    String fieldKey = (String) settings.get(fieldOptionKey);
    boolean isResourceField = Tickets.FIELD_RESOURCE_GUID.getKey().equals(fieldKey);
    boolean isCategoryField = Tickets.FIELD_CATEGORY_ID.getKey().equals(fieldKey);

    // The sub-resource flag takes effect only when the chosen field is the resource field.
    boolean resourceGroupingEnabled = isResourceField && isSubResourceInParentEnabled(settings, fieldOptionKey);
    int categoryLevel = isCategoryField ? getCategoryParentLevel(settings, fieldOptionKey) : 0;
    boolean categoryGroupingEnabled = isCategoryField && categoryLevel > 0;

    // When neither grouping applies, the same map instance is returned unchanged rather than a
    // copy.
    if (!resourceGroupingEnabled && !categoryGroupingEnabled) {
      return dataCounts;
    }
    Map<String, Integer> newDataMap = new HashMap<>();
    for (Iterator<Map.Entry<String, Integer>> it = dataCounts.entrySet().iterator(); it.hasNext(); ) {
      Map.Entry<String, Integer> next = it.next();
      String parentResourceGuid = null;
      // A null key, the bucket for tickets without a value, is copied through unchanged.
      if (next.getKey() == null) {
        newDataMap.put(null, next.getValue());
        continue;
      } else if (resourceGroupingEnabled) {
        parentResourceGuid = getParentResourceGuidOrSelf(next.getKey());
      } else if (categoryGroupingEnabled) {
        parentResourceGuid = getCategoryAtLevel(next.getKey(), categoryLevel);
      } else {
        parentResourceGuid = next.getKey();
      }
      // Keys that cannot be resolved, an unknown resource or category, are dropped along with
      // their counts.
      if (parentResourceGuid == null) {
        continue;
      }
      // Counts of keys that map to the same parent are summed; for example a child with 3 and its
      // parent with 2 give the parent 5.
      Integer count = newDataMap.get(parentResourceGuid);
      newDataMap
          .put(parentResourceGuid, count == null ? next.getValue() : Integer.valueOf(count.intValue() + next.getValue()
              .intValue()));
    }
    return newDataMap;
  }

  /**
   * Regroups heat map ticket counts by parent resource GUID or by the ancestor category at the configured level
   * when the respective option is enabled.
   *
   * @param settings The widget settings
   * @param dataCounts The ticket counts by field value pairs
   * @param field1OptionKey field1 option key
   * @param field2OptionKey field2 option key
   * @return Regrouped heat map ticket counts when enabled, otherwise the given counts
   */
  public static @Nonnull Map<String, Integer> reGroupHeatMapHierarchicalFields(@Nonnull Map<String, Object> settings,
                                                                               @Nonnull Map<String, Integer> dataCounts,
                                                                               @Nonnull String field1OptionKey,
                                                                               @Nonnull String field2OptionKey)
  {
    // Heat map keys have the form "value1__value2", one value per axis field; each axis is
    // regrouped on its own.
    String field1Key = (String) settings.get(field1OptionKey);
    String field2Key = (String) settings.get(field2OptionKey);

    // Resource field handling
    boolean subResourceEnabled =
        "true".equals(Optional.ofNullable(settings.get(OPTION_SUBRESOURCE_IN_PARENT)).map(Object::toString).orElse("false"));
    // Unlike reGroupHierarchicalFields, this method reads the global sub-resource flag directly
    // and applies it to either axis that is the resource field.
    boolean field1IsResource = subResourceEnabled && Tickets.FIELD_RESOURCE_GUID.getKey().equals(field1Key);
    boolean field2IsResource = subResourceEnabled && Tickets.FIELD_RESOURCE_GUID.getKey().equals(field2Key);

    // Category field handling with config-based level
    boolean field1IsCategory = Tickets.FIELD_CATEGORY_ID.getKey().equals(field1Key);
    boolean field2IsCategory = Tickets.FIELD_CATEGORY_ID.getKey().equals(field2Key);
    int field1CategoryLevel = field1IsCategory ? getCategoryParentLevel(settings, field1OptionKey) : 0;
    int field2CategoryLevel = field2IsCategory ? getCategoryParentLevel(settings, field2OptionKey) : 0;

    // Early return if no fields need regrouping
    if (!field1IsResource && !field2IsResource && field1CategoryLevel <= 0 && field2CategoryLevel <= 0) {
      // When neither axis needs regrouping, the input map itself is returned.
      return dataCounts;
    }

    Map<String, Integer> newDataMap = new HashMap<>();
    for (Map.Entry<String, Integer> entry : dataCounts.entrySet()) {
      // split drops trailing empty strings, so a key such as "a__" yields only "a" and the missing
      // second value becomes "".
      String[] split = entry.getKey().split("__");
      String value1 = split.length > 0 ? split[0] : "";
      String value2 = split.length > 1 ? split[1] : "";

      // Apply resource or category grouping
      if (!"null".equals(value1) && !value1.isEmpty()) {
        // Empty and "null" values are left as they are; an unresolvable resource or category also
        // keeps its original value instead of being dropped.
        if (field1IsResource) {
          String parent = getParentResourceGuidOrSelf(value1);
          if (parent != null) value1 = parent;
        } else if (field1CategoryLevel > 0) {
          String categoryAtLevel = getCategoryAtLevel(value1, field1CategoryLevel);
          if (categoryAtLevel != null) value1 = categoryAtLevel;
        }
      }
      if (!"null".equals(value2) && !value2.isEmpty()) {
        if (field2IsResource) {
          String parent = getParentResourceGuidOrSelf(value2);
          if (parent != null) value2 = parent;
        } else if (field2CategoryLevel > 0) {
          String categoryAtLevel = getCategoryAtLevel(value2, field2CategoryLevel);
          if (categoryAtLevel != null) value2 = categoryAtLevel;
        }
      }

      // Rebuilds the key with the "__" separator and sums the counts of keys that now coincide.
      String newKey = value1 + "__" + value2;
      Integer count = newDataMap.get(newKey);
      newDataMap.put(newKey,
          count == null ? entry.getValue() : Integer.valueOf(count.intValue() + entry.getValue().intValue()));
    }
    return newDataMap;
  }

  /**
   * Determines if resource fields should be regrouped by parent.
   *
   * @param settings The widget settings
   * @param fieldOptionKey field option key
   * @return true if resource grouping is enabled for the given field
   */
  private static boolean isSubResourceInParentEnabled(@Nonnull Map<String, Object> settings,
      @Nonnull String fieldOptionKey)
  {
    // Grouping requires both the string "true" in the sub-resource setting and the resource GUID
    // field chosen under fieldOptionKey.
    boolean subResourceInMainResource =
        "true".equals(Optional.ofNullable(settings.get(OPTION_SUBRESOURCE_IN_PARENT)).map(Object::toString).orElse("false"));
    return subResourceInMainResource && Tickets.FIELD_RESOURCE_GUID.getKey().equals(settings.get(fieldOptionKey));
  }
}
