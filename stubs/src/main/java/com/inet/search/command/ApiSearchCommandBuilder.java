// Stand-in for the platform's API search command builder, written from the program's calls; not the maker's code.
package com.inet.search.command;

/**
 * Builds a search command from conditions that all must match.
 */
public class ApiSearchCommandBuilder {

    private final AndSearchExpression expression = new AndSearchExpression();

    /**
     * Adds a condition: the tag's value equals the value.
     * @param tag the tag key
     * @param value the value
     * @return this builder
     */
    public ApiSearchCommandBuilder equals( String tag, Object value ) {
        expression.add( new SearchCondition( tag, SearchCondition.SearchTermOperator.Equals, value ) );
        return this;
    }

    /**
     * Adds a condition.
     * @param tag the tag key
     * @param operator the comparison
     * @param value the value
     * @return this builder
     */
    public ApiSearchCommandBuilder condition( String tag, SearchCondition.SearchTermOperator operator, Object value ) {
        expression.add( new SearchCondition( tag, operator, value ) );
        return this;
    }

    /**
     * @return the command
     */
    public SearchCommand build() {
        return new SearchCommand( expression );
    }
}
