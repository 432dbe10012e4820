/*
 * Describes the device warranty series to the task planner and builds its instances.
 * getInformation offers a select field with four warranty periods of one to four weeks, with two
 * weeks preselected. The chosen key is stored under PROPERTY_WARRANTY_TIME and read back in two
 * places: getSummary turns it into a readable sentence, and createInstanceFrom passes it to
 * DeviceWarrantyEndApproachingSeries, which converts it into a week count for its database query.
 * getKeys declares the two keys that the series puts into every device row it returns, and
 * isAvailable limits the factory to users with configuration permission.
 */
package com.inet.helpdesk.plugins.taskplanner.server;

import static com.inet.helpdesk.plugins.taskplanner.server.DeviceWarrantyEndApproachingSeries.PROPERTY_WARRANTY_TIME;
import static com.inet.helpdesk.plugins.taskplanner.server.DeviceWarrantyEndApproachingSeries.WARRANTY_TIME_1_WEEK;
import static com.inet.helpdesk.plugins.taskplanner.server.DeviceWarrantyEndApproachingSeries.WARRANTY_TIME_2_WEEK;
import static com.inet.helpdesk.plugins.taskplanner.server.DeviceWarrantyEndApproachingSeries.WARRANTY_TIME_3_WEEK;
import static com.inet.helpdesk.plugins.taskplanner.server.DeviceWarrantyEndApproachingSeries.WARRANTY_TIME_4_WEEK;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.plugins.taskplanner.HelpDeskTaskPlannerServerPlugin;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.SelectField;
import com.inet.taskplanner.server.api.series.SeriesDefinition;
import com.inet.taskplanner.server.api.series.SeriesFactory;
import com.inet.taskplanner.server.api.series.SeriesInfo;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A factory for building the DeviceWarrantyEndApproaching Series from SeriesDefinitions.
 * 
 */
public class DeviceWarrantyEndApproachingSeriesFactory extends SeriesFactory<DeviceWarrantyEndApproachingSeries>
{
  /**
   * Public extension name for this factory; the constructor still takes the name as a parameter
   * instead of reading this constant itself.
   */
  public static final String EXTENSION_NAME = "series.helpdesk.devicewarrantyendapproaching";

  // Maps the warranty time key to its number of weeks.
  private static final Map<String, Integer> WEEK_KEY_TO_DISPLAY_STRING = new HashMap<String, Integer>()
  {
    {
      // These keys must match the select options built in getInformation and the switch in the
      // series constructor, because getSummary reads the week count only from this map; for
      // example "3week" maps to 3.
      put( WARRANTY_TIME_1_WEEK, 1 );
      put( WARRANTY_TIME_2_WEEK, 2 );
      put( WARRANTY_TIME_3_WEEK, 3 );
      put( WARRANTY_TIME_4_WEEK, 4 );
    }
  };

  /**
   * String key for devices name.
   */
  public static final String KEY_DEVICE_NAME = "Device-Name";

  /**
   * String key for devices ID.
   */
  public static final String KEY_DEVICE_ID = "Device-ID";

  /**
   * Constructor for DeviceWarrantyEndApproachingSeriesFactory that takes the extension name of the factory. This name is used to identify the factory in the
   * {@link SeriesDefinition}.
   * 
   * @param extensionName the name of the factory. See {@link AbstractJobOrSeriesFactory#getExtensionName()}
   */
  public DeviceWarrantyEndApproachingSeriesFactory( String extensionName )
  {
    super( extensionName );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public SeriesInfo getInformation( @Nullable GUID taskID )
  {
    ArrayList<Field> fields = new ArrayList<>();
    List<LocalizedKey> warrantyTimeSelectValues = new ArrayList<>();
    // Each option pairs a stored key with a label built from the shared "weeks" message and its
    // count, so changing a key here also requires changing the map above and the series
    // constructor.
    warrantyTimeSelectValues.add( new LocalizedKey( WARRANTY_TIME_1_WEEK,
                                                    HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "DeviceWarrantyEndApproaching.weeks", 1 ) ) );
    warrantyTimeSelectValues.add( new LocalizedKey( WARRANTY_TIME_2_WEEK,
                                                    HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "DeviceWarrantyEndApproaching.weeks", 2 ) ) );
    warrantyTimeSelectValues.add( new LocalizedKey( WARRANTY_TIME_3_WEEK,
                                                    HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "DeviceWarrantyEndApproaching.weeks", 3 ) ) );
    warrantyTimeSelectValues.add( new LocalizedKey( WARRANTY_TIME_4_WEEK,
                                                    HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "DeviceWarrantyEndApproaching.weeks", 4 ) ) );
    SelectField warrantyTimeSelect = new SelectField( PROPERTY_WARRANTY_TIME,
                                                      HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "DeviceWarrantyEndApproaching.weeksLabel" ),
                                                      warrantyTimeSelectValues );
    // Two weeks is preselected, so a new definition holds "2week" unless the user picks another
    // option.
    warrantyTimeSelect.setValue( WARRANTY_TIME_2_WEEK );
    fields.add( warrantyTimeSelect );

    // Class.getResource returns null when the image is missing from the classpath, and the
    // SeriesInfo is then built without an icon.
    URL icon = getClass().getResource( "/com/inet/helpdesk/plugins/taskplanner/structure/expwarranty_32.png" );
    return new SeriesInfo( getExtensionName(),
                           HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "DeviceWarrantyEndApproaching.name" ),
                           HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "DeviceWarrantyEndApproaching.description" ),
                           icon,
                           "taskplanner.series.warranty",
                           fields );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void validate( @Nonnull SeriesDefinition unvalidatedDefinition, GUID taskID ) throws ValidationException
  {

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public SummaryInfo getSummary( @Nonnull SeriesDefinition seriesDefinition )
  {
    List<SummaryEntry> entries = new ArrayList<>();
    String warrantyTimeSelect = seriesDefinition.getProperty( PROPERTY_WARRANTY_TIME );

    // A missing property, or a key that is not one of the four above, yields null here instead of
    // a number.
    Integer numberOfWeeks = WEEK_KEY_TO_DISPLAY_STRING.get( warrantyTimeSelect );

    // The week text is nested inside the summary sentence; for "4week" the count 4 is formatted by
    // the "weeks" message, and that result fills the beforeDeviceWarrantyExpires message.
    entries.add( new SummaryEntry( "",
                                   HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "DeviceWarrantyEndApproaching.beforeDeviceWarrantyExpires",
                                                                               HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "DeviceWarrantyEndApproaching.weeks",
                                                                                                                           numberOfWeeks ) ) ) );

    return new SummaryInfo( entries );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected DeviceWarrantyEndApproachingSeries createInstanceFrom( @Nonnull SeriesDefinition unvalidatedDefinition, @Nullable GUID taskID )
  {
    // The task ID and the definition's uid become the series' two GUIDs, which it joins into the
    // state-property key for its last execution time, so each task and series pair keeps its own
    // query window.
    return new DeviceWarrantyEndApproachingSeries( taskID,
                                                   unvalidatedDefinition.getUid(),
                                                   unvalidatedDefinition.getProperty( PROPERTY_WARRANTY_TIME ) );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @Nonnull
  public Set<String> getKeys( @Nonnull SeriesDefinition unvalidatedDefinition )
  {
    Set<String> keys = new HashSet<>();
    // These are the same two keys the series writes into each row map, with the device ID turned
    // from an int into a string.
    keys.add( KEY_DEVICE_ID );
    keys.add( KEY_DEVICE_NAME );
    return keys;
  }

  @Override
  public boolean isAvailable()
  {
    // The factory is offered only when the current user passes the configuration permission check.
    return SystemPermissionChecker.checkAccess( Permission.CONFIGURATION );
  }
}
