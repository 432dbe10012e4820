/*
 * Supplies the task planner with everything it needs for AddTextToRequestJob: the configuration
 * form, validation, a summary and new job instances. getInformation builds the form from the
 * filter field generator and the current user's autotexts. That generator is cached in a field and
 * shared by the summary methods. updateValues and getInformation share categoryKeys: updateValues
 * keeps a saved category selectable when it is no longer in the list, and getInformation replaces
 * the list with the generator's current keys. getSummary checks whether the configured autotext
 * still exists before it describes the filter.
 */
package com.inet.helpdesk.plugins.taskplanner.server;

import static com.inet.helpdesk.plugins.taskplanner.HelpDeskTaskPlannerServerPlugin.MSG;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.model.general.ActionType;
import com.inet.helpdesk.shared.model.AutoText;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.DataEntry;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.FieldCondition;
import com.inet.taskplanner.server.api.field.LabelField;
import com.inet.taskplanner.server.api.field.SelectField;
import com.inet.taskplanner.server.api.field.TaskFieldListGenerator;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.job.ConditionInfo;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.job.JobInfo;
import com.inet.taskplanner.server.api.job.JobSummaryInfo;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import com.inet.taskplanner.server.api.series.SeriesDefinition;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Create new instances of AddTextToRequestJob
 *
 */
public class AddTextToRequestJobFactory extends JobFactory<AddTextToRequestJob>
{

  /**
   * The extension name of the job
   */
  public static final String EXTENSION_NAME = "taskplanner.helpdesk.addtexttorequest";

  /**
   * Factory-level state that is read in updateValues and replaced on each getInformation call.
   */
  private List<DataEntry> categoryKeys = new ArrayList<>();
  private FilterableFieldListGenerator generator;

  /**
   * Create a new instance
   *
   * @param extensionName the extension name
   */
  public AddTextToRequestJobFactory( String extensionName )
  {
    super( extensionName );
  }

  @Override
  public List<ResultFlavor> getResultFlavors( JobDefinition jobDefinition )
  {
    // The job produces no results, so no flavors are offered.
    return new ArrayList<>();
  }

  @Override
  @Nullable
  public Map<String, String> updateValues( @Nonnull JobDefinition patchedDefinition,
                                           @Nullable JobDefinition unpatchedDefinition,
                                           @Nullable SeriesDefinition seriesDefinition,
                                           @Nonnull GUID taskID )
  {
    String typeKey = patchedDefinition.getProperty( "FilterType" );
    if("FilterTypeCategory".equals( typeKey ))
    {
      String chosenCategory = patchedDefinition.getProperty( "Category" );
      // When the saved category is absent from the current keys, an entry labelled with the
      // CategoryNoLonger message is added so that the chosen value still has an entry.
      if( categoryKeys.stream().noneMatch( c -> c.getValue().equals( chosenCategory ) ) )
      {
        categoryKeys.add( new DataEntry( chosenCategory,
                                         MSG.getMsg( "CategoryNoLonger" ),
                                         null,
                                         0 ) );
      }
    }
    // After the category list is adjusted, the actual value update is left to the base factory.
    return super.updateValues( patchedDefinition, unpatchedDefinition, seriesDefinition, taskID );
  }

  @Override
  public JobInfo getInformation( @Nullable GUID guid )
  {
    String name = MSG.getMsg( "AddAutoTextCategory" );
    String description = MSG.getMsg( "AddAutoTextCategoryDesc" );
    URL iconURL = getClass().getResource( "/com/inet/helpdesk/plugins/taskplanner/structure/addtext_32.png" );
    String helpKey = "taskplanner.job.addtexttorequest";

    List<Field> fields = new ArrayList<>();

    ServerValuesConnector svc = getServerValuesConnector();

    // autotext fields
    List<AutoText> autoTextValues;

    // Refreshes the cached generator if it was not set; getFieldListGenerator returns an existing
    // instance unchanged.
    generator = getFieldListGenerator();
    // filters and categories
    Set<String> list = new HashSet<>( Arrays.asList( "FilterTypeCategory", "FilterTypeClassification", "FilterTypeITIL" ) );
    // All three filter types are offered, alongside the none option that the generator's select
    // field provides.
    List<Field> filterableFields = generator.generateFilterableFieldList( list );
    try
    {
      autoTextValues = svc.getAutoTexts( ContextType.supporter, ActionType.editInquiry, UserManager.getInstance().getCurrentUserAccount() );
      if(autoTextValues.size() > 0)
      {
        // The ticket id field is pre-filled with the placeholder, which the job constructor
        // rejects, so a real number has to be entered before the job can run.
        TextField textField = new TextField( AddTextToRequestJob.PROPERTY_TICKETID, MSG.getMsg( "TicketIDLabel" ) );
        textField.setValue( TicketCreatedSeries.PLACEHOLDER_TICKET_ID );
        fields.add(textField);

        categoryKeys = generator.getCategoryKeys();
        fields.addAll( filterableFields );

        autoTextValues = FilterableFieldListGenerator.recursiveChildrenOf(autoTextValues);
        // Each autotext's label serves as both stored value and display text, which is how the job
        // later finds it by label.
        ArrayList<LocalizedKey> autotexts = autoTextValues.stream().map( t -> new LocalizedKey( t.getLabel(), t.getLabel() ) ).collect( Collectors.toCollection( ArrayList::new ) );

        String autoTextLabel = MSG.getMsg( "AddAutoTextCategoryAutoTextLabel" );
        SelectField autoTextField = new SelectField( AddTextToRequestJob.PROPERTY_AUTOTEXT, autoTextLabel, autotexts );
        // Defaults to the first autotext of the flattened tree.
        autoTextField.setValue( autoTextValues.get( 0 ).getLabel() );
        Field filterType = generator.getFilterTypeSelectField();
        // Both select fields write the same property; the visibility conditions show exactly one
        // of them, depending on whether a filter is chosen.
        autoTextField.setConditions( Arrays.asList( FieldCondition.visible( filterType, FieldCondition.OP.notequal, "FilterTypeNone" ) ) );
        fields.add( autoTextField );

        String autoTextLabelAlways = MSG.getMsg( "AddAutoTextCategoryAutoTextLabelAlways" );
        SelectField autoTextFieldAlways = new SelectField( AddTextToRequestJob.PROPERTY_AUTOTEXT, autoTextLabelAlways, autotexts );
        autoTextFieldAlways.setValue( autoTextValues.get( 0 ).getLabel() );
        autoTextFieldAlways.setConditions( Arrays.asList( FieldCondition.visible( filterType, FieldCondition.OP.equals, "FilterTypeNone" ) ) );
        fields.add( autoTextFieldAlways );
      }
      else
      {
        // Without autotexts, the form shows only this notice instead of the ticket id, filter and
        // autotext fields.
        LabelField label = new LabelField( "AddAutoTextCategory.NoAutotext", MSG.getMsg( "AddAutoTextCategoryAutoTextLabelAlways" ),
                                           MSG.getMsg( "AddAutoTextCategory.NoAutotext.text" ) );
        fields.add(label);
      }
    }
    catch( ServerDataException e )
    {
      // On a server error the exception is only logged, and the form is still returned with the
      // prefix field.
      HDLogger.error( e );
    }

    // prefix
    TextField prefixField = new TextField( AddTextToRequestJob.PROPERTY_PREFIX, MSG.getMsg( "AddAutoTextPrefixLabel" ) );
    prefixField.setValue( MSG.getMsg( "AddAutoTextPrefixLabel.default" ) );
    fields.add( prefixField );

    // The job offers no conditions, so the condition info is empty.
    return new JobInfo( getExtensionName(), name, description, iconURL, helpKey, new ConditionInfo( new ArrayList<>() ), fields, new ArrayList<>() );
  }

  protected FilterableFieldListGenerator getFieldListGenerator()
  {
    if( generator == null )
    {
      // The registered generator is cast to the filterable type; a different implementation would
      // throw ClassCastException here.
      generator = (FilterableFieldListGenerator) ServerPluginManager.getInstance().getSingleInstance( TaskFieldListGenerator.class );
    }
    return generator;
  }

  @Override
  protected void validate( @Nonnull JobDefinition definition, @Nullable GUID guid ) throws ValidationException
  {
    Map<String,String> props = definition.getProperties();
    // Only the presence of the autotext and ticket id is checked here; a placeholder in the ticket
    // id is rejected later by the job constructor.
    if(props.get( AddTextToRequestJob.PROPERTY_AUTOTEXT ) == null)
    {
      throw new ValidationException( new String[]{MSG.getMsg( "AddAutoTextCategoryAutoTextMissing" )} );
    }
    if(props.get( AddTextToRequestJob.PROPERTY_TICKETID ) == null || props.get( AddTextToRequestJob.PROPERTY_TICKETID ).isEmpty())
    {
      throw new ValidationException( new String[]{MSG.getMsg( "ErrorNoTicketEmpty" )} );
    }
  }

  @Override
  protected void validateCondition( @Nonnull JobDefinition jobDefinition ) throws ValidationException
  {
    // not needed
  }

  @Override
  public boolean isAvailable()
  {
    // The job is offered only to users with the configuration permission.
    return SystemPermissionChecker.checkAccess( Permission.CONFIGURATION );
  }

  @Override
  public JobSummaryInfo getSummary( @Nonnull JobDefinition definition )
  {
    ArrayList<SummaryEntry> summary = new ArrayList<>();

    String typeKey = definition.getProperty( "FilterType" );
    // Without an autotext the summary holds just a hint and nothing else.
    if(definition.getProperty( AddTextToRequestJob.PROPERTY_AUTOTEXT ) == null)
    {
      summary.add( new SummaryEntry( "", MSG.getMsg( "AddAutoTextNeedAutoTextSetting" ) ) );
      return new JobSummaryInfo( summary, new ArrayList<>() );
    }

    // check whether the configured autotext still exists
    ServerValuesConnector svc = getServerValuesConnector();
    String autoTextLabel = definition.getProperty( AddTextToRequestJob.PROPERTY_AUTOTEXT );
    try
    {
      ArrayList<AutoText> autoTextTree = svc.getAutoTexts( ContextType.supporter, ActionType.editInquiry, UserManager.getInstance().getCurrentUserAccount() );

      // flatten the autotext tree
      List<AutoText> autoTextValues = FilterableFieldListGenerator.recursiveChildrenOf(autoTextTree);
      // An effectively final copy is needed because autoTextLabel may be reassigned below and is
      // read inside the lambda.
      String finalAutoTextLabel = autoTextLabel;
      // This existence check ignores case, while the job matches labels exactly when it runs.
      if(autoTextValues.stream().noneMatch( a -> a.getLabel().equalsIgnoreCase( finalAutoTextLabel ) ))
      {
        autoTextLabel = MSG.getMsg( "CategoryNoLonger" );
      }
    } catch( ServerDataException e )
    {
      // If the autotexts cannot be read, the configured label is shown unchanged.
      HDLogger.error( e );
    }
    // With no filter the summary has no filter description, only the autotext.
    if( "FilterTypeNone".equals( typeKey ) )
    {
      summary.add( new SummaryEntry( MSG.getMsg( "AddAutoTextCategorySummaryInfoLabelNone" ),
                                           MSG.getMsg( "AddAutoTextCategorySummaryInfoValue", autoTextLabel ) ) );
      return new JobSummaryInfo( summary, new ArrayList<>() );
    }

    // Filter type and filter value text come from the shared generator, which reads them from the
    // definition.
    String typeString = getFieldListGenerator().getFilterTypeString( definition );
    String filterValueString = getFieldListGenerator().getValueString( definition );

    summary.add( new SummaryEntry( MSG.getMsg( "AddAutoTextCategorySummaryInfoLabel", typeString, filterValueString ),
                                   MSG.getMsg( "AddAutoTextCategorySummaryInfoValue", autoTextLabel ) ) );


    return new JobSummaryInfo( summary, new ArrayList<>() );
  }

  @Override
  protected AddTextToRequestJob createInstanceFrom( @Nonnull JobDefinition definition, @Nullable GUID taskID )
  {
    return new AddTextToRequestJob( definition );
  }

  /**
   * @return the server connector
   */
  protected ServerValuesConnector getServerValuesConnector()
  {
    return ServerPluginManager.getInstance().getSingleInstance( ServerValuesConnector.class );
  }
}
