/*
 * Groups tickets by ITIL master types in two levels: a node for each master type, and under each
 * type up to 100 nodes for the master tickets of that type that match the parent view's search.
 * Both levels filter by prefiltered ID expressions holding master tickets and the slave tickets
 * linked to them, computed through the ITIL link manager only when the IDs are requested.
 * patchSearchCommand filters from a live subview, while getSearchCommandFactory rebuilds the same
 * filters from a sub ID string such as itil3 or ticket42. Icon keys use the same prefixes and are
 * resolved by getIconURL.
 */
package com.inet.helpdesk.ticketview.subview;

import com.inet.helpdesk.core.data.ItilLinkManager;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketReader;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilManager;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilVO;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketview.SubViewGroupingDefinition;
import com.inet.helpdesk.core.ticketview.TicketViewFactory;
import com.inet.helpdesk.core.ticketview.TicketViewManager;
import com.inet.helpdesk.core.ticketview.TicketViewSearchCommandFactory;
import com.inet.helpdesk.core.ticketview.TicketViewSearchEvaluationContext;
import com.inet.helpdesk.core.ticketview.subview.SimpleSubViewGrouping;
import com.inet.helpdesk.core.ticketview.subview.SubView;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.command.PrefilteredSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.command.SearchExpression;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Grouping by master ITIL types and their master tickets.
 */
public class ItilMasterSubViewGrouping extends SimpleSubViewGrouping {

    /**
     * Single instance of the grouping.
     */
    @Nonnull
    public static final ItilMasterSubViewGrouping INSTANCE = new ItilMasterSubViewGrouping();

    /**
     * Set on first use by getItilLinkManager and kept for later calls.
     */
    private static ItilLinkManager itilLinkManager;

    public ItilMasterSubViewGrouping() {
        super("itilmaster");
    }

    @Override
    public @Nonnull String getRelatedFieldKey() {
        return "itilid";
    }

    @Override
    public String getDisplayName() {
        return Tickets.MSG.getMsg("primaryItilTickets");
    }

    @Override
    public String getDescription() {
        return Tickets.MSG.getMsg("primaryItilTickets.view.description");
    }

    @Override
    public List<SubView<?>> getSubViews(@Nonnull TicketViewFactory parent, @Nonnull GUID accountID,
                                        Locale locale, @Nonnull Set<Integer> ticketIDs,
                                        @Nonnull TicketViewSearchEvaluationContext searchContext) {
        // Ticket nodes were attached to a type node when the top level was built, so they are
        // returned as they are. This is null for a type with no matching tickets.
        if (parent instanceof ItilMasterTypeSubView) {
            return ((ItilMasterTypeSubView)parent).getSubViews();
        }

        // evaluate the parent command
        TicketReader ticketReader = TicketManager.getReader();
        SearchCommand parentCommand;
        // A subview parent is evaluated within the search context, and a plain view is evaluated
        // without it.
        if (parent instanceof SubView) {
            parentCommand = ((SubView<?>)parent).createSearchCommand(accountID, locale, ticketReader.getSearchEngine(), searchContext);
        } else {
            parentCommand = parent.createSearchCommand(accountID, locale, ticketReader.getSearchEngine());
        }
        // Without a parent command there is nothing to narrow the master tickets by, so no
        // subviews are offered.
        if (parentCommand == null) {
            return null;
        }
        // Found ticket IDs are passed through convertToBunIdsIfNeeded only for supporter accounts.
        boolean showBunId = HDUsersAndGroups.isSupporter(UserManager.getInstance().getUserAccount(accountID));
        List<SubView<?>> subViews = new ArrayList<>();
        try (UserAccountScope scope = UserAccountScope.create(accountID)) {
            // Only ITIL entries marked as master type become nodes, keyed by ID, and they are read
            // inside a scope for the account.
            Map<Integer, ItilVO> itilMap = ItilManager.getInstance()
                    .getAll(false)
                    .stream()
                    .filter(ItilVO::isMasterType)
                    .collect(Collectors.toMap(ItilVO::getId, i -> i));
            for (ItilVO itilVO : itilMap.values()) {
                ItilMasterTypeSubView master = new ItilMasterTypeSubView(parent, itilVO);

                subViews.add(master);
                // The tickets of each type are those with this itilid that also meet all the
                // parent conditions.
                SearchCommand command = new SearchCommand(locale,
                        "itilid",
                        SearchTermOperator.Equals, Integer.valueOf(itilVO.getId()));
                // add the conditions of the parent
                command.getSearchExpression().addAll(parentCommand.getSearchExpression());
                Set<Integer> ticketIDs2 = new HashSet<>(searchContext.simpleSearch(ticketReader.getSearchEngine(), command));
                if (showBunId) {
                    TicketViewManager.getInstance().convertToBunIdsIfNeeded(ticketReader.getSlaveInfoEngine(), ticketIDs2, accountID);
                }
                // add all master tickets of each type
                for (int itilMasterTicketID : ticketIDs2) {
                    // Caps each type at 100 ticket nodes. The set has no defined order, so which
                    // tickets are kept does not depend on their names, and sorting happens only
                    // afterwards. The null check covers a type whose first ticket has not been
                    // added yet.
                    if (master.getSubViews() != null && master.getSubViews().size() >= 100) {
                        // too many subviews: skip
                        break;
                    }
                    TicketVO ticketVO = ticketReader.getTicket(itilMasterTicketID);
                    // IDs that the reader cannot resolve to a ticket are left out.
                    if (ticketVO == null) {
                        continue;
                    }
                    // A ticket node's value is a TicketID, so patchSearchCommand takes the ticket
                    // branch for it. Its icon key is ticket followed by the status ID, which
                    // getIconURL resolves to a status icon. Example: ticket 42 with status 3 shows
                    // as #42 plus its subject, with key ticket3.
                    String displayName = "#" + ticketVO.getID() + " " + ticketVO.getSubject();
                    String iconKey = "ticket" + ticketVO.getStatusID();
                    String description = null;
                    SubView<TicketID> ticketSubView = new SubView<>(parent, INSTANCE,
                                                                    new TicketID(ticketVO.getID()), displayName,
                                                                    description, iconKey);
                    master.addSubView(ticketSubView);
                }
                if (master.getSubViews() != null) {
                    master.getSubViews().sort((a, b) -> String.CASE_INSENSITIVE_ORDER.compare(a.getDisplayName(), b.getDisplayName()));
                }
            }
        }
        // Type nodes are sorted by name, case-insensitively, like the ticket nodes inside each
        // type.
        subViews.sort((a, b) -> String.CASE_INSENSITIVE_ORDER.compare(a.getDisplayName(), b.getDisplayName()));
        return subViews;
    }

    @Override
    public void appendMarker(SearchCommand command) {
        SearchCondition itilMaster = new SearchCondition("itilid",
                                                         SearchTermOperator.StartsWith,
                                                         "");
        // The empty StartsWith condition on itilid becomes a condition of the command only when
        // its search expression is empty. Otherwise it is added as a boosting expression next to
        // the existing conditions.
        if (command.getSearchExpression().isEmpty()) {
            command.getSearchExpression().add(itilMaster);
        } else {
            command.addBoostingExpression(itilMaster);
        }
        // Subject and statusid are the fields that getSubViews reads for each master ticket's
        // display name and icon key.
        command.addBoostingExpression(new SearchCondition("subject",
                                                          SearchTermOperator.StartsWith,
                                                          ""));
        command.addBoostingExpression(new SearchCondition("statusid",
                                                          SearchTermOperator.StartsWith,
                                                          ""));

    }

    @Override
    public void patchSearchCommand(Object id, @Nonnull SearchCommand parentCommand, @Nonnull GUID accountID, @Nonnull TicketViewSearchEvaluationContext searchContext) {
        PrefilteredSearchExpression prefilteredSearchExpression;
        // Type nodes carry an ItilMasterTypeID and ticket nodes carry a TicketID, and each kind
        // gets its own prefiltered expression.
        if (id instanceof ItilMasterTypeID) {
            int itilMasterTypeID = ((ItilMasterTypeID)id).getID();
            prefilteredSearchExpression = createPrefilteredIDsOfItilMasterType(accountID,
                                                               parentCommand,
                                                               itilMasterTypeID,
                                                               searchContext);
        } else {
            int itilMasterTicketID = ((TicketID)id).getID();
            prefilteredSearchExpression = createPrefilteredIDsOfItelMasterTicket(itilMasterTicketID);
        }
        // Inserted at index 0 so that the ID prefilter comes ahead of the parent conditions. For a
        // type node, createPrefilteredIDsOfItilMasterType has already copied those conditions, so
        // the inserted expression does not take part in its own inner search.
        parentCommand.getSearchExpression().add(0, prefilteredSearchExpression);
    }

    @Override
    public TicketViewSearchCommandFactory getSearchCommandFactory(TicketViewSearchCommandFactory parentFactory,
                                                                  @Nonnull String fullID,
                                                                  @Nonnull String subID) {
        PrefilteredSearchExpression exp = null;
        try {
            // The sub ID is the prefix form that the toString methods of the two ID classes
            // produce: itil or ticket followed by a number. Example: itil3 gives a factory for
            // type 3, and ticket42 gives a filter for ticket 42 and its slaves.
            if (subID.startsWith(ItilMasterTypeID.PREFIX)) {
                int itilMasterTypeID = Integer.parseInt(subID.substring(ItilMasterTypeID.PREFIX.length()));
                return createSearchCmdFactoryForItilMasterType(parentFactory, fullID, itilMasterTypeID);
            } else if (subID.startsWith(TicketID.PREFIX)) {
                int itilMasterTicketID = Integer.parseInt(subID.substring(TicketID.PREFIX.length()));
                exp = createPrefilteredIDsOfItelMasterTicket(itilMasterTicketID);
            }
        } catch (NumberFormatException e) {
            // bad ID
        }
        // An unknown prefix or a number that cannot be parsed leaves exp null. The result is then
        // restricted to a filter holding only the ID -1 instead of being left unfiltered.
        if (exp == null) {
            exp = new PrefilteredSearchExpression(Collections.singletonList(-1));
        }
        return createSearchCmdFactory(parentFactory,
                                      fullID,
                                      exp);

    }

    /**
     * Looks up the ItilLinkManager from the plugin manager once and caches it in the static field.
     */
    private static @Nonnull ItilLinkManager getItilLinkManager() {
        if (itilLinkManager == null) {
            itilLinkManager = ServerPluginManager.getInstance().getSingleInstance(ItilLinkManager.class);
        }
        return itilLinkManager;
    }

    /**
     * Create a prefiltered expression containing the IDs of all master tickets of a given master ITIL type
     * that are within the results of the parent command, together with the IDs of their linked slave tickets
     *
     * @param accountID
     *            the ID of the user account for which the search should be evaluated
     * @param parentCommand
     *            the command containing the parent conditions
     * @param itilMasterTypeID
     *            the ID of the master ITIL type
     * @param searchContext
     *            the context in which the parent command should be evaluated
     * @return the prefiltered expression
     */
    private PrefilteredSearchExpression createPrefilteredIDsOfItilMasterType(GUID accountID,
                                                                             SearchCommand parentCommand,
                                                                             int itilMasterTypeID,
                                                                             TicketViewSearchEvaluationContext searchContext) {
        // The parent conditions are copied now, before patchSearchCommand or the factory inserts
        // the returned expression into that same list. Without the copy, the later search would
        // contain this expression and call its own getIDs.
        ArrayList<SearchExpression> parentConditions = new ArrayList<>(parentCommand.getSearchExpression());
        Locale locale = parentCommand.getLocale();
        // Built with null IDs and with isEmpty forced to false, so the IDs are produced only when
        // getIDs is called. Each call runs the search again with the captured account, locale and
        // context.
        return new PrefilteredSearchExpression(null) {

            @Override
            public boolean isEmpty() {
                return false;
            }

            @Override
            public Collection<?> getIDs() {
                try (UserAccountScope scope = UserAccountScope.create(accountID)) {
                    // Master tickets of the type are found with the parent conditions added,
                    // inside a scope for the account.
                    SearchCommand command = new SearchCommand(locale,
                                                              "itilid",
                                                              SearchTermOperator.Equals, Integer.valueOf(itilMasterTypeID));
                    command.getSearchExpression().addAll(parentConditions);
                    // search all master tickets within the given master ITIL type
                    Set<Integer> ticketIDs = searchContext.simpleSearch(TicketManager.getReader().getSearchEngine(), command);
                    ItilLinkManager itilLinkManager = getItilLinkManager();
                    Set<Integer> slaveTicketIDs = new HashSet<>();
                    // Each master ticket is kept together with all slaves linked to it, and the
                    // set merges slaves shared by several masters.
                    for (int itilMasterTicketID : ticketIDs) {
                        // add the master ticket and its linked slaves
                        Set<Integer> subIDS = itilLinkManager.getItilSlavesLinkedTo(itilMasterTicketID);
                        slaveTicketIDs.add(itilMasterTicketID);
                        slaveTicketIDs.addAll(subIDS);
                    }
                    return slaveTicketIDs;
                }
            }
        };
    }

    /**
     * Builds the parent's command and puts the master type filter in front of it, evaluated
     * against that command with a new search context. A null command from the parent is returned
     * unchanged.
     */
    private TicketViewSearchCommandFactory createSearchCmdFactoryForItilMasterType(TicketViewSearchCommandFactory parentFactory,
                                                                                   @Nonnull String fullID,
                                                                                   int itilMasterTypeID) {
        return new TicketViewSearchCommandFactory() {

            @Override
            public @Nonnull String getID() {
                return fullID;
            }

            @Override
            public SearchCommand createSearchCommand(@Nonnull GUID accountID, @Nonnull Locale locale,
                                                     @Nonnull IndexSearchEngine<Integer> engine) {
                SearchCommand cmd = parentFactory.createSearchCommand(accountID, locale, engine);
                if (cmd != null) {
                    PrefilteredSearchExpression allTicketIDs = createPrefilteredIDsOfItilMasterType(accountID,
                                                                                                    cmd,
                                                                                                    itilMasterTypeID,
                                                        new TicketViewSearchEvaluationContext());
                    cmd.getSearchExpression().add(0, allTicketIDs);
                }
                return cmd;
            }
        };
    }

    /**
     * Works like the master type factory, but with a filter fixed in advance, used for ticket sub
     * IDs and for sub IDs that cannot be read.
     */
    private TicketViewSearchCommandFactory createSearchCmdFactory(TicketViewSearchCommandFactory parentFactory,
                                                                  @Nonnull String fullID,
                                                                  PrefilteredSearchExpression prefilteredExpression) {
        return new TicketViewSearchCommandFactory() {

            @Override
            public @Nonnull String getID() {
                return fullID;
            }

            @Override
            public SearchCommand createSearchCommand(@Nonnull GUID accountID, @Nonnull Locale locale,
                                                     @Nonnull IndexSearchEngine<Integer> engine) {
                SearchCommand cmd = parentFactory.createSearchCommand(accountID, locale, engine);
                if (cmd != null) {
                    cmd.getSearchExpression().add(0, prefilteredExpression);
                }
                return cmd;
            }
        };
    }

    @Override
    public URL getIconURL(String iconKey, int size) {
        // Type keys carry the ITIL ID and ticket keys carry the status ID, as
        // ItilMasterTypeSubView and getSubViews set them. Example: itil3 gives the icon of ITIL
        // entry 3, and ticket5 the icon of status 5. Empty keys, other prefixes and numbers that
        // cannot be parsed give null.
        if (StringFunctions.isEmpty(iconKey)) {
            return null;
        }
        try {
            if (iconKey.startsWith(ItilMasterTypeID.PREFIX)) {
                int id = Integer.parseInt(iconKey.substring(ItilMasterTypeID.PREFIX.length()));
                return ItilManager.getInstance().getIcon(id, size);
            } else if (iconKey.startsWith(TicketID.PREFIX)) {
                int id = Integer.parseInt(iconKey.substring(TicketID.PREFIX.length()));
                return StatusManager.getInstance().getIcon(id, size);
            }
        } catch (NumberFormatException e) {
            // just ignore
        }
        return null;
    }

    /**
     * The slave set is copied into a new set before the master ID is added, so the set from the
     * link manager is not changed. Each getIDs call asks the link manager again.
     */
    private PrefilteredSearchExpression createPrefilteredIDsOfItelMasterTicket(int itilMasterTicketID) {
        return new PrefilteredSearchExpression(null) {

            @Override
            public boolean isEmpty() {
                return false;
            }

            @Override
            public Collection<?> getIDs() {
                ItilLinkManager itilLinkManager = getItilLinkManager();
                Set<Integer> ticketIDs = new HashSet<>(itilLinkManager.getItilSlavesLinkedTo(itilMasterTicketID));
                ticketIDs.add(itilMasterTicketID);
                return ticketIDs;
            }
        };
    }

    /**
     * Id for master ticket.
     */
    private static class TicketID {
        private static final String PREFIX = "ticket";
        private final int id;

        public TicketID(int ticketID) {
            this.id = ticketID;
        }

        public int getID() {
            return id;
        }

        @Override
        public String toString() {
            // Gives ticket followed by the number, for example ticket42, which is the form
            // getSearchCommandFactory parses back.
            return PREFIX + id;
        }
    }

    /**
     * Id for master ITIL type.
     */
    private static class ItilMasterTypeID {
        private static final String PREFIX = "itil";
        private final int id;

        public ItilMasterTypeID(int itilID) {
            this.id = itilID;
        }

        public int getID() {
            return id;
        }

        @Override
        public String toString() {
            // Gives itil followed by the number, for example itil3, matching the type node's icon
            // key and the prefix that getSearchCommandFactory checks.
            return PREFIX + id;
        }
    }

    /**
     * The subviews associated with a master-ITIL type (the master groups) will have this type.
     */
    private static class ItilMasterTypeSubView extends SubView<ItilMasterTypeID> {
        /**
         * Null until addSubView adds the first ticket node, so callers check for null.
         */
        private List<SubView<?>> subViews;

        public ItilMasterTypeSubView(@Nonnull TicketViewFactory parent, ItilVO itil) {
            // The icon key is itil plus the ITIL ID, which getIconURL turns back into that entry's
            // icon.
            super(parent, ItilMasterSubViewGrouping.INSTANCE, new ItilMasterTypeID(itil.getId()), itil.getDisplayValue(),
                  itil.getInfo(), ItilMasterTypeID.PREFIX + itil.getId());
        }

        @Override
        public SubViewGroupingDefinition getSubViewGrouping() {
            return ItilMasterSubViewGrouping.INSTANCE;
        }

        public @Nullable List<SubView<?>> getSubViews() {
            return subViews;
        }

        public void addSubView(SubView<?> ticketSubView) {
            if (subViews == null) {
                subViews = new ArrayList<>();
            }
            subViews.add(ticketSubView);
        }
    }
}
