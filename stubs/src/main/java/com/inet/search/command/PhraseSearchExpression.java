// Stand-in for the platform's phrase search expression, written from the program's calls; not the maker's code.
package com.inet.search.command;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import com.inet.search.SearchTag;
import com.inet.search.index.IndexSearchEngine;

/**
 * Matches entries whose tag holds all tokens of a phrase.
 */
public class PhraseSearchExpression implements SearchExpression {

    private final String tag;

    private final SearchCondition.SearchTermOperator operator;

    private final String phrase;

    private final Set<String> tokens;

    /**
     * Creates the expression.
     * @param tag the tag key, or null for every tag with text search
     * @param phrase the phrase as typed
     * @param tokens the tokens of the phrase
     */
    public PhraseSearchExpression( String tag, String phrase, Collection<String> tokens ) {
        this( tag, SearchCondition.SearchTermOperator.Equals, phrase, tokens );
    }

    /**
     * Creates the expression.
     * @param tag the tag key, or null for every tag with text search
     * @param operator the comparison of each token
     * @param phrase the phrase as typed
     * @param tokens the tokens of the phrase
     */
    public PhraseSearchExpression( String tag, SearchCondition.SearchTermOperator operator, String phrase, Collection<String> tokens ) {
        this.tag = tag;
        this.operator = operator;
        this.phrase = phrase;
        this.tokens = new LinkedHashSet<>( tokens );
    }

    /**
     * @return the tag key, or null
     */
    public String getTag() {
        return tag;
    }

    /**
     * @return the comparison of each token
     */
    public SearchCondition.SearchTermOperator getOperator() {
        return operator;
    }

    /**
     * @return the tokens
     */
    public Set<String> getTokens() {
        return tokens;
    }

    @Override
    public Type getType() {
        return Type.Phrase;
    }

    @Override
    public void toPhrase( StringBuilder phraseBuilder, IndexSearchEngine<?> searchEngine, boolean toGenericLocale ) {
        if( tag != null ) {
            SearchTag t = searchEngine.getTag( tag );
            phraseBuilder.append( (t == null || toGenericLocale ? tag : t.getDisplayName()).replace( ' ', '-' ) ).append( ':' );
        }
        phraseBuilder.append( '"' ).append( phrase ).append( '"' );
    }

    @Override
    public String toString() {
        return (tag == null ? "" : tag + ":") + '"' + phrase + '"';
    }
}
