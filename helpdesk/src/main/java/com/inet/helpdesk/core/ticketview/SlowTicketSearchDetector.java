package com.inet.helpdesk.core.ticketview;

import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.logging.LogManager;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SubtractSearchExpression;
import com.inet.search.command.TextSearchCommandBuilder;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Detects ticket searches that may be slow. A search is considered possibly slow if its parsed
 * search expression contains a phrase term.
 */
public class SlowTicketSearchDetector {

    /**
     * Only static methods; no instances.
     */
    private SlowTicketSearchDetector() {
        // static
    }

    /** Whether the parsed command contains a phrase term. */
    public static boolean mayBeSlow( @Nonnull SearchCommand command ) {
        // The command's top-level expressions are checked like the children of an OR: one phrase
        // anywhere is enough.
        return anyContainsPhrase( command.getSearchExpression() );
    }

    /**
     * Whether the raw search phrase may be slow. The phrase is parsed into a search command
     * with the search engine of the ticket reader.
     */
    public static boolean mayBeSlow( @Nullable String phrase ) {
        // Null or blank input is never parsed and never counts as slow.
        if( phrase == null || phrase.isBlank() ) {
            return false;
        }
        try {
            // Parsing uses the search engine of the ticket reader, so field names are resolved as
            // in the real ticket search.
            return mayBeSlow( new TextSearchCommandBuilder( TicketManager.getReader().getSearchEngine(), phrase ).build() );
        } catch( RuntimeException ex ) {
            // the phrase could not be parsed; never warn then
            LogManager.getApplicationLogger().debug( ex );
            // A parse failure is logged at debug level only and reports false.
            return false;
        }
    }

    private static boolean containsPhrase( @Nonnull SearchExpression expr ) {
        if( expr.getType() == SearchExpression.Type.Phrase ) {
            return true;
        }
        // Only the right operand of a subtraction is inspected.
        if( expr instanceof SubtractSearchExpression sub ) {
            return containsPhrase( sub.getRight() );
        }
        if( expr instanceof AndSearchExpression and ) {
            return anyContainsPhrase( and );
        }
        if( expr instanceof OrSearchExpression or ) {
            return anyContainsPhrase( or );
        }
        // Any other expression type counts as phrase-free.
        return false;
    }

    /**
     * Depth-first; stops at the first phrase found. Recursion depth follows the nesting of the
     * expression.
     */
    private static boolean anyContainsPhrase( @Nonnull List<SearchExpression> expressions ) {
        for( SearchExpression expr : expressions ) {
            if( containsPhrase( expr ) ) {
                return true;
            }
        }
        return false;
    }
}
