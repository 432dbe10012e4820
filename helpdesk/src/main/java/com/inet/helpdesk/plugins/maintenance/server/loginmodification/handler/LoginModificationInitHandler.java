/*
 * Builds the start data for the login modification dialog. It walks the system logins of all
 * users, groups them by domain, and offers each domain as a selectable value to every registered
 * LoginModificationTask. invoke holds the instance lock while the cache is set up, filled by
 * analyseData, then read and discarded by createResponseData, so these steps must run in that
 * order on one instance. Every task definition gets the same parameter, and tasks are ordered by
 * priority, then by title.
 */
package com.inet.helpdesk.plugins.maintenance.server.loginmodification.handler;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.plugins.maintenance.HelpDeskMaintenanceServerPlugin;
import com.inet.helpdesk.plugins.maintenance.server.loginmodification.api.LoginModificationTask;
import com.inet.helpdesk.plugins.maintenance.server.loginmodification.api.LoginModificationTaskParameter;
import com.inet.helpdesk.plugins.maintenance.server.loginmodification.data.LoginModificationInitResponseData;
import com.inet.helpdesk.plugins.maintenance.server.loginmodification.data.LoginModificationTaskDefinition;
import com.inet.helpdesk.usersandgroups.UserIterator;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.maintenance.api.MaintenanceHandler;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Returns login name entries that can be modified
 *
 */
public class LoginModificationInitHandler extends MaintenanceHandler<Void, LoginModificationInitResponseData>
{

  /**
   * Domain data keyed by the login's getDomain value; it exists only during one invoke call and is
   * null otherwise.
   */
  private Map<String, DomainData> cache;

  @Override
  public LoginModificationInitResponseData invoke( Void request ) throws ClientMessageException
  {
    HelpDeskMaintenanceServerPlugin.LOGGER.debug( "LoginModificationInitHandler invoke called" );
    // The lock is needed because cache is a field: a second concurrent call would replace or null
    // the cache while the first is still using it.
    synchronized( this )
    {
      initResponseData();
      new UserIterator().getUserSystemLogins( UserManager.getInstance() ).stream().forEach( account -> analyseData( account ) );
      return createResponseData( ServerPluginManager.getInstance() );
    }
  }

  public String getMethodName()
  {
    return "maintenance_loginmodification_init";
  }

  /**
   * @param accountLogins userdata for one user account
   */
  protected void analyseData( UserIterator.AccountLogins accountLogins )
  {
    for( UserIterator.LoginData systemLogin : accountLogins.getSystemLogins() )
    {
      // Logins without a domain are skipped, so they are neither offered nor counted.
      if( systemLogin.getDomain() != null )
      {
        DomainData dd = cache.get( systemLogin.getDomain() );
        if( dd == null )
        {
          // The displayed name comes from getOriginalDomain of the first login seen for this key,
          // while later logins only add to the counts.
          dd = new DomainData( systemLogin.getOriginalDomain() );
          cache.put( systemLogin.getDomain(), dd );
        }
        // Called once per system login, so loginCount counts logins while the user sets count
        // accounts. Example: account A with two logins in domain D and account B with one give
        // loginCount 3, but at most 2 users.
        dd.handleAccount( accountLogins.getUserAccount() );
      }
    }
  }

  protected void initResponseData()
  {
    cache = new HashMap<String, DomainData>();
  }

  /**
   * @param spm
   * @return responsedata
   */
  protected LoginModificationInitResponseData createResponseData( ServerPluginManager spm )
  {
    HelpDeskMaintenanceServerPlugin.LOGGER.debug( "createResponseData called" );
    LocalizedKey paramKey = new LocalizedKey( "existingDomain", HelpDeskMaintenanceServerPlugin.MSG.getMsg( "loginmodification.entry.name" ) );
    ArrayList<LocalizedKey> values = new ArrayList<>();
    Set<String> keys = cache.keySet();
    for( String key : keys )
    {
      DomainData dd = cache.get( key );
      // The value key is the uppercased domain name, and the label shows the name together with
      // its login count.
      values.add( new LocalizedKey( dd.name.toUpperCase(),
                                    HelpDeskMaintenanceServerPlugin.MSG.getMsg( "loginmodification.entry.name.count",
                                                                                dd.name,
                                                                                dd.loginCount ) ) );
      HelpDeskMaintenanceServerPlugin.LOGGER.info( "Domain: " +
                                                   dd.name +
                                                   " logins: " +
                                                   dd.loginCount +
                                                   " active users: " +
                                                   dd.activeUsers.size() +
                                                   " inactive users: " +
                                                   dd.inactiveUsers.size() );
    }
    // Frees the cache; analyseData must not run again until initResponseData has created a new
    // one.
    cache = null;
    // The keys are already uppercase, so this yields a case-insensitive alphabetical order of the
    // domains.
    Collections.sort( values, new Comparator<LocalizedKey>() {

      @Override
      public int compare( LocalizedKey o1, LocalizedKey o2 )
      {
        return o1.getKey().toUpperCase().compareToIgnoreCase( o2.getKey().toUpperCase() );
      }
    } );
    LoginModificationTaskParameter param = new LoginModificationTaskParameter( paramKey, values );
    LoginModificationInitResponseData response = new LoginModificationInitResponseData();
    List<LoginModificationTask> taskList = spm.get( LoginModificationTask.class );
    ArrayList<LoginModificationTaskDefinition> taskDefs = new ArrayList<>();
    Collections.sort( taskList, new Comparator<LoginModificationTask>() {

      @Override
      public int compare( LoginModificationTask o1, LoginModificationTask o2 )
      {
        // Lower priority sorts first. Example: priorities 1 and 5 give -4, so the task with
        // priority 1 comes first; equal priorities fall back to the title, ignoring case.
        int diff = o1.getPriority() - o2.getPriority();
        if( diff == 0 )
        {
          return o1.getTitle().compareToIgnoreCase( o2.getTitle() );
        }
        return diff;
      }
    } );
    for( LoginModificationTask task : taskList )
    {
      LoginModificationTaskDefinition taskDef = new LoginModificationTaskDefinition();
      taskDef.setKey( task.getKey() );
      taskDef.setTitle( task.getTitle() );
      taskDef.setDescription( task.getDescription() );
      // Every definition shares this single parameter object holding the same domain list.
      taskDef.setParameter( param );
      taskDefs.add( taskDef );
    }
    response.setTasks( taskDefs );
    return response;
  }

  /**
   * Per-domain counters. An account with several logins in one domain lands once in activeUsers or
   * inactiveUsers, because the sets are keyed by account ID.
   */
  private class DomainData
  {
    private String name;

    private int loginCount;

    private Set<GUID> inactiveUsers = new HashSet<>();

    private Set<GUID> activeUsers = new HashSet<>();

    private DomainData( String name )
    {
      this.name = name;
    }

    private void handleAccount( UserAccount userAccount )
    {
      loginCount++;
      // An account is filed by its state when its login is processed; accounts found active and
      // found inactive end up in separate sets.
      if( userAccount.isActive() )
      {
        activeUsers.add( userAccount.getID() );
      }
      else
      {
        inactiveUsers.add( userAccount.getID() );
      }
    }
  }

}
