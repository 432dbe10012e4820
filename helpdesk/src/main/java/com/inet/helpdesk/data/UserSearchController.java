package com.inet.helpdesk.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.inet.helpdesk.shared.search.rpc.UserListEntry;
import com.inet.helpdesk.shared.search.rpc.UserListEntry2;
import com.inet.helpdesk.shared.search.rpc.UserListFilterCondition;
import com.inet.helpdesk.shared.search.rpc.UserSearchResponse;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.usersandgroups.HDFieldLocator;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SearchID;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Runs the user searches of the clients on the search index of the users and turns the hits into the entries of the
 * result list; suggests the search tags that start with the last word of a search.
 */
public class UserSearchController {

    /** the search tags of the user index that the clients may type, see the token matchers of the user index */
    private static final String[] SEARCH_TAGS = { "group", "touchedticket", "hasemail" };

    /**
     * @param fieldName the name of a field of the old model, e.g. "USERDATA_USERID", or null
     * @return the key of the user field in the search index; the id of the user if the field is unknown
     */
    private static String getUserFieldKey( String fieldName ) {
        if( fieldName != null ) {
            try {
                UserField<Object> field = HDFieldLocator.getUserFieldForDBKey( Field.valueOf( fieldName ).getKey() );
                if( field != null ) {
                    return field.getKey();
                }
            } catch( IllegalArgumentException e ) {
                // unknown field: the id of the user
            }
        }
        return HDUsersAndGroups.FIELD_USER_ID.getKey();
    }

    /**
     * @param request the search phrase, with search tags
     * @param boostingConditions conditions that rank users first, may be null or empty
     * @param requestEmailAddresses whether only users with an e-mail address are wanted (the phrase holds the tag)
     * @param maxResults the maximum count of entries, 0 for all
     * @param uaf limits the users to the location of the searching user, or null
     * @param searchID the id of the search to cancel it, or null
     * @return the entries found
     */
    public UserSearchResponse runSearch( String request, List<UserListFilterCondition> boostingConditions, boolean requestEmailAddresses, int maxResults,
                                         UserAccessFilter uaf, SearchID searchID ) {
        List<SearchExpression> additional = new ArrayList<>();
        SearchCondition location = uaf == null ? null : uaf.createSearchConditionThatLimitsResultsToUserLocation();
        if( location != null ) {
            additional.add( location );
        }
        List<SearchExpression> boosting = new ArrayList<>();
        if( boostingConditions != null ) {
            for( UserListFilterCondition condition : boostingConditions ) {
                SearchExpression expression = toExpression( condition );
                if( expression != null ) {
                    boosting.add( expression );
                }
            }
        }
        UserManager manager = UserManager.getInstance();
        SearchResult<GUID> result = manager.search( request, additional, boosting, maxResults, searchID );
        ArrayList<UserListEntry2> entries = new ArrayList<>();
        for( SearchResultEntry<GUID> hit : result.getEntries() ) {
            UserAccount account = manager.getUserAccount( hit.getId() );
            if( account == null ) {
                continue;
            }
            int userID = HDUsersAndGroups.getUserID( account );
            if( userID < 0 ) {
                continue;
            }
            String email = account.getValue( UsersAndGroups.FIELD_EMAIL );
            entries.add( new UserListEntry2( String.valueOf( userID ), account.getDisplayName(), account.getDisplayName(), email == null ? "" : email,
                                             UserListEntry.UserListEntryType.User ) );
        }
        return new UserSearchResponse( entries, result.isPartialResult() );
    }

    /**
     * @param condition a condition of the client
     * @return the search expression of the condition, or null if it has no value
     */
    private static SearchExpression toExpression( UserListFilterCondition condition ) {
        if( condition == null || condition.getField() == null || condition.getValue() == null ) {
            return null;
        }
        SearchTermOperator operator;
        switch( condition.getOperator() ) {
            case isEqual:
                operator = SearchTermOperator.Equals;
                break;
            case isNotEqual:
                operator = SearchTermOperator.Unequals;
                break;
            case startsWith:
            default:
                operator = SearchTermOperator.StartsWith;
        }
        switch( condition.getField() ) {
            case UserField:
                return new SearchCondition( getUserFieldKey( condition.getOperand1FieldName() ), operator, condition.getValue() );
            case TouchedTicket:
                return new SearchCondition( "touchedticket", operator, condition.getValue() );
            case EmailAddress:
            default:
                return new SearchCondition( UsersAndGroups.FIELD_EMAIL.getKey(), operator, condition.getValue() );
        }
    }

    /**
     * @param request the search phrase
     * @return entries of the search tags whose names start with the last word of the phrase, e.g. "gr" suggests
     *         "group:"
     */
    public List<UserListEntry2> generateSuggestedTags( String request ) {
        List<UserListEntry2> tags = new ArrayList<>();
        String trimmed = request.trim();
        int space = trimmed.lastIndexOf( ' ' );
        String lastWord = (space < 0 ? trimmed : trimmed.substring( space + 1 )).toLowerCase( Locale.ROOT );
        if( lastWord.isEmpty() || lastWord.contains( ":" ) ) {
            return tags;
        }
        for( String tag : SEARCH_TAGS ) {
            if( tag.startsWith( lastWord ) ) {
                tags.add( new UserListEntry2( tag + ":", "", tag + ":", "", UserListEntry.UserListEntryType.Tag ) );
            }
        }
        return tags;
    }
}
