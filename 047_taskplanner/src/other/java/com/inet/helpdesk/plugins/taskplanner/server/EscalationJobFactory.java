/*
 * Registers the escalation job with the task planner: it describes the job's input fields,
 * validates definitions, summarizes them and creates EscalationJob instances. getInformation
 * builds a ticket ID text field prefilled with the ticket-created placeholder and a resource
 * select field filled from the filterable field list generator. validate only requires a non-empty
 * ticket ID, and EscalationJob performs the numeric parsing and placeholder checks. getSummary
 * resolves the stored resource value back to its display label through the same generator. The job
 * declares no conditions and no result flavors, and it is offered only to users with configuration
 * permission.
 */
package com.inet.helpdesk.plugins.taskplanner.server;

import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.plugins.taskplanner.HelpDeskTaskPlannerServerPlugin;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.DataEntry;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.SelectInputField;
import com.inet.taskplanner.server.api.field.TaskFieldListGenerator;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.job.ConditionInfo;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.job.JobInfo;
import com.inet.taskplanner.server.api.job.JobSummaryInfo;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Job Factory for Escalation Tasks
 */
public class EscalationJobFactory extends JobFactory<EscalationJob>
{
  /**
   * The extension point name for the escalation job factory.
   */
  public static final String EXTENSION_NAME = "taskplanner.helpdesk.escalation";

  /**
   * Create a new EscalationJobFactory.
   * 
   * @param extensionName
   */
  public EscalationJobFactory( String extensionName )
  {
    super( extensionName );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<ResultFlavor> getResultFlavors( JobDefinition definition )
  {
    // An empty list means the job offers no result flavors for later processing, which matches
    // EscalationJob.run returning null.
    return new ArrayList<>();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void validateCondition( @Nonnull JobDefinition unvalidatedDefinition ) throws ValidationException
  {
    // EscalationTask does not need a Condition
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @Nonnull
  public JobInfo getInformation( @Nullable GUID taskID )
  {
    URL icon = getClass().getResource( "/com/inet/helpdesk/plugins/taskplanner/structure/escalation_32.png" );
    String helpResourcePageName = "taskplanner.job.escalation";
    String name = HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "EscalationName" );
    String description = HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "EscalationDesc" );

    // create fields for ticket ID and resource selection
    List<Field> fields = new ArrayList<>();
    TextField ticketIdField = new TextField( EscalationJob.PROPERTY_TICKETID, HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "TicketIDLabel" ) );
    // The placeholder is the default value so the ticket ID can be filled in from the triggering
    // series, and EscalationJob rejects the placeholder if it still reaches its constructor.
    ticketIdField.setValue( TicketCreatedSeries.PLACEHOLDER_TICKET_ID );
    fields.add( ticketIdField );

    FilterableFieldListGenerator fieldConnector = getFieldListGenerator();
    // The generator is asked to prepare the resource filter type before getResourceKeys is read
    // below.
    fieldConnector.generateFilterableFieldList( new HashSet<String>()
    {
      {
        add( "FilterTypeResource" );
      }
    } );

    // The resource value is stored under the literal key "Resource", the same key EscalationJob
    // reads, so both strings must stay in sync.
    SelectInputField resourceField = new SelectInputField( "Resource", HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "FilterType.Resource" ), 1 );
    // preselect the first resource
    ArrayList<DataEntry> resources = fieldConnector.getResourceKeys( false, false );
    // A null or empty resource list leaves the field without a value, and EscalationJob then falls
    // back to the resource ID -1.
    if( resources != null && resources.size() > 0 )
    {
      resourceField.setValue( resources.get( 0 ).getValue() );
      resourceField.setDisplay( resources.get( 0 ).getLabel() );
    }
    fields.add( resourceField );

    // The empty ConditionInfo and empty trailing list mean the editor shows only the two fields
    // above.
    return new JobInfo( getExtensionName(),
                        name,
                        description,
                        icon,
                        helpResourcePageName,
                        new ConditionInfo( new ArrayList<>() ),
                        fields,
                        new ArrayList<>() );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void validate( @Nonnull JobDefinition unvalidatedDefinition, @Nullable GUID taskID ) throws ValidationException
  {
    final Map<String, String> props = unvalidatedDefinition.getProperties();
    // Only presence is checked here; a non-numeric ticket ID passes this check and fails later,
    // when EscalationJob parses it with Integer.valueOf.
    if( props.get( EscalationJob.PROPERTY_TICKETID ) == null || props.get( EscalationJob.PROPERTY_TICKETID ).isEmpty() )
    {
      throw new ValidationException( new String[]{ HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ErrorNoTicketEmpty" ) } );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @Nonnull
  public JobSummaryInfo getSummary( @Nonnull JobDefinition unvalidatedDefinition )
  {
    List<SummaryEntry> entries = new ArrayList<>();

    // Add Resource to jobs summary
    String resId = unvalidatedDefinition.getProperty( "Resource" );
    // The resource label is found by matching the stored value against each key; a missing
    // resource or one with no match produces an empty label, not an exception.
    String valueString = getFieldListGenerator().getResourceKeys( false, false ).stream()
                                                .filter( k -> resId != null && resId.equals( k.getValue() ) )
                                                .findFirst()
                                                .map( DataEntry::getLabel )
                                                .orElse( "" );

    entries.add( new SummaryEntry( "",
                                   HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "EscalationSummaryLabel", valueString ) ) );

    return new JobSummaryInfo( entries, new ArrayList<>() );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected EscalationJob createInstanceFrom( @Nonnull JobDefinition unvalidatedDefinition, @Nullable GUID taskID )
  {
    // The task ID is not passed on, because EscalationJob reads everything it needs from the
    // definition's properties.
    return new EscalationJob( unvalidatedDefinition );
  }

  /**
   * @return the server values connector.
   */
  protected ServerValuesConnector getServerValuesConnector()
  {
    return (ServerValuesConnector)ServerPluginManager.getInstance().getSingleInstance( ServerValuesConnector.class );
  }

  /**
   * @return A generator that is able to provide the resource keys.
   */
  protected FilterableFieldListGenerator getFieldListGenerator()
  {
    // The registered TaskFieldListGenerator is cast to FilterableFieldListGenerator, so a
    // singleton of another type makes this cast throw ClassCastException.
    return (FilterableFieldListGenerator)ServerPluginManager.getInstance().getSingleInstance( TaskFieldListGenerator.class );
  }

  @Override
  public boolean isAvailable()
  {
    // The job is offered only when the current user passes the configuration permission check, the
    // same rule the warranty series factory uses.
    return SystemPermissionChecker.checkAccess( Permission.CONFIGURATION );
  }
}
