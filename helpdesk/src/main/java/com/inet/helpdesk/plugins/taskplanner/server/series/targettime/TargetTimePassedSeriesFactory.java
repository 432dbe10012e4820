/*
 * Describes the target-time series to the task planner and creates its instances. getInformation
 * reports a name, description, icon and an empty field list, so a definition carries no properties
 * of its own. validate and getSummary first defer to the base class's trigger-placeholder
 * handling; otherwise validate accepts any definition and getSummary returns a fixed text.
 * createInstanceFrom ignores both the definition and the user, and isAvailable limits the series
 * to a current user who is a supporter.
 */
package com.inet.helpdesk.plugins.taskplanner.server.series.targettime;

import com.inet.helpdesk.plugins.taskplanner.HelpDeskTaskPlannerServerPlugin;
import com.inet.helpdesk.plugins.taskplanner.server.HDPlaceholders;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.series.SeriesDefinition;
import com.inet.taskplanner.server.api.series.SeriesFactory;
import com.inet.taskplanner.server.api.series.SeriesInfo;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Factory for {@link TargetTimePassedSeries}, defines label and description and validates a definition.
 */
public class TargetTimePassedSeriesFactory extends SeriesFactory<TargetTimePassedSeries>
{
  public static final String EXTENSION_NAME = "series.helpdesk.target-time-passed";

  /**
   * Creates a factory for the given type identified by the extension name.
   */
  public TargetTimePassedSeriesFactory()
  {
    super( EXTENSION_NAME );
  }

  @Override
  public SeriesInfo getInformation( @Nullable GUID userAccountID )
  {
    // Left empty because this series has no configurable properties, so no input fields are
    // offered for it.
    ArrayList<Field> fields = new ArrayList<>();
    URL iconURL = getClass().getResource( "/com/inet/helpdesk/plugins/taskplanner/structure/target_time_32.png" );
    return new SeriesInfo( getExtensionName(),
                           HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "TargetTimePassedSeries.name" ),
                           HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "TargetTimePassedSeries.description" ),
                           iconURL,
                           "taskplanner.series.target-time-passed",
                           fields );
  }


  @Override
  public void validate( @Nonnull SeriesDefinition seriesDefinition, GUID guid ) throws ValidationException
  {
    if( hasTriggerPlaceholders( seriesDefinition ) )
    {
      return;
    }
    // there are no values to be checked here, since there are no properties
  }

  @Override
  public SummaryInfo getSummary( @Nonnull SeriesDefinition seriesDefinition )
  {
    if( hasTriggerPlaceholders( seriesDefinition ) )
    {
      return getTriggerPlaceholderSummary( seriesDefinition );
    }
    // Exactly one entry, with both label and text taken from the plugin's message bundle.
    List<SummaryEntry> summary = new ArrayList<>();
    summary.add( new SummaryEntry( HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "TargetTimePassedSeries.SummaryLabel" ), HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "TargetTimePassedSeries.SummaryDesc" ) ) );
    return new SummaryInfo( summary );
  }

  @Override
  protected TargetTimePassedSeries createInstanceFrom( @Nonnull SeriesDefinition series, @Nullable GUID userAccountID )
  {
    // Each call returns a new series with its own empty ticket list, whatever definition or user
    // is passed in.
    return new TargetTimePassedSeries();
  }

  public @Nonnull Set<String> getKeys( @Nonnull SeriesDefinition seriesDefinition )
  {
    // A new set on each call, so callers may change it without touching the placeholder key
    // collection it was copied from.
    return new HashSet<>( HDPlaceholders.getHDPlaceholderKeys() );
  }

  public boolean isAvailable()
  {
    UserAccount currentUser = UserManager.getInstance().getCurrentUserAccount();
    // False when there is no current user, which also keeps null out of the supporter check.
    return currentUser != null && HDUsersAndGroups.isSupporter( currentUser );
  }
}
