// Stand-in for the platform's join token matcher, written from the program's calls; not the maker's code.
package com.inet.search.command;

import java.util.Collection;
import java.util.Set;

import com.inet.search.SearchTag;
import com.inet.search.index.IndexSearchEngine;

/**
 * A token matcher for "mainfield-subfield:value": finds the entries whose main field holds an id of another
 * engine whose sub field matches the value.
 */
public class JoinTokenMatcher implements TokenMatcher<Object> {

    private final IndexSearchEngine<?> mainEngine;

    private final SearchTag mainTag;

    private final IndexSearchEngine<?> subEngine;

    private final SearchTag subTag;

    private final boolean textSearchEnabled;

    /**
     * Creates the matcher.
     * @param mainEngine the engine of the entries
     * @param mainTag the field that holds ids of the other engine
     * @param subEngine the other engine
     * @param subTag the field of the other engine
     * @param textSearchEnabled true if a search without a name uses this matcher too
     */
    public JoinTokenMatcher( IndexSearchEngine<?> mainEngine, SearchTag mainTag, IndexSearchEngine<?> subEngine, SearchTag subTag,
                             boolean textSearchEnabled ) {
        this.mainEngine = mainEngine;
        this.mainTag = mainTag;
        this.subEngine = subEngine;
        this.subTag = subTag;
        this.textSearchEnabled = textSearchEnabled;
    }

    /**
     * Adds matchers for sub fields to an engine.
     * @param mainEngine the engine of the entries
     * @param mainColumn the key of the field that holds ids of the other engine
     * @param subEngine the other engine
     * @param subTags the keys of the fields of the other engine
     * @param textSearchEnabled true if a search without a name uses the matchers too
     */
    public static void addToIndex( IndexSearchEngine<?> mainEngine, String mainColumn, IndexSearchEngine<?> subEngine, Collection<String> subTags,
                                   boolean textSearchEnabled ) {
        SearchTag mainTag = mainEngine.getTag( mainColumn );
        if( mainTag == null ) {
            return;
        }
        for( String key : subTags ) {
            SearchTag subTag = subEngine.getTag( key );
            if( subTag != null ) {
                removeFromIndex( mainEngine, mainColumn, Set.of( key ) );
                mainEngine.addTokenMatcher( new JoinTokenMatcher( mainEngine, mainTag, subEngine, subTag, textSearchEnabled ) );
            }
        }
    }

    /**
     * Removes the matchers of sub fields from an engine.
     * @param mainEngine the engine of the entries
     * @param mainColumn the key of the field that holds ids of the other engine
     * @param subTags the keys of the fields of the other engine
     */
    public static void removeFromIndex( IndexSearchEngine<?> mainEngine, String mainColumn, Collection<String> subTags ) {
        for( TokenMatcher<?> matcher : mainEngine.getTokenMatcher() ) {
            if( matcher instanceof JoinTokenMatcher ) {
                JoinTokenMatcher join = (JoinTokenMatcher)matcher;
                if( join.mainTag.getTag().equals( mainColumn ) && subTags.contains( join.subTag.getTag() ) ) {
                    mainEngine.removeTokenMatcher( matcher );
                }
            }
        }
    }

    /**
     * Creates the condition for a value: the entries whose main field holds an id that the search of the value in
     * the sub field of the other engine finds. An empty value matches all entries if the sub field says so.
     * @param value the value of the sub field
     * @param operator the comparison
     * @return the condition
     */
    public SearchExpression createSearchExpression( String value, SearchCondition.SearchTermOperator operator ) {
        if( (value == null || value.trim().isEmpty()) && subTag.isEmptyJoinValueMatchingAll() ) {
            return new AndSearchExpression();
        }
        return new JoinSearchCondition( mainTag.getTag(), subEngine, new SearchCommand( subTag.getTag(), operator, value ) );
    }

    /**
     * @return the key of the sub field, under which the main engine knows the joined field
     */
    @Override
    public String getTag() {
        return subTag.getTag();
    }

    @Override
    public String getDisplayName() {
        return mainTag.getDisplayName() + " " + subTag.getDisplayName();
    }

    @Override
    public boolean isTextSearchEnabled() {
        return textSearchEnabled;
    }
}
