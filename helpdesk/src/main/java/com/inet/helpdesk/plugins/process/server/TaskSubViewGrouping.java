/*
 * Groups tickets by task name across all valid processes, reading the processes from the handler
 * on every getSubViews call. Each distinct task name becomes one subview whose id and label are
 * that name. When a task subview is chosen, patchSearchCommand swaps the processtask StartsWith
 * marker from ProcessSubViewGrouping.appendMarker for a lowercase phrase match on the name.
 * getConditionSupplier builds the same phrase search from a subview id. No processid condition is
 * added, so a name shared by several processes matches tickets of all of them.
 */
package com.inet.helpdesk.plugins.process.server;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketview.TicketViewFactory;
import com.inet.helpdesk.core.ticketview.TicketViewSearchEvaluationContext;
import com.inet.helpdesk.core.ticketview.subview.SimpleSubViewGrouping;
import com.inet.helpdesk.core.ticketview.subview.SubView;
import com.inet.helpdesk.plugins.process.model.ProcessDataVO;
import com.inet.helpdesk.plugins.process.model.TaskVO;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.PhraseSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.tokenizers.TextSearchTokenizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

/**
 * Subview definition with all available tasks.
 */
class TaskSubViewGrouping extends SimpleSubViewGrouping
{

    /**
     * Set once in the constructor and read on each getSubViews call, whose process lookup can
     * throw IOException.
     */
    private ProcessPacketHandler handler;

    TaskSubViewGrouping( ProcessPacketHandler handler )
    {
        super("processtask");
        this.handler = handler;
    }

    @Override
    public String getDisplayName()
    {
        // Resolved on every call from the thread's client locale, since this method gets no locale
        // argument.
        return ProcessServerPlugin.FIELD_PROCESS_TASK.getLabel(ClientLocale.getThreadLocale());
    }

    @Override
    public List<SubView<?>> getSubViews( TicketViewFactory parent, GUID accountID, Locale locale, Set<Integer> tickets,
                                          TicketViewSearchEvaluationContext context )
    {
        try
        {
            // The set merges task names shared by several processes. Its iteration order is
            // unspecified, so the order of the subviews can vary.
            HashSet<String> tasks = new HashSet<>();
            for( ProcessDataVO process : handler.getAllProcesses() )
            {
                if( process.isValid() )
                {
                    for( TaskVO taskVO : process.getTasks() )
                    {
                        tasks.add( taskVO.getName() );
                    }
                }
            }
            // Returns null, not an empty list, when no valid process has tasks or reading the
            // processes fails.
            if( tasks.size() > 0 )
            {
                ArrayList<SubView<?>> result = new ArrayList<>();
                for( String task : tasks )
                {
                    // The name serves as both id and label, and the subview gets no info text.
                    result.add( new SubView<>( parent, this, task, task, null, null ) );
                }
                return result;
            }
        }
        catch( IOException ex )
        {
            HDLogger.error( ex );
        }
        return null;
    }

    @Override
    public void patchSearchCommand( Object id, @Nonnull SearchCommand command, @Nonnull GUID accountID,
                                    @Nonnull TicketViewSearchEvaluationContext context )
    {
        AndSearchExpression expressions = command.getSearchExpression();
        // Removes the StartsWith marker that ProcessSubViewGrouping.appendMarker adds on
        // processtask, so only the phrase condition below remains. Iterator.remove allows removal
        // during the loop.
        for( Iterator<SearchExpression> it = expressions.iterator(); it.hasNext(); )
        {
            SearchExpression expr = it.next();
            if( expr.getType() == SearchExpression.Type.Condition )
            {
                SearchCondition cond = (SearchCondition)expr;
                if( "processtask".equals( cond.getLeftOperand() ) )
                {
                    // Only StartsWith is removed; any other operator on processtask stays and is
                    // combined with the new phrase under AND.
                    switch( cond.getOperator() )
                    {
                        case StartsWith:
                            it.remove();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        // id must not be null here, unlike the nested grouping that uses String.valueOf.
        String phrase = id.toString().toLowerCase();
        // For example, an id of "Review" adds a phrase search for "review" on processtask.
        expressions.add( new PhraseSearchExpression( "processtask", phrase, TextSearchTokenizer.DEFAULT.tokens( phrase, 1 ) ) );
    }

    @Override
    protected Supplier<SearchExpression> getConditionSupplier( String subID, boolean hideSubnodeTickets )
    {
        // hideSubnodeTickets is ignored and super is never consulted. Unlike the nested grouping,
        // the id is not split at a dot, so "12.Review" searches the phrase "12.review".
        String phrase = subID.toLowerCase();
        return () -> new PhraseSearchExpression( "processtask", phrase, TextSearchTokenizer.DEFAULT.tokens( phrase, 1 ) );
    }
}
