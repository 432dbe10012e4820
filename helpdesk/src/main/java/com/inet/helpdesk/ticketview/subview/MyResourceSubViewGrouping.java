package com.inet.helpdesk.ticketview.subview;

import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A grouping option for the sub view support.
 * this grouping option groups tickets by resource and additionally filters tickets which belongs to the resource(s)
 * which have the current supporter as assignee and only shows the subviews related to this resources.
 */
public class MyResourceSubViewGrouping extends ResourceSubViewGrouping
{
    /** the only instance of this subview grouping class. */
    public static final MyResourceSubViewGrouping INSTANCE = new MyResourceSubViewGrouping();

    /** The key for this subview grouping. */
    public static final String KEY = "myresourceid";

    /**
     * @see com.inet.helpdesk.core.ticketview.subview.SubViewGroupingDefinition#getKey()
     */
    @Override
    public String getKey()
    {
        // This key is distinct from the parent's "resourceid" key, so both groupings can be
        // offered side by side.
        return KEY;
    }

    @Override
    public @Nonnull String getRelatedFieldKey()
    {
        UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
        // Only a supporter gets the resource field as related field; any other current user gets
        // an empty string.
        return HDUsersAndGroups.isSupporter( userAccount ) ? "resourceid" : "";
    }

    /**
     * Do not show resources on their own (without help desk access).
     *
     * @param accountID The account id
     * @return always false
     */
    @Override
    boolean getReadRight( GUID accountID )
    {
        // Always false, so getSubViews never lists every indexed resource; it builds the list from
        // the user's own resources instead.
        return false;
    }

    /**
     * Get a ticket search expression for tickets the user has additional access to. This grouping shows no such
     * tickets, so the returned condition matches no ticket.
     *
     * @param resourcesOfCurrentView
     * @param accountID the UUID of the user
     * @return the filter expression
     */
    @Override
    protected SearchExpression expressionForTicketsWithAdditionalAccess( @Nullable Set<GUID> resourcesOfCurrentView, GUID accountID )
    {
        // A ticket whose status id is Integer.MIN_VALUE is taken to match no ticket, so no
        // resource is added through shared tickets.
        return new SearchCondition( Tickets.ATTRIBUTE_STATUS_ID.getKey(), SearchCondition.SearchTermOperator.Equals, Integer.valueOf( Integer.MIN_VALUE ) );
    }
}
