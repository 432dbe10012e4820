/*
 * Builds the user-class list shown in configuration, one string map per class, and writes
 * supervisor edits back to the class manager. Rows come from the pending changed value in the
 * settings when there is one, otherwise from every stored class. Each stored row gets a "hide"
 * flag, which disables its delete button: it is set for the default class and for any class that
 * still has users. The row action describes the form for a new class, and the supervisor editor
 * appears in that form only for users-and-groups managers. updateSupervisors compares a team's
 * stored memberships with the submitted user GUIDs and removes or adds memberships to match.
 */
package com.inet.helpdesk.config;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigRowAction;
import com.inet.config.structure.model.ItemListConfigProperty;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.SelectConfigProperty;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserClassManager;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserClassVO;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.search.SearchResult;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * A list of user classes to modify.
 *
 */
@JsonData
public class UserClassesListConfigProperty extends ItemListConfigProperty
{
  public static final String ACTION_NEW_CLASS = "class.new";//NOSONAR

  public static final String PROP_CLASSES_LIST = "UserClasses"; //NOSONAR

  public static final String PROP_ID = "id"; //NOSONAR

  public static final String PROP_NAME = "ClassName"; //NOSONAR

  public static final String PROP_DEFAULT_PRIO = "DefaultPrio"; //NOSONAR

  public static final String PROP_DEFAULT_RES = "DefaultResource"; //NOSONAR

  public static final String PROP_SUPERVISORS = "Supervisors"; //NOSONAR

  /**
   * Create instance
   *
   * @param configStructureSettings configStructureSettings
   * @param translator translator
   * @param connectionFactory connectionFactory
   */
  public UserClassesListConfigProperty( ConfigStructureSettings configStructureSettings,
                                        Translator translator,
                                        ConnectionFactory connectionFactory )
  {
    super( 0, PROP_CLASSES_LIST, "USERCLASSES", getObjectListValue( configStructureSettings, translator ), null,
           getRowAction( configStructureSettings, translator, connectionFactory ) );
    // The condition reads the per-row "hide" value that getObjectListValue sets to "true" for the
    // default class and for classes with members.
    setDeleteDisabledCondition( new ConfigCondition( ConfigCondition.Operation.Equals, "hide", "true" ) );
    setReloadAfterRowDeletion( true );
  }

  @SuppressWarnings("unchecked")
  static Object getObjectListValue( ConfigStructureSettings configStructureSettings, Translator translator )
  {
    // Pending edits in the settings take precedence over stored classes, and their rows already
    // carry their own hide and IsDefault values. The unchecked cast is needed because
    // getChangedValue is typed with the raw List class.
    List<Map<String, String>> changedValue = configStructureSettings
                                                                     .getChangedValue( PROP_CLASSES_LIST,
                                                                                       List.class );
    if( changedValue != null )
    {
      // Sorts case-insensitively by ClassName, so every changed row must contain that key.
      changedValue.sort( ( item1, item2 ) -> item1.get( PROP_NAME ).compareToIgnoreCase( item2.get( PROP_NAME ) ) );
      return changedValue;
    }
    // The default class is the field's default value, and the comparison below unboxes it against
    // each class ID.
    Integer defaultUserClassID = (Integer)HDUsersAndGroups.FIELD_CLASS_ID.getDefaultValue();
    List<UserClassVO> all = UserClassManager.getInstance().getAll( true );
    all.sort( ( team1, team2 ) -> team1.getDisplayValue().compareToIgnoreCase( team2.getDisplayValue() ) );
    ArrayList<HashMap<String, String>> rows = new ArrayList<>();
    UserManager userManager = UserManager.getInstance();
    IndexSearchEngine<GUID> searchEngine = userManager.getSearchEngine();

    for( UserClassVO team : all )
    {
      HashMap<String, String> row = convertToHashmap( team, translator );
      // For the default class, both hide and IsDefault are set to "true", overriding the "false"
      // values written by convertToHashmap.
      if( team.getId() == defaultUserClassID )
      {
        row.put( "hide", Boolean.TRUE.toString() );
        row.put( "IsDefault", Boolean.TRUE.toString() );
      }
      else
      {
        //Hide delete button if any user is part of it
        SearchCommand searchCommand = new SearchCommand( "groupid", SearchCondition.SearchTermOperator.Equals, team.getId() );
        // Searches the user index for accounts whose groupid equals this class ID, and a single
        // hit is enough to hide deletion.
        SearchResult<GUID> result = searchEngine.search( searchCommand );
        if( result.getEntries().size() > 0 )
        {
          row.put( "hide", Boolean.TRUE.toString() );
        }
      }
      rows.add( row );
    }
    return rows;
  }

  /**
   * Every value is stored as a string built with + "", so a null display value or resource becomes
   * the text "null".
   */
  private static HashMap<String, String> convertToHashmap( UserClassVO team, Translator translator )
  {
    HashMap<String, String> row = new HashMap<>();
    row.put( PROP_ID, team.getId() + "" );
    row.put( PROP_NAME, team.getDisplayValue() + "" );
    row.put( PROP_DEFAULT_PRIO, team.getSLAID() + "" );
    row.put( PROP_DEFAULT_RES, team.getDefaultAuthorisationResource() + "" );

    // Supervisor memberships are turned into account GUIDs, collected into a set under Type.user,
    // and serialized to JSON through TargetValue for the supervisor editor.
    List<UserClassManager.SupervisorMemberShip> supervisorsOfTeam = UserClassManager.getInstance()
                                                                   .getSupervisorsOf( team.getId() );
    HashMap<Type, Set<@Nonnull GUID>> allSupervisors = new HashMap<>();
    Set<@Nonnull GUID> allSupervisorGuids = supervisorsOfTeam.stream()
                                                             .map( item -> {
                                                               UserAccount userAccountSave = HDUsersAndGroups.getUserAccountSave( item.getUserID() );
                                                               return userAccountSave.getID();
                                                             } )
                                                             .filter( Objects::nonNull )
                                                             .collect( Collectors.toSet() );
    allSupervisors.put( Type.user, allSupervisorGuids );
    row.put( PROP_SUPERVISORS, new Json().toJson( TargetValue.getValue( allSupervisors ) ) );

    row.put( "hide", Boolean.FALSE.toString() );
    row.put( "IsDefault", Boolean.FALSE.toString() );
    // label1 and label2 hold the translated texts that the KeyLabel properties in getRowAction
    // display by those keys.
    row.put( "label1", translator.translate( "userclasses.supervisors.label" ) );
    row.put( "label2", translator.translate( "userclasses.supervisors.noAccess" ) );
    return row;
  }

  /**
   * Builds the "new class" form with two groups. The first group holds the name, the default
   * priority when the settings are not in filter mode, the default resource and hidden fields. The
   * second group holds the supervisors.
   */
  private static ConfigRowAction getRowAction( ConfigStructureSettings configStructureSettings,
                                               Translator translator,
                                               ConnectionFactory connectionFactory )
  {
    ConfigAction action = new ConfigAction( ACTION_NEW_CLASS, translator.translate( "AddClass" ) );
    ConfigCategory category = new ConfigCategory( 0, ACTION_NEW_CLASS, translator.translate( "UserClass" ),
                                                  "ticket.values.userclasses" );
    ArrayList<ConfigPropertyGroup> groups = new ArrayList<>();
    groups.add( new ConfigPropertyGroup( 0, "class.new.group", "" ) );
    HashMap<String, List<ConfigProperty>> properties = new HashMap<>();
    List<ConfigProperty> list = new ArrayList<>();
    properties.put( "class.new.group", list );
    ArrayList<ConfigConditionAction> actions = new ArrayList<>();
    // The row action is created before the property lists are filled, and the lists are added to
    // through the group map afterwards.
    ConfigRowAction rowAction = new ConfigRowAction( action,
                                                     null,
                                                     category,
                                                     groups,
                                                     properties,
                                                     actions );

    list.add( propWith( "SimpleText", translator.translate( "userclasses.name" ), PROP_NAME, "" ) );
    // In filter mode the default-priority select is left out entirely.
    if( !configStructureSettings.isFilter() )
    {
      List<LocalizedKey> priorities = LocalizedKeyListFactory.getPriorities( connectionFactory );
      // Inserting key "0" with an empty label at the front gives an empty choice that matches the
      // select's default value "0".
      priorities.add( 0, new LocalizedKey( "0", "" ) );
      SelectConfigProperty select = new SelectConfigProperty( 123, PROP_DEFAULT_PRIO, "FixNumber",
                                                              translator.translate( "userclasses.defaultprio" ), "0",
                                                              "", priorities );
      list.add( select );
    }

    List<LocalizedKey> resources = LocalizedKeyListFactory.getResources( false );
    resources.add( 0, new LocalizedKey( "0", "" ) );
    list.add( new SelectConfigProperty( 124, PROP_DEFAULT_RES, "FixNumber",
                                        translator.translate( "userclasses.defaultresource" ), "0",
                                        "", resources ) );

    // The hidden fields give a new row the same keys as existing rows: id -1, hide false and
    // IsDefault false.
    list.add( propWith( "Hidden", PROP_ID, PROP_ID, "-1" ) );
    list.add( propWith( "Hidden", "hide", "hide", "false" ) );
    list.add( propWith( "Hidden", "", "IsDefault", "false" ) );

    // Reassigning list starts the supervisors group, while the first group's list stays registered
    // under "class.new.group".
    groups.add( new ConfigPropertyGroup( 1, "team.new.group1", translator.translate( "userclasses.supervisors" ) ) );
    list = new ArrayList<>();
    properties.put( "team.new.group1", list );
    list.add( propWith( "KeyLabel", null, "label1", null ) );
    // Managers get the supervisor editor, and everyone else gets the label2 text in its place.
    if( SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER ) )
    {
      //If user does not have permission to see all users, do not allow him to change anything
      list.add( new UserClassSupervizorsConfigProperty( 0, PROP_SUPERVISORS, "unused", "{}" ) );
    }
    else
    {
      list.add( propWith( "KeyLabel", null, "label2", null ) );
    }
    return rowAction;
  }

  /**
   * Creates a plain property with ID 0 and no further options, ordered key, type, title and
   * default value.
   */
  private static ConfigProperty propWith( String type, String title, String key, String defaultValue )
  {
    return new ConfigProperty( 0,
                               key,
                               type,
                               title,
                               defaultValue,
                               null,
                               null );
  }

  /**
   * Adds or updates all supervisors of a team
   *
   * @param teamID the ID of the team
   * @param users the users to set
   */
  public static void updateSupervisors( int teamID, TargetValue users )
  {
    // The GUIDs are collected into a mutable ArrayList because matched entries are removed below.
    // Entries of any type other than Type.user are ignored.
    List<@Nonnull GUID> allSupervisorGuids = users.getTargets()
                                                  .stream()
                                                  .filter( item -> item.getEntryType() == Type.user )
                                                  .map( item -> item.getGuid() )
                                                  .collect( Collectors.toCollection( ArrayList::new ) );
    UserClassManager instance = UserClassManager.getInstance();

    // Only memberships of the given team are touched, and memberships of other teams are skipped.
    for( UserClassManager.SupervisorMemberShip supervisorFormSystem : instance.getAllSupervisorMemberShips() )
    {
      if( supervisorFormSystem.getTeamID() == teamID )
      {
        UserAccount userAccount = HDUsersAndGroups.getUserAccount( supervisorFormSystem.getUserID() );
        //If user is null the account was deleted, such entries should be removed
        if( userAccount == null )
        {
          // The membership is removed by its user ID, since a deleted account has no GUID to
          // compare.
          instance.removeSupervisorMemberShip( supervisorFormSystem.getUserID(), teamID );
          continue;
        }
        GUID supervisorGuidFromSystem = userAccount.getID();
        if( allSupervisorGuids.contains( supervisorGuidFromSystem ) )
        {
          //Already added
        }
        else
        {
          //Remove supervisor
          instance.removeSupervisorMemberShip( supervisorFormSystem.getUserID(), teamID );
        }
        // Removing each stored GUID leaves only new supervisors in the list. For example,
        // submitted {A,B} and stored {A,C} removes C, keeps A and leaves {B} to add.
        allSupervisorGuids.remove( supervisorGuidFromSystem );
      }
    }
    allSupervisorGuids.forEach( supervisorGuid -> {
      // GUIDs that resolve to an ID of -1 or below are not added.
      int supervisorID = HDUsersAndGroups.getUserID( supervisorGuid );
      if( supervisorID > -1 )
      {
        instance.addOrUpdateSupervisorMemberShip( supervisorID, teamID, "" );
      }
    } );
  }
}
