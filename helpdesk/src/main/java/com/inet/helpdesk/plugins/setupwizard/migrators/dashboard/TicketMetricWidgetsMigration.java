/*
 * Walks every dashboard and replaces the five widget types listed in metricWidgetMappings with
 * helpdesk.opentickets widgets whose settings are derived from a MetricWidgetConfig, and also sets
 * metricTimeWindow to "all" on existing helpdesk.opentickets widgets that hold another value.
 * execute opens a privileged account scope, lets migrateMetricWidgets edit each dashboard's widget
 * list in place, and saves only dashboards with changes through saveDashboard, which uses the
 * account scope of a single owning user when extractSingleUserGuid finds one. applyMetricConfig
 * builds the new settings from a copy of the old ones, delegating the old timeWindow value to
 * moveTimeWindow and the filter to applyTicketFilter.
 */
package com.inet.helpdesk.plugins.setupwizard.migrators.dashboard;

import com.inet.dashboard.api.manager.DashboardManager;
import com.inet.dashboard.api.model.DashboardDefinition;
import com.inet.dashboard.api.model.DashboardWidgetDefinition;
import com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin;
import com.inet.helpdesk.plugins.setupwizard.steps.SetupStepPriorities;
import com.inet.id.GUID;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.shared.utils.Version;
import com.inet.usersandgroups.api.Hash;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Replaces metric-specific dashboard widgets with the generic {@code helpdesk.opentickets} widget.
 */
public class TicketMetricWidgetsMigration extends AutoSetupStep
{

  public static final StepKey ticketMetricStepKey = new StepKey( "ticketMetricWidgetsMigration" );

  /**
   * Each entry names the metric, its aggregation, time basis, a predefined ticket filter and the
   * setting key that receives the old timeWindow value; null parts are skipped by
   * applyMetricConfig.
   */
  private static final Map<String, MetricWidgetConfig> metricWidgetMappings = Map.of(
      "helpdesk.averageemailreceivedcount", new MetricWidgetConfig( "receivedEmails", "average", null, "statusid:>=\"300\"", null ),
      "helpdesk.openticketseffort", new MetricWidgetConfig( "fieldNumber", "sum", null, "statusid:<\"300\"", null ),
      "helpdesk.averageRatingTotal", new MetricWidgetConfig( "csat", "average", null, null, null ),
      "helpdesk.averageresponsetime", new MetricWidgetConfig( "firstResponse", "average", "created", null, "metricTimeWindow" ),
      "helpdesk.deadlineupcomingtickets", new MetricWidgetConfig( "slaRisk", null, null, "statusid:<\"300\"", "deadlineTimeWindow" ) );

  @Override
  public StepKey stepKey()
  {
    return ticketMetricStepKey;
  }

  @Override
  public String getStepDisplayName()
  {
    return HelpDeskSetupWizardPlugin.MSG.getMsg( "ticketMetricWidgetsMigration.displayname" );
  }

  public com.inet.setupwizard.api.InfoMessageGetter createExecutionInfoMessage( final EmptyStepConfig stepConfiguration )
  {
    return () -> getStepDisplayName();
  }

  @Override
  public boolean hasPendingTasks()
  {
    return true;
  }

  @Nullable
  @Override
  public Version getMigrationVersion()
  {
    return new Version( "26.10.187" );
  }

  @Override
  public SetupStepPriority getPriority()
  {
    return SetupStepPriorities.priority6002;
  }

  @Override
  public void execute( final EmptyStepConfig stepConfiguration, final Map<String, String> metadata ) throws StepExecutionException
  {
    DashboardManager manager = DashboardManager.getInstance();
    int migrated = 0;
    // Listing and all saves run inside this privileged scope, which is closed before the total is
    // logged.
    try (UserAccountScope ignore = UserAccountScope.createPrivileged())
    {
      for( DashboardDefinition dashboard : manager.getAllDashboards() )
      {
        int localMigrated = migrateMetricWidgets( dashboard );
        // Only dashboards with a changed widget are saved.
        if( localMigrated > 0 )
        {
          saveDashboard( manager, dashboard );
          migrated += localMigrated;
          SetupLogger.LOGGER.info( "[TicketMetricWidgetsMigration] Updated dashboard '" + dashboard.getName()
                                   + "' (" + dashboard.getID() + "): " + localMigrated + " widget(s)" );
        }
      }
    }
    SetupLogger.LOGGER.info( "[TicketMetricWidgetsMigration] Updated " + migrated + " widget(s)" );
  }

  /**
   * Saves the given dashboard.
   * <p>
   * If the permission map contains exactly one entry, granted to a user, the dashboard is saved within the account
   * scope of that user. In all other cases the dashboard is saved with the current scope.
   */
  private static void saveDashboard( @Nonnull DashboardManager manager, @Nonnull DashboardDefinition dashboard )
  {
    // Null means no single owning user, so the scope already open is used.
    GUID targetUserId = extractSingleUserGuid( dashboard.getPermissions() );
    if( targetUserId == null )
    {
      manager.save( dashboard );
      return;
    }

    try (UserAccountScope ignore = UserAccountScope.create( targetUserId ))
    {
      manager.save( dashboard );
    }
  }

  @Nullable
  private static GUID extractSingleUserGuid( @Nonnull Map<Hash, Boolean> permissions )
  {
    // Example: one user entry set to TRUE yields that user's GUID; more entries, a group or a
    // FALSE value yield null.
    if( permissions.size() != 1 )
    {
      return null;
    }
    Map.Entry<Hash, Boolean> permission = permissions.entrySet().iterator().next();
    Hash hash = permission.getKey();
    if( hash == null || hash.getType() != Type.user || !Boolean.TRUE.equals( permission.getValue() ) )
    {
      return null;
    }
    return hash.getId();
  }

  /**
   * Package-private and static, so it can be called without an instance; the returned count
   * includes both converted widgets and opentickets widgets whose time window was reset.
   */
  static int migrateMetricWidgets( @Nonnull DashboardDefinition dashboard )
  {
    List<DashboardWidgetDefinition> widgets = dashboard.getWidgets();
    if( widgets == null || widgets.isEmpty() )
    {
      return 0;
    }

    int migrated = 0;
    for( int i = 0; i < widgets.size(); i++ )
    {
      DashboardWidgetDefinition widget = widgets.get( i );
      // Widget keys not in the mapping give null here and fall through to the opentickets check.
      MetricWidgetConfig config = metricWidgetMappings.get( widget.getWidgetKey() );
      if( config != null )
      {
        // ID and position are kept, so the widget stays where it was on the dashboard.
        widgets.set( i, new DashboardWidgetDefinition( widget.getID(),
                                                       "helpdesk.opentickets",
                                                       widget.getPosition(),
                                                       applyMetricConfig( widget.getSettings(), config ) ) );
        migrated++;
      }
      else if( "helpdesk.opentickets".equals( widget.getWidgetKey() )
               && !"all".equals( widget.getSettings().get( "metricTimeWindow" ) ) )
      {
        // Copy so the old widget's map is left unchanged; only metricTimeWindow is set.
        Map<String, Object> newSettings = new HashMap<>( widget.getSettings() );
        newSettings.put( "metricTimeWindow", "all" );
        widgets.set( i, new DashboardWidgetDefinition( widget.getID(), "helpdesk.opentickets", widget.getPosition(), newSettings ) );
        migrated++;
      }
    }
    return migrated;
  }

  @Nonnull
  private static Map<String, Object> applyMetricConfig( @Nonnull Map<String, Object> oldSettings, @Nonnull MetricWidgetConfig config )
  {
    // Example for helpdesk.openticketseffort with {ticketFilter=prio:1}: representation=value,
    // metric.value=fieldNumber, aggregation.fieldNumber=sum, metricTimeWindow=all, ticketFilter
    // becomes (prio:1) AND (statusid:<"300"), and metricField.number=targettime.
    Map<String, Object> newSettings = new HashMap<>( oldSettings );
    // Only slaRisk forces a table and stores its name under "metric"; other metrics keep any
    // existing representation, or "value", and use "metric.value".
    boolean table = "slaRisk".equals( config.getMetricName() );
    newSettings.put( "representation", table ? "table" : newSettings.getOrDefault( "representation", "value" ) );
    newSettings.put( table ? "metric" : "metric.value", config.getMetricName() );
    if( config.getAggregation() != null )
    {
      newSettings.put( "aggregation." + config.getMetricName(), config.getAggregation() );
    }
    // Set before moveTimeWindow, so for the averageresponsetime mapping, whose target key is
    // metricTimeWindow, an old timeWindow value replaces "all"; without one, "all" remains.
    newSettings.put( "metricTimeWindow", "all" );
    if( config.getTimeBasis() != null )
    {
      newSettings.put( "metricTimeBasis", config.getTimeBasis() );
    }
    moveTimeWindow( newSettings, config.getTimeWindowSetting() );
    applyTicketFilter( newSettings, config.getTicketFilter() );
    if( "fieldNumber".equals( config.getMetricName() ) )
    {
      newSettings.put( "metricField.number", "targettime" );
    }
    return newSettings;
  }

  private static void moveTimeWindow( @Nonnull Map<String, Object> settings, @Nullable String key )
  {
    // Null means the mapping has no time window setting, and timeWindow is left in the settings.
    if( key == null )
    {
      return;
    }
    // The old key is removed, so the value lives only under the new key.
    Object value = settings.remove( "timeWindow" );
    if( value != null )
    {
      settings.put( key, value );
    }
  }

  private static void applyTicketFilter( @Nonnull Map<String, Object> settings, @Nullable String predefinedFilter )
  {
    Object filterValue = settings.get( "ticketFilter" );
    // A missing filter counts as empty, and surrounding whitespace is trimmed before the check.
    String existingFilter = filterValue == null ? "" : filterValue.toString().trim();
    if( predefinedFilter == null )
    {
      // Without a predefined filter an existing filter stays as it was; only a missing key gets an
      // empty string.
      settings.putIfAbsent( "ticketFilter", "" );
      return;
    }
    // Both filters are wrapped in parentheses so that an OR inside either one is still combined
    // with AND.
    settings.put( "ticketFilter",
                  existingFilter.isEmpty() ? predefinedFilter : "(" + existingFilter + ") AND (" + predefinedFilter + ")" );
  }

  @Nonnull
  @Override
  public InfoMessageGetter getExecutionInfoMessage( final EmptyStepConfig stepConfiguration )
  {
    return createExecutionInfoMessage( stepConfiguration );
  }

  /**
   * Holds the fixed conversion data for one old widget type; only metricName is required by every
   * entry in the mapping.
   */
  private record MetricWidgetConfig(String metricName, @Nullable String aggregation, @Nullable String timeBasis,
                                    @Nullable String ticketFilter, @Nullable String timeWindowSetting)
  {
    public String getMetricName()
    {
      return metricName;
    }

    @Nullable
    public String getAggregation()
    {
      return aggregation;
    }

    @Nullable
    public String getTimeBasis()
    {
      return timeBasis;
    }

    @Nullable
    public String getTicketFilter()
    {
      return ticketFilter;
    }

    @Nullable
    public String getTimeWindowSetting()
    {
      return timeWindowSetting;
    }
  }
}
