package com.inet.helpdesk.core.data;

import com.inet.helpdesk.shared.search.rpc.UserListFilterCondition;
import com.inet.helpdesk.shared.search.rpc.UserSearchResponse;
import com.inet.search.command.SearchID;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.user.search.SearchTagActive;

import java.util.HashMap;
import java.util.List;

/**
 * Interface handles user management in tickets like group of user and verify users
 */
public interface UserDataConnector {

   /**
    * Search prefix that restricts a user search to active users. It is built from SearchTagActive
    * so it follows that tag's encoding. The trailing space separates the tag from any search text
    * appended after it. The static modifier is redundant on an interface field, which is
    * implicitly public static final.
    */
   static String PREFIX_THAT_MATCHES_ACTIVE_USERS = "active:" + SearchTagActive.valueAsInt( true ) +  " ";

   /**
    * Get the server search result for a filter
    *
    * @param loggedInUser the user that startet the search
    * @param filter the name of the filter
    * @param count the size of data wished
    * @param userSearchValue the value to search
    * @param conditions the conditions that displayed in the filter
    * @param directCallToMobile <code>true</code> if a mobile device call this method without any option, else
    *           <code>false</code>
    * @param older this search with an older search id, then the last one done (not more possible to search a older than the last one)
    * @return the values
    * @throws ServerDataException if either the connection to database lost or the database does not accept the query
    */
   @Deprecated
   UserSearchResponse getUserSearchResult( UserAccount loggedInUser, String filter, int count, String userSearchValue,
                                           List<UserListFilterCondition> conditions, boolean directCallToMobile,
                                           SearchID older )
      throws ServerDataException;

   /**
    * Get the server search result for a filter
    *
    * @param filter the name of the filter
    * @param userSearchValue the value to search
    * @return the values
    * @throws ServerDataException if either the connection to database lost or the database does not accept the query
    */
   UserSearchResponse getUserSearchResultForMobileClient( String filter, String userSearchValue ) throws ServerDataException;

   /**
    * Get the group, where a user is supervisor
    *
    * @param userId the current user id
    * @return the groups
    * @throws ServerDataException if either the connection to database lost or the database does not accept the query
    * @deprecated Shared users is an own list
    */
   @Deprecated
   HashMap<Integer, String> getSupervisorGroups( int userId ) throws ServerDataException;

   /**
    * Get the group, where a user is supervisor
    *
    * @return the groups
    * @throws ServerDataException if either the connection to database lost or the database does not accept the query
    */
   HashMap<Integer, String> getSupervisorGroups() throws ServerDataException;

}
