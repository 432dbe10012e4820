// Stand-in for the platform's search expression, written from the program's calls; not the maker's code.
package com.inet.search.command;

import javax.annotation.Nonnull;

import com.inet.search.index.IndexSearchEngine;

/**
 * A part of a search: a condition, a phrase, or a combination of expressions.
 */
public interface SearchExpression {

    /** The kinds of expressions. */
    enum Type {
        /** A {@link SearchCondition}. */
        Condition,
        /** A {@link PhraseSearchExpression}. */
        Phrase,
        /** An {@link AndSearchExpression}. */
        And,
        /** An {@link OrSearchExpression}. */
        Or,
        /** A {@link SubtractSearchExpression}. */
        Subtract,
        /** A {@link PrefilteredSearchExpression}. */
        Prefiltered
    }

    /**
     * @return the kind of this expression
     */
    Type getType();

    /**
     * Writes this expression as text that a user could type.
     * @param phraseBuilder the target
     * @param searchEngine the engine whose tags name the fields
     * @param toGenericLocale true to write tag keys instead of display names
     */
    default void toPhrase( @Nonnull StringBuilder phraseBuilder, @Nonnull IndexSearchEngine<?> searchEngine, boolean toGenericLocale ) {
        phraseBuilder.append( this );
    }
}
