package com.inet.helpdesk.core.ticketview;

import com.inet.helpdesk.core.ticketmanager.SlaveInfo;
import com.inet.helpdesk.core.ticketview.subview.SubView;
import com.inet.id.GUID;
import com.inet.plugin.NamedExtension;
import com.inet.search.command.SearchCommand;
import com.inet.search.index.IndexSearchEngine;

import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * All grouping definition have an identifier, its key. Only with that key the grouping can be identified on the
 * client side and during deserialization.
 * The same definition can be used by multiple factories, but the call is mostly without factory, so if the
 * distinction factory matters don't use the same grouping definition instance for multiple factories.
 */
public interface SubViewGroupingDefinition extends NamedExtension {

    /**
     * Use the key from this definition as name.
     * @return key
     * @see SubViewGroupingDefinition#getKey() {@inheritDoc}
     */
    @Override
    default String getExtensionName() {
        // The extension name equals the key. TicketViewDefinition.getIconURL relies on this when
        // it looks a grouping up by name with getSubViewGroupingKey.
        return getKey();
    }

    /**
     * This key is used to identify this grouping. Only with this key deserialization can work.
     * @return key
     */
    @Nonnull
    String getKey();

    /**
     * The related field key of this grouping.
     * @return field key
     */
    @Nonnull
    String getRelatedFieldKey();

    /**
     * @return the name of the grouping
     */
    @Nonnull
    String getDisplayName();

    /**
     * @return the description for the grouping
     */
    @Nonnull
    String getDescription();

    /**
     * Create the sub view structure for this grouping definition and factory.
     * @param factory the factory of the view that uses this definition
     * @param accountID the id of the account that wants to know the view structure
     * @param locale the locale to use. Only used when the value or name of the items depends on the locale.
     *               Depends on the implementation of the grouping.
     * @param unreadTickets The tickets that are unread in the search result of the view. This can be used
     *                      to add the unread markers to the view structure.
     * @param context a new context that is related to this grouping evaluation
     * @return the sub view nodes or null if there is no sub view structure
     */
    @Nullable
    List<SubView<?>> getSubViews(@Nonnull TicketViewFactory factory,
                                 @Nonnull GUID accountID,
                                 Locale locale,
                                 @Nonnull Set<Integer> unreadTickets,
                                 @Nonnull TicketViewSearchEvaluationContext context);


    /**
     * Append the information that the search evaluation happens for this grouping to the search command.
     * The evaluation can detect if the sub node structure or the window state (for child nodes) can be partially
     * updated.
     * @param searchCommand the search command to append this information to
     */
    void appendMarker(@Nonnull SearchCommand searchCommand);

    /**
     * Patch the search command so we can calculate the updates for this grouping.
     * @param subView null or the loaded sub structure for this grouping
     * @param viewSearchCommand the command of the view to patch (just the view not the combination with this view)
     * @param accountID the account id to use for this patch if the update depends on the account related data
     * @param context the context for this evaluation
     */
    void patchSearchCommand(Object subView,
                            @Nonnull SearchCommand viewSearchCommand,
                            @Nonnull GUID accountID,
                            @Nonnull TicketViewSearchEvaluationContext context);

    /**
     * This calculates the state of each subview node in the structure that was calculated
     * with
     * {@link #getSubViews(TicketViewFactory, GUID, Locale, Set, TicketViewSearchEvaluationContext)} and appends them
     * to the given state.
     * Before this call the object is still empty and no other states are appended.
     *
     * @param state the state to append all states of the subview structure
     * @param factory the ticket view factory of this {@link TicketViewState}
     * @param accountID the accountID of the user
     * @param unreadTickets a set with unread ticket ids
     * @param dispatchedTickets null if all tickets are dispatched in the context of this view or otherwise a list with
     *                          all tickets that are dispatched.
     * @param context the context to fetch the subview structure for the grouping. If getSubViews would have to calculate
     *                the structure during this call this can have an performance impact.
     * @param searchEngine the active search engine
     * @param slaveSearchEngine will be used to convert slave tickets to bun tickets when calculate the unread counts
     */
    void appendSubViewStates(TicketViewState state,
                             @Nonnull TicketViewFactory factory,
                             @Nonnull GUID accountID,
                             @Nonnull Set<Integer> unreadTickets,
                             @Nullable Set<Integer> dispatchedTickets,
                             @Nonnull TicketViewSearchEvaluationContext context,
                             IndexSearchEngine<Integer> searchEngine,
                             @Nullable IndexSearchEngine<SlaveInfo> slaveSearchEngine);

    /**
     * Get a search definition that the ticket search view can use to switch between tickets when the tickets are
     * selected.
     *
     * @param changedFactory optional factory that is used to extract extra variables for special searches
     * @param subViewId the grouping dependend subviewid that is used to identify the subview node
     * @param groupingField optional additional field to filter more precise (e.g. assignedto in status grouping)
     * @return a factory or null if this grouping does not support switching tickets or cannot calculate independent
     *         states for its nodes
     */
    @Nullable
    TicketViewSearchCommandFactory getSearchCommandFactory( TicketViewSearchCommandFactory changedFactory,@Nonnull String subViewId, @Nonnull String groupingField);

    /**
     * Get the standard icon of this view. The state icon is not included.
     *
     * @param iconKey the key in icon databaes
     * @param size the size of the icon
     * @return URL of the icon or null if there is no special icon
     */
    default @Nullable URL getIconURL(String iconKey, int size) {
        // Null means no special icon; the default icon of TicketViewFactory then also yields null.
        return null;
    }

    /**
     * The meta data version can be used to identify what version of the factory was used to create this. The default
     * value is 0 and you only have to overwrite the method if you want this information.
     * @return the to save version
     */
    default int getMetaDataVersion() {
        // TicketViewFactory.getMetaDataVersion adds this value to its own flag offsets. Changing
        // it changes the stored version of every factory using this grouping.
        return 0;
    }

    /**
     * Get a preconfigured default search phrase.
     * @return a phrase or null if there is no default search phrase
     */
    default String getPreconfiguredDefaultSearchPhrase() {
        // Null means the grouping supplies no default phrase.
        return null;
    }

    /**
     * Get a preconfigured default view name.
     *
     * @return the name or null if there is no default name
     */
    default String getPreconfiguredDefaultViewName() {
        return null;
    }

    /**
     * @return true if the tokenize field for the grouping values should be shown
     */
    default boolean supportsTokenizeGroupingValues() {
        return false;
    }

    /**
     * Set this to true if the grouping supports that tickets can only be in one node. If this grouping is not active
     * or should not do it this methods returns false.
     *
     * @return true if the grouping use tickets only in one node at a time
     */
    default boolean supportsHideSubnodeTickets() {
        // Return true only if the grouping can keep each ticket in a single node.
        return false;
    }
}
