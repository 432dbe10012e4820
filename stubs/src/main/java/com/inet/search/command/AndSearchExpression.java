// Stand-in for the platform's AND search expression, written from the program's calls; not the maker's code.
package com.inet.search.command;

import java.util.ArrayList;
import java.util.Collection;

import com.inet.search.index.IndexSearchEngine;

/**
 * Matches what every one of its expressions matches; empty, it matches everything.
 */
public class AndSearchExpression extends ArrayList<SearchExpression> implements SearchExpression {

    private static final long serialVersionUID = 1L;

    /**
     * Creates an empty expression.
     */
    public AndSearchExpression() {
    }

    /**
     * Creates an expression of the given parts.
     * @param expressions the parts
     */
    public AndSearchExpression( Collection<? extends SearchExpression> expressions ) {
        super( expressions );
    }

    @Override
    public Type getType() {
        return Type.And;
    }

    @Override
    public void toPhrase( StringBuilder phraseBuilder, IndexSearchEngine<?> searchEngine, boolean toGenericLocale ) {
        for( int i = 0; i < size(); i++ ) {
            if( i > 0 ) {
                phraseBuilder.append( ' ' );
            }
            SearchExpression e = get( i );
            boolean brackets = e instanceof OrSearchExpression;
            if( brackets ) {
                phraseBuilder.append( '(' );
            }
            e.toPhrase( phraseBuilder, searchEngine, toGenericLocale );
            if( brackets ) {
                phraseBuilder.append( ')' );
            }
        }
    }
}
