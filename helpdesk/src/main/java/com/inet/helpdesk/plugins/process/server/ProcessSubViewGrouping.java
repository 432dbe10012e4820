/*
 * Builds the process branch of the ticket view subview tree, with one node per valid process from
 * the handler and one child node per task of that process. It also turns a selected node into
 * search conditions on the processid and processtask keys. Process nodes carry the process id and
 * name. Their children use the shared static TaskSubViewGrouping, whose getSubViews expects a
 * ProcessSubView parent and returns the list that node built in its constructor. Combined ids of
 * the form process.task are split by getConditionSupplier into an exact process match plus a
 * lowercase phrase match on the task.
 */
package com.inet.helpdesk.plugins.process.server;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketview.SubViewGroupingDefinition;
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
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

/**
 * Subview definition with all available processes.
 */
class ProcessSubViewGrouping extends SimpleSubViewGrouping
{
    /**
     * A single stateless task grouping shared by every ProcessSubView of every instance; each
     * process node returns it as its child grouping.
     */
    @Nonnull
    private static final SimpleSubViewGrouping TASK_GROUPING = new TaskSubViewGrouping();
    private ProcessPacketHandler handler;

    ProcessSubViewGrouping( ProcessPacketHandler handler )
    {
        super("processid");
        this.handler = handler;
    }

    @Override
    public String getDisplayName()
    {
        // The label follows the process id field's label in the current thread's client locale.
        return ProcessServerPlugin.FIELD_PROCESS_ID.getLabel(ClientLocale.getThreadLocale());
    }

    @Override
    public void appendMarker( SearchCommand command )
    {
        AndSearchExpression expressions = command.getSearchExpression();
        // Appends to the command's existing AND expression rather than replacing it: a starts-with
        // condition on processtask with an empty prefix.
        expressions.add( new SearchCondition( "processtask", SearchCondition.SearchTermOperator.StartsWith, "" ) );
    }

    @Override
    public List<SubView<?>> getSubViews( TicketViewFactory parent, GUID accountID, Locale locale, Set<Integer> tickets,
                                          TicketViewSearchEvaluationContext context )
    {
        try
        {
            ArrayList<SubView<?>> result = new ArrayList<>();
            // Processes that are not valid are skipped, so neither they nor their tasks appear in
            // the tree.
            for( ProcessDataVO process : handler.getAllProcesses() )
            {
                if( process.isValid() )
                {
                    result.add( new ProcessSubView( parent, this, process ) );
                }
            }
            // An empty result and an IOException both end in null rather than an empty list, so
            // callers must handle null; a read failure is only logged.
            if( result.size() > 0 )
            {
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
    protected Supplier<SearchExpression> getConditionSupplier( String subID, boolean hideSubnodeTickets )
    {
        // Splits at the first dot: "42.Review.Step" gives process "42" and phrase "review.step";
        // an id without a dot falls back to the superclass condition.
        int idx = subID.indexOf( '.' );
        if( idx >= 0 )
        {
            String process = subID.substring( 0, idx );
            String phrase = subID.substring( idx + 1 ).toLowerCase();
            // Each call of the supplier builds a new AND expression with an exact processid match
            // and a lowercase phrase match on processtask; hideSubnodeTickets plays no part on
            // this path.
            return () -> {
                final AndSearchExpression and = new AndSearchExpression();
                and.add( new SearchCondition( "processid", SearchCondition.SearchTermOperator.Equals, process ) );
                and.add( new PhraseSearchExpression( "processtask", phrase, TextSearchTokenizer.DEFAULT.tokens( phrase, 1 ) ) );
                return and;
            };
        }
        return super.getConditionSupplier( subID, hideSubnodeTickets );
    }

    /**
     * Process node keyed by process id and labelled by process name; its task children are created
     * once in the constructor, so the list reflects the tasks at the time the node was built.
     */
    private class ProcessSubView extends SubView<Integer>
    {
        @Nonnull
        private final List<SubView<?>> subViews = new ArrayList<>();

        ProcessSubView( @Nonnull TicketViewFactory parent,
                        @Nonnull ProcessSubViewGrouping grouping,
                        ProcessDataVO process )
        {
            super( parent, grouping, process.getId(), process.getName(), null, null );
            for( TaskVO taskVO : process.getTasks() )
            {
                // Raw SubView whose id and display name are both the task name, with the task's
                // info text, belonging to TASK_GROUPING.
                subViews.add( new SubView( this, TASK_GROUPING, taskVO.getName(), taskVO.getName(), taskVO.getInfo(), null ) );
            }
        }

        @Override
        public SubViewGroupingDefinition getSubViewGrouping()
        {
            return TASK_GROUPING;
        }

        @Nonnull
        private List<SubView<?>> getTaskSubViews()
        {
            return subViews;
        }
    }

    private static class TaskSubViewGrouping extends SimpleSubViewGrouping
    {
        TaskSubViewGrouping()
        {
            super( "processtask" );
        }

        @Override
        public List<SubView<?>> getSubViews( TicketViewFactory parent, GUID accountID, Locale locale, Set<Integer> tickets,
                                          TicketViewSearchEvaluationContext context )
        {
            // The cast needs the parent to be a ProcessSubView; in this class only ProcessSubView
            // returns this grouping, and any other parent would throw ClassCastException.
            return ((ProcessSubView)parent).getTaskSubViews();
        }

        @Override
        public void patchSearchCommand( Object id, SearchCommand command, GUID accountID,
                                        TicketViewSearchEvaluationContext context )
        {
            AndSearchExpression expressions = command.getSearchExpression();
            // The id is the task name; lowercasing it matches getConditionSupplier, so both paths
            // build the same phrase for one task.
            String phrase = String.valueOf( id ).toLowerCase();
            expressions.add( new PhraseSearchExpression( getKey(), phrase, TextSearchTokenizer.DEFAULT.tokens( phrase, 1 ) ) );
        }
    }
}
