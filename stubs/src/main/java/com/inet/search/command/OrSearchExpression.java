// Stand-in for the platform's OR search expression, written from the program's calls; not the maker's code.
package com.inet.search.command;

import java.util.ArrayList;
import java.util.Collection;

import com.inet.search.index.IndexSearchEngine;

/**
 * Matches what any of its expressions matches; empty, it matches nothing.
 */
public class OrSearchExpression extends ArrayList<SearchExpression> implements SearchExpression {

    private static final long serialVersionUID = 1L;

    /**
     * Creates an empty expression.
     */
    public OrSearchExpression() {
    }

    /**
     * Creates an expression of the given parts.
     * @param expressions the parts
     */
    public OrSearchExpression( Collection<? extends SearchExpression> expressions ) {
        super( expressions );
    }

    @Override
    public Type getType() {
        return Type.Or;
    }

    @Override
    public void toPhrase( StringBuilder phraseBuilder, IndexSearchEngine<?> searchEngine, boolean toGenericLocale ) {
        for( int i = 0; i < size(); i++ ) {
            if( i > 0 ) {
                phraseBuilder.append( " OR " );
            }
            get( i ).toPhrase( phraseBuilder, searchEngine, toGenericLocale );
        }
    }
}
