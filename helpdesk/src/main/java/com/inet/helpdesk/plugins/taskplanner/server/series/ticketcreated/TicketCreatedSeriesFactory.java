/*
 * Describes, validates and summarizes the filter settings of the created-ticket series, and
 * creates its instances. getInformation builds its field list from a FilterFieldValues wrapper
 * around the generator from getFieldListGenerator. validate and getSummary each wrap that
 * generator anew and let it check or describe the definition's filter. Definitions with trigger
 * placeholders skip validation, get the base class's placeholder summary and get no updated
 * values. createInstanceFrom hands the definition and GUID to TicketCreatedSeries, which filters
 * new tickets by those properties.
 */
package com.inet.helpdesk.plugins.taskplanner.server.series.ticketcreated;

import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.plugins.taskplanner.HelpDeskTaskPlannerServerPlugin;
import com.inet.helpdesk.plugins.taskplanner.server.FilterFieldValues;
import com.inet.helpdesk.plugins.taskplanner.server.FilterableFieldListGenerator;
import com.inet.helpdesk.plugins.taskplanner.server.HDPlaceholders;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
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
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Factory for {@link TicketCreatedSeries}, defines label and description and validates a definition.
 *
 */
public class TicketCreatedSeriesFactory extends SeriesFactory<TicketCreatedSeries>
{
  /**
   * Set only by getInformation. validate and getSummary build their own instance.
   */
  private FilterFieldValues fieldValues;

  public static final String EXTENSION_NAME = "series.helpdesk.ticketcreated";

  /**
   * Creates the factory for the series of created tickets.
   */
  public TicketCreatedSeriesFactory()
  {
    super( EXTENSION_NAME );
  }

  @Override
  public SeriesInfo getInformation( @Nullable GUID guid )
  {
    // Stored in the field, but validate and getSummary do not read it, so their results do not
    // depend on getInformation having run first.
    fieldValues = new FilterFieldValues( getFieldListGenerator() );
    ArrayList<Field> fields = fieldValues.getFilterFieldChooser();
    URL iconURL = getClass().getResource( "/com/inet/helpdesk/plugins/taskplanner/structure/allnewtickets_32.png" );
    return new SeriesInfo( getExtensionName(),
                           HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "TicketCreatedSeries.name" ),
                           HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "TicketCreatedSeries.description" ),
                           iconURL,
                           "taskplanner.series.ticket-created",
                           fields );
  }

  /**
   * @return the generator used to build the properties
   */
  public FilterableFieldListGenerator getFieldListGenerator()
  {
    // Every FilterFieldValues built in this class wraps the generator returned here, so overriding
    // this method changes fields, validation and summary together.
    return FilterableFieldListGenerator.getInstance();
  }

  @Override
  public void validate( @Nonnull SeriesDefinition seriesDefinition, GUID guid ) throws ValidationException
  {
    // Definitions with trigger placeholders return unchecked; only the others go through the
    // filter field validation below.
    if( hasTriggerPlaceholders( seriesDefinition ) )
    {
      return;
    }
    new FilterFieldValues( getFieldListGenerator() ).validate( seriesDefinition, guid );
  }

  private String currentLanguage()
  {
    // Uses the locale bound to the current thread, as a language tag such as "en-US", so the
    // summary text follows that locale.
    return ClientLocale.getThreadLocale().toLanguageTag();
  }

  @Override
  public SummaryInfo getSummary( @Nonnull SeriesDefinition seriesDefinition )
  {
    if( hasTriggerPlaceholders( seriesDefinition ) )
    {
      return getTriggerPlaceholderSummary( seriesDefinition );
    }

    String key = "TicketCreatedSeries.foreachticket" ;
    String descKey = "TicketCreatedSeriesSummaryInfoLabel" ;
    // The label is resolved from the message bundle here, while descKey is passed as a key rather
    // than resolved text; the empty string fills the fourth argument.
    return new FilterFieldValues( getFieldListGenerator() ).getSummary( seriesDefinition, currentLanguage(),
                                   HelpDeskTaskPlannerServerPlugin.MSG.getMsg( key ), "", descKey ) ;
  }

  @Override
  protected TicketCreatedSeries createInstanceFrom( @Nonnull SeriesDefinition series, GUID userAccountID )
  {
    // The series keeps this GUID and uses it to look up its task execution and to clean up the
    // data listener's state for it.
    return new TicketCreatedSeries( userAccountID, series );
  }

  public @Nonnull Set<String> getKeys( @Nonnull SeriesDefinition seriesDefinition )
  {
    return new HashSet<>( HDPlaceholders.getHDPlaceholderKeys() );
  }

  /**
   * @return the registered server values connector
   */
  protected ServerValuesConnector getServerValuesConnector()
  {
    return ServerPluginManager.getInstance().getSingleInstance( ServerValuesConnector.class);
  }

  public boolean isAvailable()
  {
    UserAccount currentUser = UserManager.getInstance().getCurrentUserAccount();
    // Only supporters may use this series, and without a current user it is unavailable.
    return currentUser != null && HDUsersAndGroups.isSupporter( currentUser );
  }

  @Override
  public Map<String, String> updateValues( @Nonnull SeriesDefinition definition, GUID taskID )
  {
    if( hasTriggerPlaceholders( definition ) )
    {
      // Definitions with trigger placeholders yield no updated values and skip the resource lookup
      // below.
      return Collections.emptyMap();
    }
    // update resource name if possible
    FilterableFieldListGenerator.updateResourceDisplayValueIfNecessary( definition );
    return super.updateValues( definition, taskID );
  }

}
