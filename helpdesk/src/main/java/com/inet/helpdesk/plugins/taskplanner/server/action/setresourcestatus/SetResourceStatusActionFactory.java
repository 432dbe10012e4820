/*
 * Describes the set-resource-status action to the task planner: its two input fields and their
 * defaults, checks on a saved definition, a readable summary, and the construction of
 * SetResourceStatusAction. The resource and status properties pass unchanged from the definition
 * into the action, which repeats the resource and status checks when it runs. validate skips the
 * resource lookup and the text check for values where hasPlaceholderSet is true for the task.
 * Resource lookup errors in this class become null instead of exceptions. isAvailable is true only
 * for a current user who is a supporter.
 */
package com.inet.helpdesk.plugins.taskplanner.server.action.setresourcestatus;

import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.plugins.taskplanner.HelpDeskTaskPlannerServerPlugin;
import com.inet.helpdesk.plugins.taskplanner.server.FilterableFieldListGenerator;
import com.inet.helpdesk.plugins.taskplanner.server.HDTaskPlannerUtils;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.taskplanner.server.api.DataEntry;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.action.ResultActionInfo;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.SelectInputField;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Factory for {@link SetResourceStatusAction}.
 */
public class SetResourceStatusActionFactory extends ResultActionFactory<SetResourceStatusAction>
{
  /**
   * The extension name for this action.
   */
  public static final String EXTENSION_NAME = "result.setresourcestatus";

  /**
   * Property with the resource reference.
   */
  public static final String PROPERTY_RESOURCE = "Resource.noCustomEntry";

  /**
   * Property with the target status text.
   */
  public static final String PROPERTY_STATUS_TEXT = "statusText";

  /**
   * Creates a new factory.
   */
  public SetResourceStatusActionFactory()
  {
    // Registers under EXTENSION_NAME, which getInformation reads back through getExtensionName.
    super( EXTENSION_NAME );
  }

  @Override
  public List<ResultFlavor> getSupportedFlavors( ResultActionDefinition actionDefinition )
  {
    // handle returns nothing to pass on, so only the NONE flavor is declared.
    return List.of( ResultFlavor.NONE );
  }

  /**
   * @return Generator for task planner dropdown field entries.
   */
  protected FilterableFieldListGenerator getFieldListGenerator()
  {
    // Protected so subclasses can replace the source of dropdown entries.
    return FilterableFieldListGenerator.getInstance();
  }

  @Override
  public ResultActionInfo getInformation( @Nullable GUID taskId )
  {
    List<Field> arguments = new ArrayList<>();

    // The selector holds one value but also accepts custom values, so a typed reference can be
    // stored; this is why validate and the action resolve it from text.
    SelectInputField resourceField = new SelectInputField( PROPERTY_RESOURCE, Tickets.FIELD_RESOURCE_GUID.getLabel(), 1 );
    resourceField.setAllowCustomValues( true );
    // Preselects the first entry the generator returns; with no entries the field starts as "",
    // which validate rejects as blank.
    List<DataEntry> activeResources = getFieldListGenerator().getResourceKeys( false, false );
    if( !activeResources.isEmpty() )
    {
      DataEntry firstResource = activeResources.get( 0 );
      resourceField.setValue( firstResource.getValue() );
      resourceField.setDisplay( firstResource.getLabel() );
    }
    else
    {
      resourceField.setValue( "" );
    }
    arguments.add( resourceField );

    TextField statusTextField = new TextField( PROPERTY_STATUS_TEXT, HDUsersAndGroups.RES_FIELD_STATUS_TEXT.getLabel() );
    // An empty default status is allowed; getSummary then uses the clearing wording.
    statusTextField.setValue( "" );
    arguments.add( statusTextField );

    URL icon = this.getClass().getResource( "/com/inet/helpdesk/plugins/taskplanner/structure/set_resource_status.svg" );
    String helpKey = "taskplanner.action.set-resource-status";
    return new ResultActionInfo( getExtensionName(), HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "SetResourceStatusAction.Name" ),
                                 HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "SetResourceStatusAction.Description" ), icon, helpKey,
                                 arguments );
  }

  @Override
  protected void validate( @Nonnull ResultActionDefinition actionDefinition, @Nullable GUID taskId ) throws ValidationException
  {
    String resource = actionDefinition.getProperty( PROPERTY_RESOURCE );
    // Null and whitespace-only references are rejected before any lookup.
    if( resource == null || resource.isBlank() )
    {
      throw new ValidationException( HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "SetResourceStatusAction.Error.ResourceRequired" ) );
    }
    // When the reference has a placeholder for this task, the existence check is skipped and only
    // the action checks the resource at run time.
    if( !hasPlaceholderSet( resource, taskId ) )
    {
      UserGroupInfo resourceInfo = resolveResource( resource );
      // Missing, inactive or non-resource groups fail here with the same message the action uses
      // at run time.
      if( !isActiveResource( resourceInfo ) )
      {
        throw new ValidationException(
          HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "SetResourceStatusAction.Error.ResourceNotFound" ) );
      }
    }

    String statusText = actionDefinition.getProperty( SetResourceStatusActionFactory.PROPERTY_STATUS_TEXT );
    // Only null fails here; an empty string is passed on to the field validator, whose outcome
    // decides.
    if( statusText == null )
    {
      throw new ValidationException( HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "SetResourceStatusAction.Error.InvalidStatus" ) );
    }
    if( !hasPlaceholderSet( statusText, taskId ) )
    {
      try
      {
        HDUsersAndGroups.RES_FIELD_STATUS_TEXT.validate( statusText );
      }
      catch( RuntimeException e )
      {
        // Unlike the action, the validator's exception is not attached as cause.
        throw new ValidationException(
          HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "SetResourceStatusAction.Error.InvalidStatus" ) );
      }
    }
  }

  @Override
  public SummaryInfo getSummary( @Nonnull ResultActionDefinition actionDefinition )
  {
    String resourceKey = actionDefinition.getProperty( PROPERTY_RESOURCE );
    // Falls back to the raw key when the resource cannot be resolved, so unknown references still
    // show in the summary.
    String resourceText = resourceKey;
    UserGroupInfo resource = resolveResource( resourceKey );
    if( resource != null )
    {
      resourceText = UserGroupManager.getRecoveryEnabledInstance().getFullDisplayName( resource );
    }

    String statusText = actionDefinition.getProperty( PROPERTY_STATUS_TEXT );
    String summary;
    // Null or empty text selects Summary.Clear with only the resource name; any other text selects
    // Summary.Set with name and text.
    if( statusText == null || statusText.isEmpty() )
    {
      summary = HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "SetResourceStatusAction.Summary.Clear", resourceText );
    }
    else
    {
      summary = HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "SetResourceStatusAction.Summary.Set", resourceText, statusText );
    }
    return new SummaryInfo( List.of( new SummaryEntry( summary, null ) ) );
  }

  @Override
  protected SetResourceStatusAction createInstanceFrom( @Nonnull ResultActionDefinition actionDefinition, @Nullable GUID taskId )
  {
    // No checks here; the action resolves and verifies both values again when it runs.
    return new SetResourceStatusAction( actionDefinition.getProperty( PROPERTY_RESOURCE ),
                                        actionDefinition.getProperty( PROPERTY_STATUS_TEXT ), taskId );
  }

  @Override
  public boolean isAvailable()
  {
    UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
    // No logged-in user means the action is not offered.
    return userAccount != null && HDUsersAndGroups.isSupporter( userAccount );
  }

  @Nullable
  private static UserGroupInfo resolveResource( @Nullable String resourceKey )
  {
    try
    {
      GUID resourceID = HDTaskPlannerUtils.resolveResourceID( resourceKey );
      return resourceID == null ? null : UserGroupManager.getRecoveryEnabledInstance().getGroup( resourceID );
    }
    catch( RuntimeException e )
    {
      return null;
    }
  }

  private static boolean isActiveResource( @Nullable UserGroupInfo resource )
  {
    // Same three conditions as the action's run-time resource check, so a definition that passes
    // validate meets the resource check when the action runs unless the resource changes in
    // between.
    return resource != null && resource.isActive() && HDUsersAndGroups.RESOURCE.equals( resource.getType() );
  }
}
