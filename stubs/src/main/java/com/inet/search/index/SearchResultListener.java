// Stand-in for the platform's search result listener, written from the program's calls; not the maker's code.
package com.inet.search.index;

import com.inet.search.command.SearchCommand;

/**
 * Told when the result of a search may have changed because the indexed data changed.
 * @param <ID> the type of the ids
 */
public abstract class SearchResultListener<ID> {

    private final SearchCommand command;

    private final boolean onlyMatching;

    /**
     * Creates a listener for a search.
     * @param command the search
     */
    public SearchResultListener( SearchCommand command ) {
        this( command, true );
    }

    /**
     * Creates a listener for a search.
     * @param command the search
     * @param onlyMatching true to be told only about entries that match the search before or after the change
     */
    public SearchResultListener( SearchCommand command, boolean onlyMatching ) {
        this.command = command;
        this.onlyMatching = onlyMatching;
    }

    /**
     * @return the search
     */
    public SearchCommand getCommand() {
        return command;
    }

    /**
     * The result of the search may have changed.
     */
    protected abstract void onPossibleChange();

    /**
     * Calls {@link #onPossibleChange()}; for the engine.
     */
    void fire() {
        onPossibleChange();
    }
}
