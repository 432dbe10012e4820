// Stand-in for the platform's join search condition, written from the program's calls; not the maker's code.
package com.inet.search.command;

import com.inet.search.index.IndexSearchEngine;

/**
 * Matches entries whose value in a tag is an id that a search in another engine finds.
 */
public class JoinSearchCondition extends SearchCondition {

    private final IndexSearchEngine<?> subEngine;

    private final SearchCommand subCommand;

    /**
     * Creates the condition.
     * @param column the tag key that holds ids of the other engine
     * @param subEngine the other engine
     * @param subCommand the search in the other engine
     */
    public JoinSearchCondition( String column, IndexSearchEngine<?> subEngine, SearchCommand subCommand ) {
        super( column, SearchTermOperator.IN, null );
        this.subEngine = subEngine;
        this.subCommand = subCommand;
    }

    @Override
    public Object getRightOperand() {
        return subEngine.simpleSearch( subCommand );
    }
}
