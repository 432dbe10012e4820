/*
 * Renders a calendar heatmap of ticket counts per day, either by a chosen date field or as the
 * number of tickets open on each day. The anonymous search delegate builds the ticket query from
 * the widget settings, reduces the matching ticket IDs to a map keyed "<epochMillis>__" with
 * counts, and on each change sends chart options built from that map to the client. Those options
 * hold a calendar range derived from the time window, a visual map scaled to the largest daily
 * count, and one heatmap series. Time window and field settings are read from the same settings
 * map by both the query and the aggregation, so they must agree.
 */
package com.inet.helpdesk.dashboard.widgets;

import com.inet.config.structure.model.UnitConfigProperty.Unit;
import com.inet.dashboard.api.AbstractHeatMapWidget;
import com.inet.dashboard.api.ClientWidgetKey;
import com.inet.dashboard.api.model.DashboardWidgetDefinition;
import com.inet.field.Field;
import com.inet.field.SelectOption;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.dashboard.WidgetTicketSearchDelegate;
import com.inet.helpdesk.dashboard.widgets.util.HDWidgetUtils;
import com.inet.helpdesk.dashboard.widgets.util.TicketFilterUIBuilder;
import com.inet.helpdesk.dashboard.widgets.util.TimeWindow;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.lib.ui.UIBuilder;
import com.inet.lib.ui.UIConditionOperator;
import com.inet.lib.ui.UIGroup;
import com.inet.lib.ui.UIProperty;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.command.SearchExpression;

import java.net.URL;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Displays tickets per day in a calendar heatmap chart.
 *
 */
public class TicketsCalendarWidget extends AbstractHeatMapWidget implements AbstractTicketWidget
{
  /**
   * Settings key holding a TimeWindow key or "custom"; read by getTimeWindowDays.
   */
  private static final String OPTION_TIME_WINDOW = "timeWindow";

  /**
   * Settings key for the custom window length, used only when the time window is "custom".
   */
  private static final String CUSTOM_TIME_WINDOW = "customTimeWindow";

  /**
   * Settings key naming the ticket date field to count; absent means the inquiry date.
   */
  private static final String OPTION_FIELD = "field";

  /**
   * Pseudo field value selecting the open-tickets-per-day mode instead of a real ticket field.
   */
  private static final String FIELD_OPEN_TICKETS = "open-tickets";

  /**
   * Holds the search, aggregation and chart-building logic; register and unregister forward client
   * registrations to it.
   */
  private WidgetTicketSearchDelegate<Map<String, Integer>> delegate = new WidgetTicketSearchDelegate<>()
  {
    // Builds the calendar axis config: a date range spanning the time window plus locale-specific
    // day and month labels.
    private Map<String, Object> createCalendarConfig(Map<String, Object> settings)
    {
      Map<String, Object> calendar = new HashMap<>();

      // The window offset is negative for past windows, so windowMillis lies before now, e.g. -28
      // gives a timestamp 28 days ago.
      int days = getTimeWindowDays(settings);
      final long nowMillis = System.currentTimeMillis();
      final long windowMillis = calcDate(days);

      String date1 = convertTimeValueToDate(String.valueOf(nowMillis));
      String date2 = convertTimeValueToDate(String.valueOf(windowMillis));
      if (date1 != null && date2 != null)
      {
        // For past windows the earlier date must come first, e.g. days -28 gives range [28 days
        // ago, today]; a positive offset puts today first.
        if (days <= 0)
        {
          calendar.put("range", Arrays.asList(date2, date1));
        }
        else
        {
          calendar.put("range", Arrays.asList(date1, date2));
        }
      }
      calendar.put("cellSize", Arrays.asList("auto"));
      calendar.put("orient", "horizontal");
      calendar.putAll(getCalendarLocaleConfig(ClientLocale.getThreadLocale()));
      return calendar;
    }

    @Override
    protected @Nonnull SearchCommand createSearchCommand(@Nonnull GUID accountID,
                                                         boolean forListenerElseForQuery,
                                                         @Nonnull Map<String, Object> settings)
    {
      // All conditions are ANDed, so each added expression narrows the visible ticket set.
      AndSearchExpression exp = new AndSearchExpression();
      SearchExpression globalSearchExpressionForAllVisibleTickets = TicketManager.getReader()
                                                                                 .getGlobalSearchExpressionForAllVisibleTickets(accountID,
                                                                                                                                ClientLocale.getThreadLocale());
      // The global visibility expression can be null, in which case no visibility restriction is
      // added.
      if (globalSearchExpressionForAllVisibleTickets != null)
      {
        exp.add(globalSearchExpressionForAllVisibleTickets);
      }
      HDWidgetUtils.addTicketFilterToExpression(exp, settings);
      if (HDUsersAndGroups.isSupporter())
      {
        // For supporters, tickets whose bundleslave flag is true are excluded.
        exp.add(new SearchCondition("bundleslave",
                                    SearchTermOperator.Equals,
                                    false));
      }

      String fieldKey = (String)settings.get(OPTION_FIELD);
      if (fieldKey == null)
      {
        fieldKey = Tickets.ATTRIBUTE_INQUIRY_DATE.getKey();
      }

      // Without a time window setting no date condition is added at all, even though the calendar
      // range still falls back to 28 days.
      if (settings.get(OPTION_TIME_WINDOW) != null)
      {
        int days = getTimeWindowDays(settings);
        // In open-tickets mode no date condition is added, because a ticket created before the
        // window can still be open during it and must be counted; "open-tickets" is also not a
        // searchable field.
        if (!FIELD_OPEN_TICKETS.equals(fieldKey))
        {
          exp.add(new SearchCondition(fieldKey, SearchTermOperator.GE, calcDate(days)));
        }

      }

      SearchCommand cmd = new SearchCommand(exp);
      // Boosting expressions on inquiry and close date are added only to listener commands in
      // open-tickets mode.
      if (forListenerElseForQuery && FIELD_OPEN_TICKETS.equals(fieldKey))
      {
        cmd.addBoostingExpression(new SearchCondition(Tickets.ATTRIBUTE_INQUIRY_DATE.getKey(),
                                                      SearchTermOperator.Equals,
                                                      ""));
        cmd.addBoostingExpression(new SearchCondition(Tickets.ATTRIBUTE_CLOSE_DATE.getKey(),
                                                      SearchTermOperator.Equals,
                                                      ""));
      }
      return cmd;
    }

    @Override
    protected void onDataChanged(Map<String, Integer> result,
                                 @Nonnull ClientWidgetKey clientKey,
                                 @Nonnull Map<String, Object> settings)
    {
      // The supplier defers building the chart options until sendData asks for them.
      Supplier<Object> supplier = () -> prepareForCalendarAxis(clientKey, result, settings);
      TicketsCalendarWidget.this.sendData(clientKey, supplier);
    }

    // Prepare data for calendar axis to pass into send data function
    private Map<String, Object> prepareForCalendarAxis(ClientWidgetKey clientKey,
                                                       Map<String, Integer> result,
                                                       Map<String, Object> settings)
    {
      Map<String, Object> options = new HashMap<>();

      Map<String, Integer> aggregatedData = new HashMap<>();
      List<String> dateValues = new ArrayList<>();

      // Aggregate data by extracting dates from keys
      for (Map.Entry<String, Integer> entry : result.entrySet())
      {
        // Keys look like "1700000000000__"; split drops the trailing empty part, so split[0] is
        // the epoch value, and a literal "null" prefix becomes null.
        String[] split = entry.getKey().split("__");
        String keyDate = (split.length > 0) ? (split[0].equals("null")) ? null : split[0] : null;
        String timeValue = keyDate;
        // Non-numeric or null time values yield null and are skipped, so such entries never reach
        // the chart.
        String dateStr = convertTimeValueToDate(timeValue);

        if (dateStr != null)
        {
          // Several epoch keys on the same local day collapse into one date, e.g. 09:00 with 3
          // tickets and 15:00 with 2 give 5 for that day.
          Integer currentCount = aggregatedData.get(dateStr);
          if (currentCount == null)
          {
            aggregatedData.put(dateStr, entry.getValue());
          }
          else
          {
            aggregatedData.put(dateStr, currentCount + entry.getValue());
          }

          if (!dateValues.contains(dateStr))
          {
            dateValues.add(dateStr);
          }
        }
      }
      Map<String, Object> calendar = createCalendarConfig(settings);
      options.put("calendar", calendar);
      final Locale locale = ClientLocale.getThreadLocale();
      // max starts at 0, so with no data the visual map spans 0 to 0.
      int max = 0;
      List<Map<String, Object>> calendarData = new ArrayList<>();
      for (Map.Entry<String, Integer> entry : aggregatedData.entrySet())
      {
        String date = entry.getKey();
        Integer value = entry.getValue();
        max = Math.max(max, value);
        // Falls back to the yyyy-MM-dd string when short formatting returns null.
        String dateLabel = formatDateShort(date, locale);
        Map<String, Object> point = new HashMap<>();
        point.put("value", Arrays.asList(date, value));
        point.put("name", dateLabel != null ? dateLabel : date);
        calendarData.add(point);
      }
      // Uses the configured chart colors if present, else the inherited heatmap defaults.
      Object colors = settings.get("chart_colors");
      options.put("visualMap",
                  Map.of("min",
                         0,
                         "max",
                         max,
                         "show",
                         false,
                         "inRange",
                         Map.of("color", colors != null ? colors : TicketsCalendarWidget.HEATMAP_DEFAULT_COLORS)));

      // Labels are shown unless show.text is explicitly Boolean.FALSE; a missing value shows them.
      boolean showLabel = !Boolean.FALSE.equals(settings.get("show.text"));

      Map<String, Object> series = new HashMap<>();
      series.put("type", "heatmap");
      series.put("coordinateSystem", "calendar");
      series.put("data", calendarData);
      series.put("label", Map.of("show", showLabel));

      options.put("series", Arrays.asList(series));
      return options;
    }

    /**
     * Formats yyyy-MM-dd to a short date string in the given locale.
     */
    private String formatDateShort(String yyyyMmDd, Locale locale)
    {
      // Strings shorter than "yyyy-MM-dd" or without exactly three dash-separated parts are
      // returned unchanged.
      if (yyyyMmDd == null || yyyyMmDd.length() < 10)
      {
        return yyyyMmDd;
      }
      try
      {
        String[] parts = yyyyMmDd.split("-");
        if (parts.length != 3)
        {
          return yyyyMmDd;
        }
        int year = Integer.parseInt(parts[0]);
        // Calendar months are zero-based, so "2024-03-05" sets month 2.
        int month = Integer.parseInt(parts[1]) - 1;
        int day = Integer.parseInt(parts[2]);
        Calendar cal = Calendar.getInstance();
        // clear resets the time-of-day fields, so the formatted date is midnight of that day
        // rather than the current time.
        cal.clear();
        cal.set(year, month, day);
        Date date = cal.getTime();
        return DateFormat.getDateInstance(DateFormat.SHORT, locale).format(date);
      }
      catch (NumberFormatException e)
      {
        // Non-numeric parts fall back to the raw input instead of failing.
        return yyyyMmDd;
      }
    }

    /**
     * Converts epoch time value to date string in yyyy-MM-dd format.
     * 
     * @param timeValue The epoch time value as string
     * @return Date string in yyyy-MM-dd format, or null if conversion fails
     */
    private String convertTimeValueToDate(String timeValue)
    {
      if (timeValue == null || timeValue.isEmpty())
      {
        return null;
      }
      try
      {
        // The timestamp is interpreted in the JVM default time zone, so the resulting day depends
        // on that zone.
        long timestamp = Long.parseLong(timeValue);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        int year = cal.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based; +1 makes the string month 01 to 12, e.g. "2024-03-05".
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        return String.format("%04d-%02d-%02d", year, month, day);
      }
      catch (NumberFormatException e)
      {
        return null;
      }
    }

    // Returns a map from "<epochMillis>__" to ticket count, keyed by the raw field values in the
    // search index.
    @Override
    protected Map<String, Integer> searchResultToValue(Set<Integer> tickets, @Nonnull Map<String, Object> settings)
    {
      Map<String, Integer> result = new HashMap<>();

      String fieldKey = (String)settings.get(OPTION_FIELD);
      if (fieldKey == null)
      {
        fieldKey = Tickets.ATTRIBUTE_INQUIRY_DATE.getKey();
      }

      if (FIELD_OPEN_TICKETS.equals(fieldKey))
      {
        // Open-tickets mode computes per-day counts itself instead of reading one field's index.
        return calculateOpenTicketsPerDay(tickets, settings);
      }

      // An unknown field key yields an empty result rather than an error.
      Field<?> field = TicketsByField.getConfiguredField(fieldKey);
      if (field == null)
      {
        return result;
      }

      // Iterates the field's index entries, keeping only ticket IDs from the search result; each
      // entry pairs a field value with its ticket IDs.
      Iterator<Entry<Object, Set<Integer>>> dateIterator = TicketManager.getReader().getSearchEngine()
                                                                        .createEntryIterator(field.getSearchTag(),
                                                                                             null,
                                                                                             i -> tickets.contains(i));
      dateIterator.forEachRemaining(e -> {
        Object key = e.getKey();
        // Tickets with no value for the field are not counted.
        if (key == null)
        {
          return;
        }

        // Assumes date field index keys are Long epoch milliseconds; another key type would throw
        // ClassCastException.
        Long dateValue = (Long)key;
        String k = dateValue.toString() + "__";
        int count = (e.getValue() != null) ? e.getValue().size() : 0;
        // merge sums counts if the same key appears more than once.
        result.merge(k, count, (a, b) -> a + b);
      });
      return result;
    }

    /**
     * Calculates open tickets per day: a ticket is open on day X if it was created (inquiry date) before/on X
     * and not closed (close date empty) or closed after X.
     * Only days from the configured time window until today are included.
     */
    private Map<String, Integer> calculateOpenTicketsPerDay(Set<Integer> tickets,
                                                             @Nonnull Map<String, Object> settings)
    {
      // Each key is the midnight timestamp of a day plus "__", matching the key format read by
      // prepareForCalendarAxis.
      Map<String, Integer> result = new HashMap<>();

      // Get inquiry dates: ticketId -> startOfDay(inquiryDate)
      Map<Integer, Long> ticketToInquiryDate = new HashMap<>();
      // Maps ticket ID to the midnight of its close day; tickets without a close date have no
      // entry here.
      Map<Integer, Long> ticketToCloseDate = new HashMap<>();

      Iterator<Entry<Object, Set<Integer>>> inquiryIterator = TicketManager.getReader().getSearchEngine()
                                                                            .createEntryIterator(Tickets.ATTRIBUTE_INQUIRY_DATE.getSearchTag(),
                                                                                                 null,
                                                                                                 i -> tickets.contains(i));
      // Dates are cut to midnight so comparisons below are per calendar day, not per instant.
      inquiryIterator.forEachRemaining(e -> {
        Object key = e.getKey();
        if (key == null)
        {
          return;
        }
        long inquiryDate = (Long)key;
        long inquiryDayStart = normalizeToStartOfDay(inquiryDate);
        for (Integer ticketId : e.getValue())
        {
          ticketToInquiryDate.put(ticketId, inquiryDayStart);
        }
      });

      // Collects close dates the same way as inquiry dates, from the close date index filtered to
      // the result tickets.
      Iterator<Entry<Object, Set<Integer>>> closeIterator = TicketManager.getReader().getSearchEngine()
                                                                          .createEntryIterator(Tickets.ATTRIBUTE_CLOSE_DATE.getSearchTag(),
                                                                                               null,
                                                                                               i -> tickets.contains(i));
      closeIterator.forEachRemaining(e -> {
        Object key = e.getKey();
        if (key == null)
        {
          return;
        }
        long closeDate = (Long)key;
        long closeDayStart = normalizeToStartOfDay(closeDate);
        for (Integer ticketId : e.getValue())
        {
          ticketToCloseDate.put(ticketId, closeDayStart);
        }
      });

      // Calculate start and end dates: from TIME_WINDOW ago until today
      int days = getTimeWindowDays(settings);
      // For a positive window offset windowStartDay lies after nowDay, so the loop below runs zero
      // times and the result is empty.
      long windowStart = calcDate(days);
      long now = System.currentTimeMillis();
      long windowStartDay = normalizeToStartOfDay(windowStart);
      long nowDay = normalizeToStartOfDay(now);

      // Calculate open tickets for each day from windowStartDay to nowDay; stepping by calendar days keeps each day at midnight across DST changes
      Calendar dayCal = Calendar.getInstance();
      dayCal.setTimeInMillis(windowStartDay);
      // Each day loops over all tickets, so the cost is days × tickets.
      for (long day = windowStartDay; day <= nowDay; dayCal.add(Calendar.DAY_OF_MONTH, 1), day = dayCal.getTimeInMillis())
      {
        int openCount = 0;
        for (Integer ticketId : tickets)
        {
          Long inquiryDay = ticketToInquiryDate.get(ticketId);
          // A ticket with no inquiry date is never counted as open.
          if (inquiryDay == null || inquiryDay > day)
          {
            continue; // ticket not yet created at this day
          }

          Long closeDay = ticketToCloseDate.get(ticketId);
          // Closing counts from the close day itself, e.g. inquiry on the 1st and close on the 3rd
          // makes the ticket open on the 1st and 2nd only.
          if (closeDay != null && closeDay <= day)
          {
            continue; // ticket was closed before/on this day
          }

          openCount++;
        }
        String key = String.valueOf(day) + "__";
        result.put(key, openCount);
      }

      return result;
    }

    /**
     * Normalizes a timestamp (milliseconds) to the start of the day (00:00:00.000).
     */
    private long normalizeToStartOfDay(long timestamp)
    {
      // Uses the default time zone, consistent with convertTimeValueToDate, so normalized days map
      // to the intended date string.
      Calendar cal = Calendar.getInstance();
      cal.setTimeInMillis(timestamp);
      cal.set(Calendar.HOUR_OF_DAY, 0);
      cal.set(Calendar.MINUTE, 0);
      cal.set(Calendar.SECOND, 0);
      cal.set(Calendar.MILLISECOND, 0);
      return cal.getTimeInMillis();
    }

    @Override
    protected Set<String> dataRelevantKeys()
    {
      // Adds time window and field to the inherited data-relevant setting keys, since both change
      // the query or the aggregation.
      Set<String> dataRelevantKeys = super.dataRelevantKeys();
      dataRelevantKeys.add(OPTION_TIME_WINDOW);
      dataRelevantKeys.add(OPTION_FIELD);
      return dataRelevantKeys;
    }
  };

  /**
   * Create a new instance
   */
  public TicketsCalendarWidget()
  {
    // Registers under the widget key "helpdesk.ticket.calendar"; the two other arguments are
    // passed as null.
    super("helpdesk.ticket.calendar", null, null);
  }

  /**
   * Returns dayLabel and monthLabel config with the locale's week start and short day and month
   * names.
   */
  public Map<String, Object> getCalendarLocaleConfig(Locale locale)
  {
    Map<String, Object> config = new HashMap<>();
    DateFormatSymbols symbols = new DateFormatSymbols(locale);

    Map<String, Object> dayLabel = new HashMap<>();

    // Calculate ECharts firstDay
    int firstDayJava = WeekFields.of(locale).getFirstDayOfWeek().getValue();
    // java.time numbers Monday 1 to Sunday 7 while the chart expects Sunday 0; modulo 7 maps
    // Sunday 7 to 0 and leaves Monday as 1.
    int firstDayECharts = firstDayJava % 7;
    dayLabel.put("firstDay", firstDayECharts);

    // Localized names getting
    String[] shortWeekdays = symbols.getShortWeekdays();
    // DateFormatSymbols short weekdays are indexed 1 = Sunday through 7 = Saturday with an empty
    // entry at 0, so the name list starts with Sunday.
    dayLabel.put("nameMap", new String[]{shortWeekdays[1], shortWeekdays[2], shortWeekdays[3], shortWeekdays[4], shortWeekdays[5], shortWeekdays[6], shortWeekdays[7]});
    config.put("dayLabel", dayLabel);

    Map<String, Object> monthLabel = new HashMap<>();
    String[] fullMonths = symbols.getShortMonths();
    // getShortMonths returns 13 entries, the last empty for calendars with a thirteenth month, so
    // only the first 12 are kept.
    String[] nameMapMonths = Arrays.copyOfRange(fullMonths, 0, 12);

    monthLabel.put("nameMap", nameMapMonths);
    config.put("monthLabel", monthLabel);

    return config;
  }

  /**
   * Get number of days for time window from settings.
   *
   * @param settings settings
   * @return number of days
   */
  private int getTimeWindowDays(Map<String, Object> settings)
  {
    // Returns a day offset from now, negative for past windows.
    Object timeWindowObj = settings.get(OPTION_TIME_WINDOW);
    if (timeWindowObj != null)
    {
      if ("custom".equals(timeWindowObj.toString()))
      {
        Object customValueObj = settings.get(CUSTOM_TIME_WINDOW);
        if (customValueObj instanceof Number)
        {
          // The custom length is stored as a positive count and negated, e.g. 14 gives -14; a
          // non-number value falls through to the TimeWindow lookup.
          return -((Number)customValueObj).intValue();
        }
      }
      TimeWindow timeWindow = TimeWindow.fromKey(timeWindowObj.toString());
      if (timeWindow != null)
      {
        return timeWindow.getDays();
      }
    }
    // Missing or unknown time windows default to the last 28 days.
    return -28;
  }

  /**
  * calculate millis
  *
  * @param days timewindow
  * @return value
  */
  private long calcDate(int days)
  {
    // Adding days through Calendar rolls over month and year boundaries, e.g. -28 in early January
    // lands in December of the previous year.
    long now = System.currentTimeMillis();
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(now);
    cal.add(Calendar.DAY_OF_YEAR, days);
    return cal.getTimeInMillis();
  }

  @Override
  public URL getIcon()
  {
    return getClass().getResource("tickets_calendar.svg");
  }

  @Override
  public @Nonnull String getRenderer(@Nonnull Map<String, Object> settings)
  {
    return "dashboard-widget-chart";
  }

  @Override
  public void register(@Nonnull String clientID, @Nonnull DashboardWidgetDefinition definition)
  {
    // Registration starts the delegate's search and listener handling for this client and
    // definition.
    delegate.register(clientID, definition);
  }

  @Override
  public void unregister(@Nonnull String clientID, @Nonnull DashboardWidgetDefinition definition)
  {
    delegate.unregister(clientID, definition);
  }

  @Override
  public @Nonnull UIBuilder getUIBuilder()
  {
    return new TicketFilterUIBuilder();
  }

  @Override
  protected void appendSetting(@Nonnull UIBuilder ui)
  {
    // All data settings go into one group so they show together in the settings dialog.
    UIGroup group = ui.group("", MSG.getMsg("data.options", new Object[0]));

    HDWidgetUtils.appendTicketFilterOption(ui, MSG, group);

    List<SelectOption> dateFieldOptions = new ArrayList<>();
    dateFieldOptions.add(new SelectOption(Tickets.ATTRIBUTE_INQUIRY_DATE.getKey(),
                                          Tickets.ATTRIBUTE_INQUIRY_DATE.getLabel()));
    dateFieldOptions.add(new SelectOption(Tickets.ATTRIBUTE_CLOSE_DATE.getKey(),
                                          Tickets.ATTRIBUTE_CLOSE_DATE.getLabel()));
    dateFieldOptions.add(new SelectOption(FIELD_OPEN_TICKETS, MSG.getMsg("helpdesk.calendar.openTickets", new Object[0])));
    group.select().options(OPTION_FIELD,
                           MSG.getMsg("helpdesk.ticketgrouped.field1", new Object[0]),
                           null,
                           dateFieldOptions);
    // Defaults to the inquiry date, matching the fallback used when no field is stored.
    ui.defaultValue(OPTION_FIELD, Tickets.ATTRIBUTE_INQUIRY_DATE.getKey());

    // Only past windows (negative day counts) are offered, since the calendar counts from the
    // window start up to today.
    List<SelectOption> timeWindowOptions = Arrays.stream(TimeWindow.values()).filter(w -> w.getDays() < 0).map(w -> {
      return new SelectOption(w.getKey(), MSG.getMsg("helpdesk.option.timeWindow." + w.getKey(), new Object[0]));
    }).collect(Collectors.toList());
    timeWindowOptions.add(new SelectOption("custom", MSG.getMsg("helpdesk.option.timeWindow.custom", new Object[0])));
    group.select().options(OPTION_TIME_WINDOW,
                           MSG.getMsg("helpdesk.option.timeWindow", new Object[0]),
                           null,
                           timeWindowOptions);
    // Matches the -28 day fallback in getTimeWindowDays.
    ui.defaultValue(OPTION_TIME_WINDOW, TimeWindow.PREVIOUS_28_DAYS.getKey());
    List<Unit> timeUnits = new ArrayList<>();
    // Unit factors are relative to one day, e.g. 24 for hours and 1/7 for weeks.
    timeUnits.add(new Unit(24.0, MSG.getMsg("helpdesk.option.customTimeWindow.unit.hour", new Object[0])));
    timeUnits.add(new Unit(1.0, MSG.getMsg("helpdesk.option.customTimeWindow.unit.day", new Object[0])));
    timeUnits.add(new Unit(1.0 / 7.0, MSG.getMsg("helpdesk.option.customTimeWindow.unit.week", new Object[0])));
    timeUnits.add(new Unit(1.0 / 30.0, MSG.getMsg("helpdesk.option.customTimeWindow.unit.month", new Object[0])));
    timeUnits.add(new Unit(1.0 / 365.0, MSG.getMsg("helpdesk.option.customTimeWindow.unit.year", new Object[0])));
    UIProperty unitNumber = group.input().unitNumber(CUSTOM_TIME_WINDOW,
                                                     MSG.getMsg("helpdesk.option.customTimeWindow",
                                                                new Object[0]),
                                                     null,
                                                     null,
                                                     timeUnits,
                                                     true);
    // The custom length input appears only while the time window is set to "custom".
    unitNumber.visibleWhen(OPTION_TIME_WINDOW, UIConditionOperator.EQ, "custom");

  }

}
