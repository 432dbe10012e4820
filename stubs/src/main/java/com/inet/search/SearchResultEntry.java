// Stand-in for the platform's search result entry, written from the program's calls; not the maker's code.
package com.inet.search;

import java.util.Objects;

/**
 * One hit of a search.
 * @param <ID> the type of the id
 */
public class SearchResultEntry<ID> implements Comparable<SearchResultEntry<ID>> {

    private final ID id;

    private double score;

    @SuppressWarnings( "rawtypes" )
    private Comparable displayName;

    private String firstResultLine;

    private String secondResultLine;

    /**
     * Creates a hit.
     * @param id the id
     * @param score the score; higher is better
     */
    public SearchResultEntry( ID id, double score ) {
        this.id = id;
        this.score = score;
    }

    /**
     * @return the id
     */
    public ID getId() {
        return id;
    }

    /**
     * @return the score; higher is better
     */
    public double getScore() {
        return score;
    }

    /**
     * Sets the value by which hits are sorted first.
     * @param displayName the value
     */
    @SuppressWarnings( "rawtypes" )
    public void setDisplayName( Comparable displayName ) {
        this.displayName = displayName;
    }

    /**
     * @return the value by which hits are sorted first
     */
    @SuppressWarnings( "rawtypes" )
    public Comparable getDisplayName() {
        return displayName;
    }

    /**
     * @return the first line to show, or null
     */
    public String getFirstResultLine() {
        return firstResultLine;
    }

    /**
     * @return the second line to show, or null
     */
    public String getSecondResultLine() {
        return secondResultLine;
    }

    @SuppressWarnings( "unchecked" )
    @Override
    public int compareTo( SearchResultEntry<ID> o ) {
        if( displayName != null && o.displayName != null ) {
            int c = displayName.compareTo( o.displayName );
            if( c != 0 ) {
                return c;
            }
        }
        return Double.compare( o.score, score );
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof SearchResultEntry && Objects.equals( id, ((SearchResultEntry<?>)obj).id );
    }

    @Override
    public int hashCode() {
        return Objects.hashCode( id );
    }

    @Override
    public String toString() {
        return String.valueOf( id );
    }
}
