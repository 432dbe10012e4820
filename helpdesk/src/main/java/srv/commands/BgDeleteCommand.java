/*
 * Clears the group field of every user assigned to a deleted group. setInt stores the group id as
 * the single parameter; execute then searches all users whose group field equals that id, with no
 * result limit, and writes the field's default value to each of them. Calling execute before
 * setInt raises an SQLException.
 */
package srv.commands;

import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.user.fields.FieldGroupID;
import com.inet.id.GUID;
import com.inet.jj.srv.JavaCommand;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserManager;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;

public class BgDeleteCommand extends JavaCommand {

    public static final String KEY = "BgDelete";

    /**
     * Null until setInt accepts index 1.
     */
    private Integer groupID;

    @Override
    public void setInt(final int paramterIndex, final int x) throws SQLException {
        // Only index 1 exists; any other index, such as 2, raises an SQLException.
        if (paramterIndex == 1) {
            groupID = x;
        } else {
            throw new SQLException("Parameter index out of range: " + paramterIndex + " (Number of parameters is " + 1
                    + ").");
        }
    }

    @Override
    public boolean execute() throws SQLException {
        if (groupID != null) {
            FieldGroupID field = HDUsersAndGroups.FIELD_GROUP_ID;
            UserManager userManager = UserManager.getInstance();
            // The id is matched as text, so group 7 matches the key value "7".
            SearchExpression searchCondition =
                    new SearchCondition(field.getKey(), SearchCondition.SearchTermOperator.KeyEquals, groupID.toString());
            SearchResult<GUID> searchResult =
                    userManager.search("", Arrays.asList(searchCondition), Collections.emptyList(), Integer.MAX_VALUE,
                                       null);

            // reset the group field of every user of the deleted group
            for (SearchResultEntry<GUID> entry : searchResult.getEntries()) {
                GUID accountID = entry.getId();
                // Carries only the group field, so the update passes just that one value.
                MutableUserData userData = new MutableUserData();
                userData.put(field, field.getDefaultValue());
                userManager.updateUserData(accountID, userData);
            }
            // Returns true even when no user matched.
            return true;
        } else {
            throw new SQLException("No value specified for parameter 1");
        }
    }
}
