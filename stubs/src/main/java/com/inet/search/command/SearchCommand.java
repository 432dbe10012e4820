// Stand-in for the platform's search command, written from the program's calls; not the maker's code.
package com.inet.search.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import com.inet.search.SearchTag;

/**
 * A search: the expressions that all must match, filters of the ids, expressions that raise the score, and a
 * limit of the hits.
 */
public class SearchCommand implements Cloneable {

    private AndSearchExpression expression = new AndSearchExpression();

    private final Locale locale;

    private List<Predicate<?>> filters = new ArrayList<>();

    private List<SearchExpression> boosting = new ArrayList<>();

    private int resultLimit;

    private SearchID id;

    private Collection<SearchTag> tags;

    private List<TokenMatcher<?>> tokenMatcher;

    /**
     * Creates a search that matches everything.
     */
    public SearchCommand() {
        this( (Locale)null );
    }

    /**
     * Creates a search that matches everything.
     * @param locale the language of the search terms
     */
    public SearchCommand( Locale locale ) {
        this.locale = locale == null ? Locale.getDefault() : locale;
    }

    /**
     * Creates a search.
     * @param expressions the expressions that all must match
     */
    public SearchCommand( SearchExpression... expressions ) {
        this( null, expressions );
    }

    /**
     * Creates a search.
     * @param locale the language of the search terms
     * @param expressions the expressions that all must match
     */
    public SearchCommand( Locale locale, SearchExpression... expressions ) {
        this( locale );
        expression.addAll( Arrays.asList( expressions ) );
    }

    /**
     * Creates a search.
     * @param expressions the expressions that all must match
     */
    public SearchCommand( Collection<? extends SearchExpression> expressions ) {
        this( null, expressions );
    }

    /**
     * Creates a search.
     * @param locale the language of the search terms
     * @param expressions the expressions that all must match
     */
    public SearchCommand( Locale locale, Collection<? extends SearchExpression> expressions ) {
        this( locale );
        expression.addAll( expressions );
    }

    /**
     * Creates a search of one condition.
     * @param tag the tag key
     * @param operator the comparison
     * @param value the value
     */
    public SearchCommand( String tag, SearchCondition.SearchTermOperator operator, Object value ) {
        this( null, tag, operator, value );
    }

    /**
     * Creates a search of one condition.
     * @param locale the language of the search terms
     * @param tag the tag key
     * @param operator the comparison
     * @param value the value
     */
    public SearchCommand( Locale locale, String tag, SearchCondition.SearchTermOperator operator, Object value ) {
        this( locale, new SearchCondition( tag, operator, value ) );
    }

    /**
     * @return the expressions that all must match; may be changed
     */
    public AndSearchExpression getSearchExpression() {
        return expression;
    }

    /**
     * @return the language of the search terms
     */
    public Locale getLocale() {
        return locale;
    }

    /**
     * @return the most hits, 0 for all
     */
    public int getResultLimit() {
        return resultLimit;
    }

    /**
     * @param resultLimit the most hits, 0 for all
     */
    public void setResultLimit( int resultLimit ) {
        this.resultLimit = resultLimit;
    }

    /**
     * @return the id that lets a newer search cancel this one, or null
     */
    public SearchID getID() {
        return id;
    }

    /**
     * @param id the id that lets a newer search cancel this one
     */
    public void setID( SearchID id ) {
        this.id = id;
    }

    /**
     * @return the tags a text without a name looks into, or null for all tags of the engine with text search
     */
    public Collection<SearchTag> getTags() {
        return tags;
    }

    /**
     * @return the token matchers a text without a name looks into (those with text search), or null for all of the engine
     */
    public List<TokenMatcher<?>> getTokenMatcher() {
        return tokenMatcher;
    }

    /**
     * Sets the tags and token matchers that a text without a name looks into; null for all of the engine.
     * @param tags the tags, or null
     * @param tokenMatcher the token matchers, or null
     */
    void setTextScope( Collection<SearchTag> tags, List<TokenMatcher<?>> tokenMatcher ) {
        this.tags = tags;
        this.tokenMatcher = tokenMatcher;
    }

    /**
     * Adds a filter that every hit's id must pass.
     * @param filter the filter
     */
    public void addFilter( Predicate<?> filter ) {
        filters.add( filter );
    }

    /**
     * @return the filters of the ids
     */
    public List<Predicate<?>> getFilters() {
        return filters;
    }

    /**
     * Adds an expression that raises the score of the hits that match it.
     * @param boost the expression
     */
    public void addBoostingExpression( SearchExpression boost ) {
        boosting.add( boost );
    }

    /**
     * @return the expressions that raise the score
     */
    public List<SearchExpression> getBoostingExpressions() {
        return boosting;
    }

    /**
     * Copies the command; its lists are copied, the expressions in them are shared.
     * @return the copy
     */
    @Override
    public SearchCommand clone() {
        try {
            SearchCommand copy = (SearchCommand)super.clone();
            copy.expression = new AndSearchExpression( expression );
            copy.filters = new ArrayList<>( filters );
            copy.boosting = new ArrayList<>( boosting );
            return copy;
        } catch( CloneNotSupportedException e ) {
            throw new IllegalStateException( e );
        }
    }

    @Override
    public String toString() {
        return expression.toString();
    }
}
