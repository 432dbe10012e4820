/*
 * Searches active, unlocked users for a typed term and returns one page of email entries for an
 * address picker. Each valid address of a matching user becomes its own entry, and an optional
 * custom value typed by the user is placed first. Entries are kept only up to the requested target
 * size, but all of them are counted. The response holds the slice from the current size to the
 * target, the total count and the request number sent back unchanged.
 */
package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.plugins.ticketlist.api.data.EmailUser;
import com.inet.helpdesk.plugins.ticketlist.server.data.GetEmailRequestData;
import com.inet.helpdesk.plugins.ticketlist.server.data.GetEmailResponseData;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SearchID;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.fields.EmailAddressHelper;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroups.user.search.SearchTagActive;
import com.inet.usersandgroups.user.search.SearchTagLocked;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.List;

public class GetEmail extends AbstractTicketListHandler<GetEmailRequestData, GetEmailResponseData>
{

    /**
     * The user search may return up to twice this number of hits.
     */
    private static final int MAX_ENTRIES = 10000;

    private static final ConfigValue<Integer> USER_ACCESS_FILTER = new ConfigValue<>( HDConfigKeys.USER_ACCESS_FILTER );

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName()
    {
        return "applyaction_getemail";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected GetEmailResponseData handleRequest( HttpServletRequest request, HttpServletResponse response, GetEmailRequestData input, UserAccount currentUser )
        throws ClientMessageException, ServerDataException
    {

        // The search ID combines the method name, the HTTP session ID and the client's optional
        // search ID, so each session and client search keeps its own ID.
        SearchID searchID = new SearchID(
                                                                        getMethodName() + "_" + request.getSession().getId() + (input.getSearchID() != null ? input.getSearchID() : "") );
        ArrayList<SearchExpression> boostingExpressions = new ArrayList<>();
        ArrayList<SearchExpression> additionalExpressions = new ArrayList<>();

        additionalExpressions.add( new SearchCondition( "active", SearchCondition.SearchTermOperator.Equals, SearchTagActive.valueAsString( true ) ) );
        additionalExpressions.add( new SearchCondition( "locked", SearchCondition.SearchTermOperator.Equals, SearchTagLocked.valueAsInt( false ) ) );
        additionalExpressions.add( new SearchCondition( "email", SearchCondition.SearchTermOperator.StartsWith, "" ) );

        UserManager manager = UserManager.getInstance();
        // The search runs as the user manager's searchAsUser with the active, unlocked and email
        // conditions, and no boosting expressions.
        SearchResult<GUID> searchResult = manager.searchAsUser( input.getSearchTerm(), additionalExpressions, boostingExpressions, MAX_ENTRIES * 2, searchID );
        // An empty result that is only partial gives a null response instead of an empty page.
        if (searchResult.getEntries().isEmpty() && searchResult.isPartialResult())
        {
            return null;
        }

        ArrayList<EmailUser> userEmailEntries = new ArrayList<>();

        int currentSize = input.getCurrentSize();
        int totalCount = 0;

        // add custom entry if it is valid
        if (!StringFunctions.isEmpty( input.getSearchTerm() ) &&
            !StringFunctions.isEmpty( input.getCustomvalue() ))
        {
            // The custom value is added only when a search term is also present; it has no user
            // ID, is shown HTML-encoded inside a span, and counts toward the total.
            userEmailEntries.add( new EmailUser( null, input.getCustomvalue(), "<span>" + StringFunctions.encodeHTML( input.getCustomvalue() ) + "</span>", null, input.getCustomvalue() ) );
            totalCount++;
        }
        // add all valid entries
        int end = input.getTargetSize();
        for ( SearchResultEntry<GUID> searchEntry : searchResult.getEntries() )
        {
            UserAccount userAccount = manager.getUserAccount( searchEntry.getId() );
            // Users without an email value are skipped, and the helper drops addresses it does not
            // consider valid.
            String value = userAccount.getValue( UsersAndGroups.FIELD_EMAIL );

            if (value == null)
            {
                continue;
            }

            List<String> validEmailAddresses = EmailAddressHelper.get().getValidEmailAddressesFrom( value );
            if (validEmailAddresses.isEmpty())
            {
                continue;
            }

            for ( String email : validEmailAddresses )
            {
                // Addresses beyond the target size are only counted, so the list never holds more
                // than the target size.
                if (userEmailEntries.size() < end)
                {
                    userEmailEntries.add( new EmailUser( userAccount.getID(), userAccount.getDisplayName(),
                                                         searchEntry.getFirstResultLine(),
                                                         searchEntry.getSecondResultLine(), email ) );
                }
                totalCount++;
            }
        }
        // The list size always equals min(target, total), so the slice stays in range. Example:
        // target 50, total 30 and current 20 give end 30 and entries 20 to 29; a current size of
        // 40 is cut to 30 and gives an empty page.
        end = Math.min( end, totalCount );
        if (currentSize > end)
        {
            currentSize = end;
        }
        return new GetEmailResponseData( userEmailEntries.subList( currentSize, end ), totalCount,
                                         input.getRequestNumber() );
    }
}
