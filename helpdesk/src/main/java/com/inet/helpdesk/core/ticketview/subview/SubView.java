package com.inet.helpdesk.core.ticketview.subview;

import com.inet.helpdesk.core.ticketview.SubViewGroupingDefinition;
import com.inet.helpdesk.core.ticketview.TicketViewFactory;
import com.inet.helpdesk.core.ticketview.TicketViewSearchEvaluationContext;
import com.inet.id.GUID;
import com.inet.search.command.PrefilteredSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchExpression;
import com.inet.search.index.IndexSearchEngine;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * View for subgroups of ticket views.
 *
 */
public class SubView<ID> implements TicketViewFactory
{

    private final TicketViewFactory parent;

    private final SubViewGroupingDefinition subViewGrouping;

    private final ID id;

    private final String displayName;

    private final String description;

    private final String iconKey;

    /**
     * Constructor
     *
     * @param parent of this subview
     * @param subViewGrouping that defines the subview
     * @param id of the subview
     * @param displayName of the subview
     * @param description of the subview
     * @param iconKey of the subview
     */
    public SubView( @Nonnull TicketViewFactory parent, @Nonnull SubViewGroupingDefinition subViewGrouping,
                    ID id, String displayName, String description, String iconKey )
    {
        this.parent = parent;
        this.subViewGrouping = subViewGrouping;

        this.id = id;
        this.displayName = displayName;
        this.description = description;
        this.iconKey = iconKey;
    }

    @Nonnull
    @Override
    public String getID()
    {
        // The ID chains through all parents, for example parent "42" and child "high" give
        // "42.high".
        return parent.getID() + "." + getChildID();
    }

    /**
     * Gets the subfilter id
     *
     * @return the ID
     */
    public ID getChildID()
    {
        return id;
    }

    /**
     * The value to match the internal SearchIndex.
     *
     * @return the value
     */
    public Object getFilterID()
    {
        // By default the same as the child ID. It is passed to patchSearchCommand as the value to
        // match.
        return id;
    }

    @Override
    public String getDisplayName()
    {
        if( displayName == null )
        {
            // Never returns null, so callers such as the collator sort in
            // TicketFieldSubViewGrouping can compare display names directly.
            return "";
        }
        return displayName;
    }

    @Override
    public String getDescription()
    {
        return description;
    }

    @Override
    public String getIconKey()
    {
        return iconKey;
    }

    @Override
    public String getCategoryKey()
    {
        return parent.getCategoryKey();
    }

    @Override
    public SearchCommand createSearchCommand( @Nonnull GUID accountID, @Nonnull Locale locale,
                                              @Nonnull IndexSearchEngine<Integer> ticketIndex )
    {
        // Uses a fresh default evaluation context.
        return createSearchCommand( accountID, locale, ticketIndex, new TicketViewSearchEvaluationContext() );
    }

    /**
     * Create the search command from the given ticket index to find the stored tickets.
     *
     * @param accountID user-id for which to create the command
     * @param locale locale for which to find the messages
     * @param ticketIndex which if necessary could be used to become information about the ticket.
     * @param searchEvaluationContext context to have access to additional stuff, like if to include master bug info
     * @return the command. Can return null if search must return empty result.
     */
    public SearchCommand createSearchCommand( @Nonnull GUID accountID, @Nonnull Locale locale,
                                              @Nonnull IndexSearchEngine<Integer> ticketIndex,
                                              @Nonnull TicketViewSearchEvaluationContext searchEvaluationContext )
    {
        SearchCommand search;
        // A nested SubView parent is given the same evaluation context. Other factories are built
        // without one.
        if( parent instanceof SubView )
        {
            search = ( (SubView<?>)parent ).createSearchCommand( accountID, locale, ticketIndex,
                                                                 searchEvaluationContext );
        }
        else
        {
            search = parent.createSearchCommand( accountID, locale, ticketIndex );
        }
        // Null means an empty result, so there is nothing to patch.
        if( search != null )
        {
            subViewGrouping.patchSearchCommand( getFilterID(), search, accountID, searchEvaluationContext );
        }
        return search;
    }

    /**
     * Create the search command for this subview, restricted to the given prefiltered tickets.
     *
     * @param parent the prefilter with the tickets of the parent view
     * @param accountID user-id for which to create the command
     * @param locale locale for which to find the messages
     * @param searchEvaluationContext context to have access to additional stuff, like if to include master bug info
     * @return the command
     */
    public SearchCommand createSubSearchCommand( @Nonnull PrefilteredSearchExpression parent, @Nonnull GUID accountID,
                                                 @Nonnull Locale locale,
                                                 @Nonnull TicketViewSearchEvaluationContext searchEvaluationContext )
    {
        // Starts from the prefilter alone and does not rebuild the parent chain. The parent's
        // conditions reach it only through the prefiltered tickets. This method never returns
        // null.
        SearchCommand search = new SearchCommand( locale, new SearchExpression[]{ parent } );
        subViewGrouping.patchSearchCommand( getFilterID(), search, accountID, searchEvaluationContext );
        return search;
    }

    /**
     * @return the parent
     */
    public TicketViewFactory getParent()
    {
        return parent;
    }

}
