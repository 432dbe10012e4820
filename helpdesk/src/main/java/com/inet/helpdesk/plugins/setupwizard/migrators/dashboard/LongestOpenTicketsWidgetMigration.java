/*
 * Walks every dashboard and turns each widget with key helpdesk.longestopentickets into a
 * helpdesk.opentickets widget that shows the metric longestOpen as a table, keeping its ID,
 * position and other settings. execute drives the run: replaceLongestOpenWidgets edits a
 * dashboard's widget list in place and returns how many widgets it changed, and only dashboards
 * with at least one change are written back through saveDashboard. saveDashboard asks
 * extractSingleUserGuid whether the dashboard belongs to exactly one user, to choose the account
 * scope for the save. Counts are logged for each changed dashboard and as a total.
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
 * Replaces the deprecated {@code helpdesk.longestopentickets} dashboard widget type with the
 * {@code helpdesk.opentickets} widget configured with the metric "longestOpen" in a table representation.
 */
public class LongestOpenTicketsWidgetMigration extends AutoSetupStep
{

  /**
   * Public and static so the key can be used without an instance; stepKey returns this same
   * object.
   */
  public static final StepKey longestOpenStepKey = new StepKey( "longestOpenTicketsWidgetMigration" );

  @Override
  public StepKey stepKey()
  {
    return longestOpenStepKey;
  }

  @Override
  public String getStepDisplayName()
  {
    return HelpDeskSetupWizardPlugin.MSG.getMsg( "longestOpenTicketsWidgetMigration.displayname" );
  }

  /**
   * The message is the display name, looked up only when the returned getter is called.
   */
  public com.inet.setupwizard.api.InfoMessageGetter createExecutionInfoMessage( final EmptyStepConfig stepConfiguration )
  {
    return () -> getStepDisplayName();
  }

  /**
   * Always reports work; when no deprecated widget is left, execute changes and saves nothing.
   */
  @Override
  public boolean hasPendingTasks()
  {
    return true;
  }

  @Nullable
  @Override
  public Version getMigrationVersion()
  {
    return new Version( "26.10" );
  }

  @Override
  public SetupStepPriority getPriority()
  {
    return SetupStepPriorities.priority6003;
  }

  @Override
  public void execute( final EmptyStepConfig stepConfiguration, final Map<String, String> metadata ) throws StepExecutionException
  {
    DashboardManager manager = DashboardManager.getInstance();
    int replaced = 0;
    // The privileged scope covers both the listing and every save, and try-with-resources closes
    // it before the total is logged.
    try (UserAccountScope ignore = UserAccountScope.createPrivileged())
    {
      for( DashboardDefinition dashboard : manager.getAllDashboards() )
      {
        int localReplaced = replaceLongestOpenWidgets( dashboard );
        // Dashboards without a replaced widget are not saved.
        if( localReplaced > 0 )
        {
          saveDashboard( manager, dashboard );
          replaced += localReplaced;
          SetupLogger.LOGGER.info( "[LongestOpenTicketsWidgetMigration] Updated dashboard '" + dashboard.getName()
                                   + "' (" + dashboard.getID() + "): " + localReplaced + " widget(s)" );
        }
      }
    }
    SetupLogger.LOGGER.info( "[LongestOpenTicketsWidgetMigration] Replaced " + replaced + " widget(s)" );
  }

  /**
   * Saves the given dashboard.
   * <p>
   * If the permission map contains exactly one entry, granted to a user, the dashboard is saved within the account
   * scope of that user. In all other cases the dashboard is saved with the current scope.
   */
  private static void saveDashboard( @Nonnull DashboardManager manager, @Nonnull DashboardDefinition dashboard )
  {
    // Null means the dashboard is not owned by exactly one user, so it is saved in the scope
    // already open.
    GUID targetUserId = extractSingleUserGuid( dashboard.getPermissions() );
    if( targetUserId == null )
    {
      manager.save( dashboard );
      return;
    }

    // The user's own scope is open only for this one save.
    try (UserAccountScope ignore = UserAccountScope.create( targetUserId ))
    {
      manager.save( dashboard );
    }
  }

  @Nullable
  private static GUID extractSingleUserGuid( @Nonnull Map<Hash, Boolean> permissions )
  {
    // Example: a map with one user entry set to TRUE yields that user's GUID; two entries, a group
    // entry or a FALSE value yield null.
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

  private static int replaceLongestOpenWidgets( @Nonnull DashboardDefinition dashboard )
  {
    // Null or empty widget lists count as zero replacements.
    List<DashboardWidgetDefinition> widgets = dashboard.getWidgets();
    if( widgets == null || widgets.isEmpty() )
    {
      return 0;
    }

    int replaced = 0;
    // An index loop with set keeps the list size and order, so each widget stays at its place.
    for( int i = 0; i < widgets.size(); i++ )
    {
      DashboardWidgetDefinition widget = widgets.get( i );
      if( "helpdesk.longestopentickets".equals( widget.getWidgetKey() ) )
      {
        // The settings are copied, so the old widget's map is not changed; metric and
        // representation are overwritten even if present.
        Map<String, Object> newSettings = new HashMap<>( widget.getSettings() );
        newSettings.put( "metric", "longestOpen" );
        newSettings.put( "representation", "table" );
        // Example: settings {topX=10} become {metric=longestOpen, representation=table,
        // tableLimit=10}; without topX no tableLimit is added.
        Object topX = newSettings.remove( "topX" );
        if( topX != null )
        {
          newSettings.put( "tableLimit", topX );
        }
        // The same ID and position are reused, so only the widget type and settings change.
        widgets.set( i, new DashboardWidgetDefinition( widget.getID(), "helpdesk.opentickets", widget.getPosition(), newSettings ) );
        replaced++;
      }
    }
    return replaced;
  }

  @Override
  public InfoMessageGetter getExecutionInfoMessage( final EmptyStepConfig stepConfiguration )
  {
    return createExecutionInfoMessage( stepConfiguration );
  }
}
