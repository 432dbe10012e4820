package com.inet.helpdesk.core.ticketview;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.HelpDeskServer;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.ticketview.TicketViewTree;
import com.inet.helpdesk.ticketview.standardviews.SharedWithMeTicketViewDefinition;
import com.inet.helpdesk.ticketview.standardviews.SupervisorTicketViewDefinition;
import com.inet.helpdesk.ticketview.subview.ResourceSubViewGrouping;
import com.inet.id.GUID;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.PrefilteredSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SubtractSearchExpression;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.net.URL;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Builds the global ticket search: a single view whose search is limited to the tickets the
 * account may see. The limit is derived from permissions, resource membership, supervisor rules
 * and sharings. It has no configuration, so the shared INSTANCE is used.
 */
@InternalApi
public class GlobalSearchViewDefinition implements TicketViewFactory {
    /**
     * Returned by getID, so this string is the view's identifier.
     */
    public static final String KEY = "globalticketsearch";
    /**
     * Instance of this Class. Only one instance is needed, because there is no different configuration.
     */
    public static final GlobalSearchViewDefinition INSTANCE = new GlobalSearchViewDefinition();

    @Override
    public String getID() {
        return KEY;
    }

    @Override
    public String getCategoryKey() {
        return TicketViewCategory.KEY_GLOBAL_SEARCH;
    }

    /**
     * Both arguments are ignored; every key and size get the same image.
     */
    @Override
    public URL getIconURL(String iconKey, int size) {
        return HelpDeskServer.class.getResource("images/ticketview/ticketsearch.png");
    }

    @Override
    public @Nonnull SearchCommand createSearchCommand(@Nonnull GUID accountID,
                                                      @Nonnull Locale locale,
                                                      @SuppressWarnings("unused") IndexSearchEngine<Integer> engine) {
        // Null only for a dispatcher who may read the tickets of all resources, outside the unread
        // view. Such an account is not restricted, so the command carries no expression.
        OrSearchExpression topOr = getGlobalSearchExpressionForAllVisibleTickets(accountID, locale, false);
        if (topOr == null) {
            return new SearchCommand(locale, new SearchExpression[0]);
        }

        return new SearchCommand(locale, new SearchExpression[]{topOr});
    }

    /**
     * The returned {@link OrSearchExpression} does not contain all tickets that will be visible.
     * It is missing the sharing tickets (tickets with setting specialaccess and whom the current user is in the
     * list of accounts with extra permission).
     * If an expression with that is needed use {@link GlobalSearchViewDefinition#getGlobalSearchExpressionForAllVisibleTickets(GUID, Locale, boolean)}
     * instead!
     * 
     * @param accountID to get the search expression for accessible end user tickets
     * @param locale of the user
     * @param forUnreadView flag if we want the exclude tickets with special access because they are searched extra
     * @return the search expression or null if no restriction of the visible tickets is needed
     */
    public static @Nullable SearchExpression getGlobalSearchExpressionWithoutAdditionaSharings(@Nonnull GUID accountID,
                                                                                               @Nonnull Locale locale,
                                                                                               boolean forUnreadView) {
        // The permission checks below take no account argument, so they run inside this scope to
        // evaluate accountID. Try-with-resources closes the scope on every return path.
        try (UserAccountScope scape = UserAccountScope.create(accountID)) {
            boolean isDispatcher = SystemPermissionChecker.checkAccess(HdPermissions.DISPATCHER);
            if (!SystemPermissionChecker.checkAccess(HdPermissions.TICKET_RESOURCES_READ)) {
                // No permission to read the tickets of all resources

                HashSet<GUID> resources = ResourceSubViewGrouping.getResourceIDs(accountID);

                // May be null; it is only added to an expression when present.
                SearchExpression supervisor = SupervisorTicketViewDefinition.createSearchExpression(accountID, locale);

                SearchExpression searchExpression;
                // Plain end user: not a dispatcher and member of no resource. Only own tickets and
                // supervisor tickets apply.
                if (!isDispatcher && resources.size() == 0) {
                    AndSearchExpression and = new AndSearchExpression();
                    and.add(new SearchCondition("ownerid",
                                                SearchCondition.SearchTermOperator.Equals,
                                                accountID.toString()));
                    // Conditions added by this call join the owner match in the same AND, so they
                    // can only narrow it.
                    CustomTicketViewDefinition.addCondition_forEndUserFromTicketNumber(accountID, and);

                    if (supervisor != null) {
                        OrSearchExpression or = new OrSearchExpression();
                        or.add(and);
                        or.add(supervisor);
                        searchExpression = or;
                    } else {
                        searchExpression = and;
                    }

                    // In the unread view an end user's tickets are judged only by the end-user
                    // unread state.
                    searchExpression = wrapWithAndIf(forUnreadView, searchExpression, TicketViewTree.UNREAD_ENDUSER);
                } else {
                    // Dispatcher or resource member: own tickets, supervisor tickets and the
                    // tickets handled as supporter. supporterTickets is only reached here, so
                    // isDispatcher is true or resources is non-empty.
                    OrSearchExpression or = new OrSearchExpression();

                    or.add(new SearchCondition("ownerid",
                                               SearchCondition.SearchTermOperator.Equals,
                                               accountID.toString()));
                    if (supervisor != null) {
                        or.add(supervisor);
                    }

                    // A ticket can match both as own ticket and as supporter ticket. The supporter
                    // role wins: the end-user branch subtracts supporter tickets, so each ticket
                    // is judged by exactly one unread state.
                    if (forUnreadView) {
                        AndSearchExpression and = and(or, TicketViewTree.UNREAD_ENDUSER);
                        and.add(new SubtractSearchExpression(supporterTickets(isDispatcher, resources)));
                        OrSearchExpression unread_or = new OrSearchExpression();
                        unread_or.add(and);
                        // supporterTickets is built again rather than reusing the instance already
                        // placed in the subtraction.
                        unread_or.add(and(supporterTickets(isDispatcher, resources), TicketViewTree.UNREAD_SUPPORTER));
                        or = unread_or;
                    } else {
                        or.add(supporterTickets(isDispatcher, resources));
                    }

                    searchExpression = or;
                }

                return searchExpression;
            } else {
                // supporter search
                if (isDispatcher) {
                    // A dispatcher who may read all resources sees every ticket. Null means no
                    // restriction; the unread view only needs the supporter unread state.
                    if (forUnreadView) {
                        return TicketViewTree.UNREAD_SUPPORTER;
                    }
                    return null;
                }

                // Supporter who may read all resources but is not a dispatcher.
                OrSearchExpression or = new OrSearchExpression();
                // Tickets that are not dispatched yet
                or.add(wrapWithAndIf(forUnreadView,
                                     new SearchCondition("dispatchingreastepid",
                                             SearchCondition.SearchTermOperator.StartsWith,
                                             ""),
                                     TicketViewTree.UNREAD_SUPPORTER));
                // Tickets owned by me
                SearchExpression ownUnDispatchedTickets = new SearchCondition("ownerid",
                                                                              SearchCondition.SearchTermOperator.Equals,
                                                                              accountID.toString());
                // In the unread view own tickets count only with the end-user unread state and a
                // null dispatchingreastepid. Outside it every ticket owned by accountID matches.
                or.add(wrapWithAndIf(forUnreadView,
                                     ownUnDispatchedTickets,
                                     and(TicketViewTree.UNREAD_ENDUSER,
                                         new SearchCondition("dispatchingreastepid",
                                                             SearchCondition.SearchTermOperator.Equals,
                                                             null))));
                return or;
            }
        }
    }

    /**
     * Create a {@link OrSearchExpression} for all tickets that will be visible for end users.
     * This contains the tickets created by the end user and tickets with setting specialaccess if the end user is in
     * the list of accounts with extra permission.
     *
     * @param accountID to get the search expression for accessible end user tickets
     * @param locale of the user
     * @param forUnreadView true if we want the tickets that are not already read part of it
     * @return search expression for tickets that will be visible for the end user with this end user account id
     */
    public static @Nullable OrSearchExpression getGlobalSearchExpressionForAllVisibleTickets(@Nonnull GUID accountID,
                                                                                             @Nonnull Locale locale,
                                                                                             boolean forUnreadView) {

        SearchExpression searchExpression = getGlobalSearchExpressionWithoutAdditionaSharings(accountID, locale,
                                                                                              forUnreadView);
        // Without a restriction every ticket is already visible, so sharings are not added either.
        if (searchExpression == null) {
            return null;
        }
        OrSearchExpression topOr = new OrSearchExpression();
        topOr.add(searchExpression);

        // Tickets shared with the account are added on top of the base expression. With
        // forUnreadView they are filtered by the flag passed here.
        topOr.add(SharedWithMeTicketViewDefinition.getSharedTickets(accountID, forUnreadView));
        return topOr;
    }

    /**
     * Tickets seen as supporter. A dispatcher gets tickets with a null dispatchingreastepid;
     * resource members get tickets of their resources. Non-dispatchers lose tickets with a null
     * dispatchingreastepid even inside their resources. Callers ensure at least one condition is
     * added to the OR.
     */
    private static SearchExpression supporterTickets(boolean isDispatcher, Set<GUID> resources) {
        OrSearchExpression or = new OrSearchExpression();
        if (isDispatcher) {
            or.add(new SearchCondition("dispatchingreastepid", SearchCondition.SearchTermOperator.Equals, null));
        }
        if (resources.size() > 0) {
            or.add(new SearchCondition("resourceid", SearchCondition.SearchTermOperator.IN, resources));
        }
        return wrapWithAndIf(!isDispatcher,
                             or,
                             new SubtractSearchExpression(new SearchCondition("dispatchingreastepid",
                                                                              SearchCondition.SearchTermOperator.Equals,
                                                                              null)));
    }

    /**
     * Returns currentExpression unchanged when condition is false, otherwise a new AND of both.
     */
    private static SearchExpression wrapWithAndIf(boolean condition,
                                                  SearchExpression currentExpression,
                                                  SearchExpression extraExpression) {
        if (condition) {
            return and(currentExpression, extraExpression);
        } else {
            return currentExpression;
        }
    }

    /**
     * Creates a new AND on every call and keeps the argument order.
     */
    private static AndSearchExpression and(SearchExpression... expr) {
        AndSearchExpression andSearchExpression = new AndSearchExpression();
        for (SearchExpression s : expr) {
            andSearchExpression.add(s);
        }
        return andSearchExpression;
    }

    /**
     * Get an expression for the unread tickets the given user can see. The unread state of tickets is calculated
     * differently for each user and depends on the tickets.
     *
     * @param allTicketsFromCurrentNode The tickets that should be search. This can be a single ticket or the tickets
     *            from a server view like "my tickets", etc
     * @param accountID the id of the account that wants to know if the tickets are unread
     * @param locale the locale of the user
     * @return expression for the tickets that are unread for the given user
     */
    public static SearchExpression getExpressionForUnreadTickets(Set<Integer> allTicketsFromCurrentNode,
                                                                 GUID accountID,
                                                                 Locale locale) {
        // Wraps the ticket ids so they can be intersected with the visibility expression.
        return getExpressionForUnreadTickets(new PrefilteredSearchExpression(allTicketsFromCurrentNode),
                                             accountID,
                                             locale);
    }

    /**
     * Get an expression for the unread tickets the given user can see. The unread state of tickets is calculated
     * differently for each user and depends on the tickets.
     *
     * @param allTicketsFromCurrentNode The tickets that should be search. This can be a single ticket or the tickets
     *            from a server view like "my tickets", etc
     * @param accountID the id of the account that wants to know if the tickets are unread
     * @param locale the locale of the user
     * @return expression for the tickets that are unread for the given user
     */
    public static SearchExpression getExpressionForUnreadTickets(@Nonnull PrefilteredSearchExpression allTicketsFromCurrentNode,
                                                                 GUID accountID,
                                                                 Locale locale) {
        // With forUnreadView true the visibility expression is never null, because the unread
        // dispatcher case returns UNREAD_SUPPORTER instead. The AND therefore always has two
        // parts.
        return and(allTicketsFromCurrentNode,
                   getGlobalSearchExpressionForAllVisibleTickets(accountID, locale, true));
    }
}
