/*
 * Builds the help desk group manager in a fixed order. First comes a search engine whose reindex
 * key depends on the recovery flag, then a user manager for the same mode, then initialization
 * from the group types, fields and predefined groups registered with the plugin manager. Listeners
 * are attached last. A failed initialization is logged as fatal and rethrown, so no
 * half-initialized manager is returned.
 */
package com.inet.helpdesk.usersandgroups.groups;

import com.inet.error.ErrorCode;
import com.inet.helpdesk.usersandgroups.HelpDeskReindexKeyGenerator;
import com.inet.logging.LogManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.veto.SearchIndexVeto;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.UserGroupManagerFactory;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.PredefinedUserGroup;
import com.inet.usersandgroups.api.groups.UserGroupEventListener;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.groups.search.UserGroupSearchEngine;
import com.inet.usersandgroups.api.user.AuthGroupMembersProvider;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.List;

/**
 * Creates the instance for the {@link HelpDeskUserGroupManager}.
 *
 */
public class HelpDeskUserGroupManagerFactory implements UserGroupManagerFactory
{

  /**
   * {@inheritDoc}
   */
  @Override
  public UserGroupManager createManager( final boolean useOriginalInRecoveryMode, final SearchIndexVeto searchIndexVeto )
  {
    // The anonymous subclass passes the same recovery flag to HelpDeskReindexKeyGenerator, so the
    // reindex key matches the mode the engine was built for.
    UserGroupSearchEngine searchEngine = new UserGroupSearchEngine( useOriginalInRecoveryMode )
    {
      @Override
      protected String createReindexKey()
      {
        return HelpDeskReindexKeyGenerator.createReindexKey( useOriginalInRecoveryMode );
      }
    };
    searchEngine.setSearchIndexVeto( searchIndexVeto );
    // The recovery flag also selects the user manager; the cast on the next line requires that
    // instance to implement AuthGroupMembersProvider, otherwise a ClassCastException is thrown.
    UserManager manager = useOriginalInRecoveryMode ? UserManager.getRecoveryEnabledInstance() : UserManager.getInstance();
    HelpDeskUserGroupManager groupManager = new HelpDeskUserGroupManager( searchEngine, (AuthGroupMembersProvider)manager );
    ServerPluginManager spm = ServerPluginManager.getInstance();
    List<GroupTypeDef> groupTypes = spm.get( GroupTypeDef.class );
    List groupFields = spm.get( UserGroupField.class );
    List<PredefinedUserGroup> predefinedGroups = spm.get( PredefinedUserGroup.class );
    try
    {
      groupManager.init( groupTypes, groupFields, predefinedGroups );
    }
    catch( Exception ex )
    {
      // The failure is logged before ErrorCode.throwAny rethrows it, so the listener registration
      // below is never reached.
      LogManager.getConfigLogger().fatal( ex );
      ErrorCode.throwAny( ex );
    }
    // Listeners are registered only after init has succeeded.
    spm.get( UserGroupEventListener.class ).forEach( listener -> groupManager.registerListener( listener ) );
    return groupManager;
  }
}
