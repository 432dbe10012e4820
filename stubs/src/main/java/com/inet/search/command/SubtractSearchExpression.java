// Stand-in for the platform's subtracting search expression, written from the program's calls; not the maker's code.
package com.inet.search.command;

import com.inet.search.index.IndexSearchEngine;

/**
 * Inside an AND: removes what its expression matches.
 */
public class SubtractSearchExpression implements SearchExpression {

    private final SearchExpression right;

    /**
     * Creates the expression.
     * @param right what is removed
     */
    public SubtractSearchExpression( SearchExpression right ) {
        this.right = right;
    }

    /**
     * @return what is removed
     */
    public SearchExpression getRight() {
        return right;
    }

    @Override
    public Type getType() {
        return Type.Subtract;
    }

    @Override
    public void toPhrase( StringBuilder phraseBuilder, IndexSearchEngine<?> searchEngine, boolean toGenericLocale ) {
        phraseBuilder.append( '-' );
        right.toPhrase( phraseBuilder, searchEngine, toGenericLocale );
    }
}
