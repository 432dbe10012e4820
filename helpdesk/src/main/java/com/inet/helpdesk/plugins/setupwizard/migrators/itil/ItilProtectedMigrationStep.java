/*
 * Assigns a default access map to every ITIL entry so the ITIL-protected permission can take
 * effect. execute first checks the all-users group, and only if that group lacks itilProtected
 * does it do any work. For both itilProtected and itilManagement it then collects the groups that
 * hold the permission, plus the users who hold it or are administrators but belong to none of
 * those groups. Each ITIL entry from ItilManager is rebuilt with one of three access maps, chosen
 * from its master-type flag and protection bit, and written back. hasPendingTasks returns true
 * unconditionally, so whether anything changes depends only on that group check.
 */
package com.inet.helpdesk.plugins.setupwizard.migrators.itil;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilManager;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilVO;
import com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin;
import com.inet.helpdesk.plugins.setupwizard.steps.SetupStepPriorities;
import com.inet.id.GUID;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.shared.utils.Version;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Migration step to migrate the new itil protected permission.
 */
public class ItilProtectedMigrationStep extends AutoSetupStep
{

  @Override
  public StepKey stepKey()
  {
    return new StepKey( "migrate_itil_protected" );
  }

  @Override
  public String getStepDisplayName()
  {
    return HelpDeskSetupWizardPlugin.MSG.getMsg( "itilmigration.displayName" );
  }

  @Override
  public boolean hasPendingTasks()
  {
    // Returns true without any check; execute itself decides, through the all-users permission,
    // whether there is work left.
    return true;
  }

  @Override
  public void execute( EmptyStepConfig stepConfig, Map<String, String> metaData ) throws StepExecutionException
  {
    //if the all users-group got the itilProtected permission itil protection is already in use
    UserGroupManager manager = UserGroupManager.getInstance();
    if( manager.getGroup( UsersAndGroups.GROUPID_ALLUSERS ).getPermissions().stream().noneMatch( p -> p.getKey().equals( "itilProtected" ) ) )
    {
      // Groups are found first because the user sets below leave out members of these groups, so a
      // user already covered through a group is not listed again.
      Set<GUID> itilProtectedGroups = findUsersWithPermission( manager, true );
      Set<GUID> itilProtectedUsers = findUsersOutsideGroups( manager, itilProtectedGroups, true );
      Set<GUID> itilManagementGroups = findUsersWithPermission( manager, false );
      Set<GUID> itilManagementUsers = findUsersOutsideGroups( manager, itilManagementGroups, false );
      // Non-master entries that are not protected get access for the all-users group only.
      Map<Type, Set<GUID>> defaultAccessProtected = new HashMap<>();
      defaultAccessProtected.put( Type.group, new HashSet<>( Collections.singletonList( UsersAndGroups.GROUPID_ALLUSERS ) ) );
      Map<Type, Set<GUID>> itilProtectedAccess = new HashMap<>();
      itilProtectedAccess.put( Type.user, itilProtectedUsers );
      itilProtectedAccess.put( Type.group, itilProtectedGroups );
      Map<Type, Set<GUID>> itilManagementAccess = new HashMap<>();
      itilManagementAccess.put( Type.user, itilManagementUsers );
      itilManagementAccess.put( Type.group, itilManagementGroups );
      ItilManager itilManager = ItilManager.getInstance();
      itilManager.getAll( false ).forEach( v -> {
        // Only the lowest bit of getProtectedContent marks an entry as protected; for example, 1
        // or 3 gives true, while 0 or 2 gives false.
        boolean isProtected = (v.getProtectedContent() & 1) > 0;
        try
        {
          // Choice of map: master and protected uses protected access, master and not protected
          // uses management access, non-master and protected uses protected access, and non-master
          // and not protected keeps the all-users default.
          Map<Type, Set<GUID>> defaultAccess = defaultAccessProtected;
          if( v.isMasterType() )
          {
            defaultAccess = isProtected ? itilProtectedAccess : itilManagementAccess;
          }
          else if( isProtected )
          {
            defaultAccess = itilProtectedAccess;
          }
          // Every field is copied from the old value and only the access map is replaced before
          // update stores it.
          ItilVO newVO = new ItilVO( v.getId(), v.getDisplayValue(), v.getImageName(), v.isDeleted(), v.isInternal(),
                                     v.isMasterType(), v.getProtectedContent(), v.getInfo(),
                                     v.getMessageType(), v.getMessageEmail(), defaultAccess );
          itilManager.update( newVO );
        }
        catch( SQLException e )
        {
          // A failed update is logged and forEach goes on with the next entry, so one failing row
          // neither stops the step nor raises a StepExecutionException.
          HDLogger.error( e );
        }
      } );
    }
  }

  private Set<GUID> findUsersOutsideGroups( UserGroupManager manager, Set<GUID> groups, boolean itilProtected )
  {
    // Candidates are users who hold the permission or have the Administrator account type; a
    // candidate is kept only when none of their group IDs appears in groups.
    return findProtectedAdminUsers( itilProtected ).stream().filter( u -> {
      Set<GUID> userGroups = manager.getGroupsForUser( u ).stream().map( UserGroupInfo::getID ).collect( Collectors.toSet() );
      return groups.stream().noneMatch( userGroups::contains );
    } ).collect( Collectors.toSet() );
  }

  private Set<GUID> findUsersWithPermission( UserGroupManager manager, boolean itilProtected )
  {
    // Matches the permissions field exactly, picking the itilProtected or itilManagement key by
    // the flag, and returns the IDs found by the group search engine.
    SearchCommand cmd = new SearchCommand( "permissions", SearchCondition.SearchTermOperator.Equals, itilProtected ? "itilProtected" : "itilManagement" );
    return manager.getSearchEngine().simpleSearch( cmd );
  }

  private Set<GUID> findProtectedAdminUsers( boolean itilProtected )
  {
    // Both conditions sit in one OR expression, so a user matches by either the permission or the
    // Administrator account type; this search runs on the user search engine, not the group one.
    OrSearchExpression orExp = new OrSearchExpression();
    orExp.add( new SearchCondition( "permissions", SearchCondition.SearchTermOperator.Equals, itilProtected ? "itilProtected" : "itilManagement" ) );
    orExp.add( new SearchCondition( "useraccounttype", SearchCondition.SearchTermOperator.Equals, UserAccountType.Administrator.name() ) );
    return UserManager.getInstance().getSearchEngine().simpleSearch( new SearchCommand( new SearchExpression[] { orExp } ) );
  }

  @Override
  public SetupStepPriority getPriority()
  {
    return SetupStepPriorities.priority3503;
  }

  public InfoMessageGetter getExecutionMessage(  EmptyStepConfig config )
  {
    return () -> HelpDeskSetupWizardPlugin.MSG.getMsg( "itilmigration.executionMessage" );
  }

  @Override
  public @Nullable Version getMigrationVersion()
  {
    return new Version( "23.10" );
  }

  /**
   * @see #getExecutionMessage(EmptyStepConfig)
   * @param configuration {@inheritDoc}
   * @return {@inheritDoc}
   */
  @Override
  public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig configuration )
  {
    // Delegates so that both message getters show the same execution text.
    return getExecutionMessage( configuration );
  }
}
