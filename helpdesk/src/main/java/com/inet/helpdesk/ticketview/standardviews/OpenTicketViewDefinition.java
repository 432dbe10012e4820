package com.inet.helpdesk.ticketview.standardviews;

import java.util.Locale;
import java.util.Set;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import com.inet.helpdesk.core.ticketview.TicketViewCategory;
import com.inet.helpdesk.core.ticketview.TicketViewFactory;
import com.inet.helpdesk.ticketview.subview.ResourceSubViewGrouping;
import com.inet.id.GUID;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SubtractSearchExpression;
import com.inet.search.index.IndexSearchEngine;

/**
 * The standard view "opentickets": The open, dispatched tickets of the resources of the user.
 */
public class OpenTicketViewDefinition implements TicketViewFactory
{
    /** The ID of the view */
    public static final String KEY = "opentickets";

    /** The tickets with an open status */
    private static final SearchExpression OPEN = new SearchCondition( "statusid", SearchCondition.SearchTermOperator.LT, Integer.valueOf( 300 ) );

    @Override
    public @Nonnull String getID()
    {
        return KEY;
    }

    @Override
    public @Nonnull String getCategoryKey()
    {
        return TicketViewCategory.KEY_MY_VIEWS;
    }

    @Override
    public @Nullable SearchCommand createSearchCommand( @Nonnull GUID accountID, @Nonnull Locale locale, @Nonnull IndexSearchEngine<Integer> searchEngine )
    {
        Set<GUID> resources = ResourceSubViewGrouping.getResourceIDs( accountID );
        if( resources.isEmpty() )
        {
            return null;
        }
        return command( locale, new SearchCondition( "resourceid", SearchCondition.SearchTermOperator.IN, resources ),
                        new SubtractSearchExpression( new SearchCondition( "dispatchingreastepid", SearchCondition.SearchTermOperator.Equals, null ) ),
                        OPEN );
    }

    /**
     * @param locale the locale of the search
     * @param expressions the conditions that all must hold
     * @return the search command of the view
     */
    static SearchCommand command( Locale locale, SearchExpression... expressions )
    {
        AndSearchExpression and = new AndSearchExpression();
        for( SearchExpression expression : expressions )
        {
            and.add( expression );
        }
        return new SearchCommand( locale, new SearchExpression[] { and } );
    }
}
