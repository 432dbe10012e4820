/*
 * Describes the attachment job to the task planner and builds it. getInformation lists the form
 * fields: a ticket ID text field prefilled with the placeholder, filter fields from the field list
 * generator, an explanation label and a file-or-folder picker. It also stores the generator and
 * its category keys in fields that updateValues and getSummary reuse. validate requires a ticket
 * ID and a path that exists on the server, getSummary turns a definition into one summary line,
 * and createInstanceFrom hands the definition to the job's constructor. The job is offered only to
 * users with configuration permission.
 */
package com.inet.helpdesk.plugins.taskplanner.server;

import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.plugins.taskplanner.HelpDeskTaskPlannerServerPlugin;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.DataEntry;
import com.inet.taskplanner.server.api.common.AbstractDefinition;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.FileOrFolderField;
import com.inet.taskplanner.server.api.field.LabelField;
import com.inet.taskplanner.server.api.field.TaskFieldListGenerator;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.job.ConditionInfo;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.job.JobInfo;
import com.inet.taskplanner.server.api.job.JobSummaryInfo;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import com.inet.taskplanner.server.api.series.SeriesDefinition;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class is in charge of generating JobInfo and JobSummaryInfo, which is verification of the job
 * definition and to create a job action.
 *
 */
public class AddAttachmentToTicketJobFactory extends JobFactory<AddAttachmentToTicketJob>
{
  /**
   * The extension name of this job factory.
   */
  public static final String EXTENSION_NAME = "taskplanner.helpdesk.addattachmenttoticket";

  /**
   * Replaced by the generator's list in getInformation; updateValues appends an entry when a saved
   * category is no longer among these keys.
   */
  private List<DataEntry> categoryKeys = new ArrayList<>();

  /**
   * Assigned in getInformation, or in getSummary if not yet set. getSummary uses it for every
   * filter type except "FilterTypeNone".
   */
  private FilterableFieldListGenerator generator;

  /**
   * The Constructor.
   *
   * @param extensionName JobFactory extension name used by the client
   */
  public AddAttachmentToTicketJobFactory(String extensionName)
  {
    super( extensionName );
  }

  @Override
  public List<ResultFlavor> getResultFlavors( JobDefinition jobDefinition )
  {
    // Returns an empty list: the job produces no result flavors for later jobs to consume.
    return new ArrayList<>();
  }

  @Override
  @Nullable
  public Map<String, String> updateValues( @Nonnull JobDefinition patchedDefinition, @Nullable JobDefinition unpatchedDefinition, @Nullable SeriesDefinition seriesDefinition, @Nonnull GUID taskID )
  {
    String typeKey = patchedDefinition.getProperty( "FilterType" );
    if ( "FilterTypeCategory".equals( typeKey ) )
    {
      // add the chosen category to the keys if it is no longer known
      String chosenCategory = patchedDefinition.getProperty( "Category" );
      // If no key has the chosen category as its value, an entry with the "no longer" label is
      // appended. For example, with keys "1" and "2" and a saved category "7", an entry "7" is
      // added once, and later calls find it and do not add it again.
      if ( categoryKeys.stream().noneMatch( c -> c.getValue().equals( chosenCategory ) ) )
      {
        categoryKeys.add( new DataEntry( chosenCategory, HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "CategoryNoLonger" ), null, 0 ) );
      }
    }

    return super.updateValues( patchedDefinition, unpatchedDefinition, seriesDefinition, taskID );
  }

  @Override
  public JobInfo getInformation( @Nullable GUID guid )
  {
    String name = HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "AddAttachmentCategory" );
    String description = HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "AddAttachmentCategoryDesc" );
    URL iconURL = getClass().getResource( "/com/inet/helpdesk/plugins/taskplanner/structure/addattachment_32.png" );
    String helpKey = "taskplanner.job.add-attachment-to-ticket";

    List<Field> fields = new ArrayList<>();

    TextField textField = new TextField( AddAttachmentToTicketJob.PROPERTY_TICKETID, HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "TicketIDLabel" ) );
    // The placeholder is only a prefilled value; the job constructor refuses any ticket ID that
    // still contains it, so the user must enter a number.
    textField.setValue( TicketCreatedSeries.PLACEHOLDER_TICKET_ID );
    fields.add( textField );

    getServerValuesConnector();
    // These three filter types are the ones passed to the generator to build the filter fields.
    Set<String> list = new HashSet<>( Arrays.asList("FilterTypeCategory", "FilterTypeClassification", "FilterTypeITIL") );

    // The generator is kept in a field so getSummary can ask it for the filter's type and value
    // text later.
    generator = getFieldListGenerator();
    List<Field> filterableFields = generator.generateFilterableFieldList( list );
    categoryKeys = generator.getCategoryKeys();
    fields.addAll( filterableFields );

    LabelField labelField = new LabelField("fileExplanation", "", HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "AddAttachmentFileExplanation" ));
    fields.add( labelField );
    FileOrFolderField attachmentFileField = new FileOrFolderField( AddAttachmentToTicketJob.PROPERTY_ATTACHMENT_FILE_PATH,
        HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "AddAttachmentFileLabel" ) );
    fields.add(attachmentFileField);
    
    // The empty condition list matches validateCondition doing nothing and the job's
    // evaluateCondition returning false.
    return new JobInfo( getExtensionName(), name, description, iconURL, helpKey, new ConditionInfo( new ArrayList<>() ),
        fields, new ArrayList<>() );
  }

  /**
   * Finds the field list generator used to create the filter fields.
   * This is protected and overrideable for testing.
   *
   * @return field list generator
   */
  protected FilterableFieldListGenerator getFieldListGenerator()
  {
    return (FilterableFieldListGenerator) ServerPluginManager.getInstance().getSingleInstance( TaskFieldListGenerator.class );
  }

  /**
   * This is protected and overrideable for testing.
   *
   * @return server values connector
   */
  protected ServerValuesConnector getServerValuesConnector()
  {
    return ServerPluginManager.getInstance().getSingleInstance( ServerValuesConnector.class );
  }

  @Override
  protected void validate( @Nonnull JobDefinition definition, @Nullable GUID guid) throws ValidationException
  {
    Map<String, String> props = definition.getProperties();
    // Only null or empty text is refused here; a placeholder or non-numeric ticket ID passes and
    // fails later when the job is constructed.
    if( props.get( AddAttachmentToTicketJob.PROPERTY_TICKETID ) == null || props.get( AddAttachmentToTicketJob.PROPERTY_TICKETID ).isEmpty() ) {
      throw new ValidationException( HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ErrorNoTicketEmpty" ) );
    }

    String filePath = props.get( AddAttachmentToTicketJob.PROPERTY_ATTACHMENT_FILE_PATH );
    if( filePath == null || filePath.isEmpty() )
    {
      throw new ValidationException( HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "FileRequired" ) );
    }

    // Existence is checked on the server's file system at validation time; the job checks it again
    // each time it runs.
    File file = new File( filePath );
    if( !file.exists() )
    {
      throw new ValidationException(
          HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "FileNotExists", StringFunctions.encodeHTML( filePath, false ) ) );
    }

  }

  @Override
  protected void validateCondition(@Nonnull JobDefinition jobDefinition) throws ValidationException
  {
    // there is no condition, so nothing happens here!
  }

  @Override
  public boolean isAvailable()
  {
    // Returns whether the current user has the configuration permission.
    return SystemPermissionChecker.checkAccess(Permission.CONFIGURATION);
  }

  @Override
  public JobSummaryInfo getSummary(@Nonnull JobDefinition definition )
  {
    ArrayList<SummaryEntry> summary = new ArrayList<>();

    String filePath = definition.getProperty( AddAttachmentToTicketJob.PROPERTY_ATTACHMENT_FILE_PATH );
    // Without a path, the summary consists of a single entry asking for the file setting, and the
    // filter is not shown.
    if ( filePath == null )
    {
      summary.add( new SummaryEntry( "", HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "AddAttachmentNeedFileSetting" ) ) );
      return new JobSummaryInfo( summary, new ArrayList<>() );
    }

    String typeKey = definition.getProperty( "FilterType" );
    // With no filter, the label omits filter details. Only the "Multi" message wording differs
    // between a folder and a single file.
    if ( "FilterTypeNone".equals( typeKey ) )
    {
      File f = new File( filePath );
      if ( !f.isDirectory() )
      {
        summary.add( new SummaryEntry( HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "AddAttachmentCategorySummaryInfoLabelNone" ),
                                       HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "AddAttachmentCategorySummaryInfoValue", filePath ) ) );
      }
      else
      {
        summary.add( new SummaryEntry( HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "AddAttachmentCategorySummaryInfoLabelNone" ),
                                       HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "AddAttachmentCategorySummaryInfoValueMulti", filePath ) ) );
      }
      return new JobSummaryInfo( summary, new ArrayList<>() );
    }

    // getSummary can be called before getInformation, so the generator is fetched here when the
    // field is still unset.
    if ( generator == null )
    {
      generator = getFieldListGenerator();
    }
    // A null FilterType reaches this point as well, while the job itself treats null as no filter.
    String typeString = generator.getFilterTypeString( definition );

    String filterValueString = generator.getValueString( definition );

    File f = new File( filePath );
    if ( !f.isDirectory() )
    {
      summary.add(new SummaryEntry( HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "AddAttachmentCategorySummaryInfoLabel",
                                                                                typeString,
                                                                                filterValueString ),
                                    HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "AddAttachmentCategorySummaryInfoValue", filePath ) ) );
    }
    else
    {
      summary.add(new SummaryEntry( HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "AddAttachmentCategorySummaryInfoLabel",
                                                                                typeString,
                                                                                filterValueString ),
                                    HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "AddAttachmentCategorySummaryInfoValueMulti", filePath ) ) );
    }
    return new JobSummaryInfo( summary, new ArrayList<>() );
  }

  @Override
  protected AddAttachmentToTicketJob createInstanceFrom( @Nonnull JobDefinition definition, @Nullable GUID guid )
  {
    // Construction can throw IllegalArgumentException for a placeholder ticket ID and
    // NumberFormatException for non-numeric ID, ITIL or classification values.
    return new AddAttachmentToTicketJob(definition);
  }
}
