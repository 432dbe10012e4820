/*
 * Builds the HelpDesk user manager: the public createManager assembles a user search engine with
 * six token matchers and a reindex key that carries a user index version suffix, and attaches the
 * given index veto. It then hands the engine to the package-level createManager, which constructs
 * and initializes a HelpDeskUserManager. Every UserEventListener that the plugin manager returns
 * is registered on the resulting manager before it is handed back.
 */
package com.inet.helpdesk.usersandgroups.user;

import com.inet.error.ErrorCode;
import com.inet.helpdesk.search.user.tokenmatchers.EnduserFilterTokenMatcher;
import com.inet.helpdesk.search.user.tokenmatchers.GroupUFTM;
import com.inet.helpdesk.search.user.tokenmatchers.HasEmailConditionTokenMatcher;
import com.inet.helpdesk.search.user.tokenmatchers.SupporterUserConditionTokenMatcher;
import com.inet.helpdesk.search.user.tokenmatchers.TouchedTicketUFTM;
import com.inet.helpdesk.usersandgroups.HelpDeskReindexKeyGenerator;
import com.inet.logging.LogManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.command.TokenMatcher;
import com.inet.search.veto.SearchIndexVeto;
import com.inet.usersandgroups.api.UserManagerFactory;
import com.inet.usersandgroups.api.user.LoggedInUsersConditionTokenMatcher;
import com.inet.usersandgroups.api.user.UserEventListener;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroups.api.user.search.UserSearchEngine;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Creates the {@link HelpDeskUserManager}.
 * Constructs the {@link UserSearchEngine} and adds all {@link UserEventListener UserEventListener(s)} found in the {@link ServerPluginManager}.
 */
public class HelpDeskUserManagerFactory implements UserManagerFactory
{
  /**
   * Creates a manager with its UserSearchEngine and with the SearchIndexVeto for the indexing.
   */
  @Override
  public UserManager createManager( boolean useOriginalInRecoveryMode, SearchIndexVeto searchIndexVeto )
  {
    // Arrays.asList yields a fixed-size list, so the engine receives exactly these six matchers at
    // construction.
    final List<TokenMatcher> tokenMatchers = Arrays.asList(
            new GroupUFTM(),
            new SupporterUserConditionTokenMatcher(),
            new EnduserFilterTokenMatcher(),
            new TouchedTicketUFTM(),
            new LoggedInUsersConditionTokenMatcher(),
            new HasEmailConditionTokenMatcher() );

    UserSearchEngine searchEngine = new UserSearchEngine( tokenMatchers, useOriginalInRecoveryMode )
    {
      protected String createReindexKey()
      {
        // The key joins the HelpDesk reindex key with a suffix for the user index, so changing the
        // suffix alone yields a different key.
        String reindexKey = HelpDeskReindexKeyGenerator.createReindexKey( useOriginalInRecoveryMode );
        reindexKey += ";v3"; // version suffix of the user index
        return reindexKey;
      }
    };
    // Set before the manager is created and initialized below, so the veto is already attached to
    // the engine during init.
    searchEngine.setSearchIndexVeto( searchIndexVeto );

    ServerPluginManager spm = ServerPluginManager.getInstance();
    UserManager userManager = createManager(spm, searchEngine);
    // Listeners are registered only after init has succeeded, on the manager returned from the
    // factory method.
    spm.get( UserEventListener.class ).forEach( listener -> userManager.registerListener(  listener ) );
    return userManager;
  }
  
  /**
   * factory method that creates and initializes the manager
   * 
   * @return the manager 
   */
  @Nonnull UserManager createManager(ServerPluginManager spm, UserSearchEngine searchEngine)
  {
    HelpDeskUserManager userManager = new HelpDeskUserManager( searchEngine );

    try
    {
      // Any failure here, including the IOException from init, is logged as fatal to the config
      // logger and then passed on through ErrorCode.throwAny.
      userManager.init();
    }
    catch( Exception ex )
    {
      LogManager.getConfigLogger().fatal( ex );
      ErrorCode.throwAny( ex );
    }
    return userManager;
  }
}
