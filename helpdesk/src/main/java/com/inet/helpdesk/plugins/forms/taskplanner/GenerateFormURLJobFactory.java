package com.inet.helpdesk.plugins.forms.taskplanner;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.plugins.forms.server.FormsServerPlugin;
import com.inet.helpdesk.plugins.forms.server.api.FormsManager;
import com.inet.helpdesk.plugins.forms.server.api.model.FormDir;
import com.inet.helpdesk.plugins.forms.server.api.model.HDForm;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.SelectField;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.job.ConditionInfo;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.job.JobInfo;
import com.inet.taskplanner.server.api.job.JobSummaryInfo;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Jobfactory to create {@link GenerateFormURLJob}s which generate the URL of a form.
 *
 */
public class GenerateFormURLJobFactory extends JobFactory<GenerateFormURLJob>
{

  public final static String EXTENSION_NAME = "taskplanner.helpdesk.generateformurl";

  /**
   * The job reads the selected form ID under this same key.
   */
  public static final String PROPERTY_FORM_ID = "formId";


  /**
   * Constructor
   */
  public GenerateFormURLJobFactory()
  {
    super( EXTENSION_NAME );
  }

  /**
   * Returns a list of available {@link ResultFlavor}s for the given {@link JobDefinition}.
   * 
   * @param definition the {@link JobDefinition} to evaluate
   * @return a list of {@link ResultFlavor}
   */
  @Override
  public List<ResultFlavor> getResultFlavors( JobDefinition definition )
  {
    // No result flavors are offered; the job only supplies the form.url placeholder.
    return new ArrayList<>();
  }

  /**
   * The condition of this job is not validated.
   * 
   * @param definition the {@link JobDefinition} to evaluate
   * @throws ValidationException never thrown
   */
  @Override
  protected void validateCondition( @Nonnull JobDefinition definition ) throws ValidationException
  {
  }

  /**
   * returns information of this {@link Job}. It defines the id of the definition, the human readable name and a description. Also it explains
   * all Configuration {@link Field}s the user needs to setup this {@link Job}.
   * 
   * @param taskId the taskId or null for new jobs
   * @return a {@link JobInfo} instance describing this job
   */
  @SuppressWarnings("deprecation")
  @Override
  public JobInfo getInformation( @Nullable GUID taskId )
  {
    // When isAvailable() is false, an empty JobInfo with no fields and no placeholders is
    // returned.
    if( !isAvailable() )
    {
      return new JobInfo( getExtensionName(), "", "", null, "", new ConditionInfo( new ArrayList<>() ), new ArrayList<>(),
                          new ArrayList<>() );
    }

    String name = FormsServerPlugin.MSG.getMsg( "GenerateFormURL" );
    String description = FormsServerPlugin.MSG.getMsg( "GenerateFormURLDesc" );
    URL iconURL = getClass().getResource( "/com/inet/helpdesk/plugins/forms/taskplanner/images/forms_link_32.png" );
    String helpKey = "taskplanner.job.generateformurl";

    List<Field> fields = new ArrayList<>();

    TextField ticketIDTextField = new TextField( "Ticket ID", FormsServerPlugin.MSG.getMsg( "TicketIDLabel" ) );
    // The default is the text "{Ticket ID}". The job parses the value it receives with
    // Integer.parseInt, so that value must be a plain number when the job is created.
    ticketIDTextField.setValue( "{Ticket ID}" );
    fields.add( ticketIDTextField );


    // Form selection field
    FormsManager formsManager = ServerPluginManager.getInstance().getSingleInstance( FormsManager.class );
    List<HDForm> allForms = formsManager.getAllForms();
    // One option per form, keyed by form ID and labelled with its folder path. Options are sorted
    // case-insensitively by that label, so "support/Access" comes before "Support/Printer".
    ArrayList<LocalizedKey> formOptions = allForms.stream()
                                                .map( form -> new LocalizedKey( form.getId().toString(), getFormPath( form, formsManager ) ) )
                                                .sorted( ( o1, o2 ) -> o1.getDisplayName().compareToIgnoreCase( o2.getDisplayName() ) )
                                                .collect( Collectors.toCollection( ArrayList::new ) );


    SelectField formSelect = new SelectField( PROPERTY_FORM_ID, FormsServerPlugin.MSG.getMsg( "SelectForm" ), formOptions );
    // The first sorted option is preselected. With no forms, the field is left without a value.
    if( !formOptions.isEmpty() )
    {
      formSelect.setValue( formOptions.get( 0 ).getKey() );
    }
    fields.add( formSelect );

    ArrayList<String> placeholderKeys = new ArrayList<>();
    placeholderKeys.add( GenerateFormURLJob.PROPERTY_FORM_URL );

    return new JobInfo( getExtensionName(), name, description, iconURL, helpKey, new ConditionInfo( new ArrayList<>() ), fields, placeholderKeys );
  }

  /**
   * Get the full path of a form including folder structure
   * 
   * @param form the form
   * @param formsManager the forms manager
   * @return the full path
   */
  private String getFormPath( HDForm form, FormsManager formsManager )
  {
    try
    {
      String path = form.getName();
      GUID parentId = form.getParentFolderId();
      // Walks up the parent folders and prepends each name, stopping at the root, which is not
      // included, or at a folder that cannot be read. For example, form "Request" in folder "IT"
      // directly under the root gives "IT/Request". Any exception falls back to the bare form
      // name.
      while( parentId != null && !parentId.equals( formsManager.getRootFolderID() ) )
      {
        FormDir folder = formsManager.getFolder( parentId );
        if( folder == null )
        {
          break;
        }
        path = folder.getName() + "/" + path;
        parentId = folder.getParentId();
      }
      return path;
    }
    catch( Exception e )
    {
      return form.getName(); // Fallback to form name
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void validate( @Nonnull JobDefinition definition, @Nullable GUID taskId ) throws ValidationException
  {
    Map<String, String> props = definition.getProperties();

    // Validate form selection
    if( props.get( PROPERTY_FORM_ID ) == null || props.get( PROPERTY_FORM_ID ).isEmpty() )
    {
      throw new ValidationException( FormsServerPlugin.MSG.getMsg( "FormIDMissing" ) );
    }
    else
    {
      String formId = definition.getProperty( PROPERTY_FORM_ID );

      FormsManager formsManager = ServerPluginManager.getInstance().getSingleInstance( FormsManager.class );
      HDForm form = formsManager.getForm( GUID.valueOf( formId ) );
      if( form != null )
      {
        // A ticket ID is required only for submit type 2, the type whose URL includes the ticket
        // GUID.
        if( form.getSubmitType() == 2 )
        {
          if( props.get( "Ticket ID" ) == null || props.get( "Ticket ID" ).isEmpty() )
          {
            throw new ValidationException( FormsServerPlugin.MSG.getMsg( "TicketIDMissing" ) );
          }
        }
      }
      else
      {
        throw new ValidationException( FormsServerPlugin.MSG.getMsg( "FormIDMissing" ) );
      }
    }
  }

  /**
   * @see JobFactory#getSummary(JobDefinition)
   */
  @Override
  public JobSummaryInfo getSummary( @Nonnull JobDefinition definition )
  {
    ArrayList<SummaryEntry> summary = new ArrayList<>();

    String ticketId = definition.getProperty( "Ticket ID" );
    String formId = definition.getProperty( PROPERTY_FORM_ID );

    FormsManager formsManager = ServerPluginManager.getInstance().getSingleInstance( FormsManager.class );
    HDForm form = formsManager.getForm( GUID.valueOf( formId ) );

    // The ticket ID entry is always added, even when the property is unset. The form entry is
    // added only if the form still exists.
    summary.add( new SummaryEntry( FormsServerPlugin.MSG.getMsg( "TicketIDLabel" ), ticketId ) );

    if( form != null )
    {
      summary.add( new SummaryEntry( FormsServerPlugin.MSG.getMsg( "SelectForm" ), getFormPath( form, formsManager ) ) );
    }

    return new JobSummaryInfo( summary, new ArrayList<>() );
  }

  /**
   * Create a new instance of the {@link Job} for the given {@link JobDefinition} and the taskId.
   * 
   * @param definition the {@link JobDefinition} to create a new {@link Job} instance
   * @param taskId the task id of the job definition
   * @return a new {@link Job} instance to execute
   */
  @Override
  protected GenerateFormURLJob createInstanceFrom( @Nonnull JobDefinition definition, @Nullable GUID taskId )
  {
    return new GenerateFormURLJob( definition, taskId );
  }
  /**
   * @return true if useable
   */
  public boolean isAvailable()
  {
    // Both permissions are passed to the system permission check; the result controls whether
    // getInformation describes the job or returns an empty JobInfo.
    return SystemPermissionChecker.checkAccess( Permission.CONFIGURATION,
                                                HdPermissions.TEMPLATE_DEFINITION );
  }

}
