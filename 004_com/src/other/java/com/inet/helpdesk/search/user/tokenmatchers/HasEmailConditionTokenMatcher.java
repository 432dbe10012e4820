/*
 * Maps a "hasemail" token value to a condition on the email field (present or absent) or, for an
 * unrecognised value, to a plain text search for the token and the value.
 */
package com.inet.helpdesk.search.user.tokenmatchers;

import com.inet.helpdesk.search.user.HasEmailSearchTagValueAnalyzer;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.ConditionTokenMatcher;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;

/**
 * {@link ConditionTokenMatcher} to create an search expression for the search token 'hasemail'
 */
public class HasEmailConditionTokenMatcher implements ConditionTokenMatcher
{

    private HasEmailSearchTagValueAnalyzer valueAnalyzer = new HasEmailSearchTagValueAnalyzer();

    /**
     * @return "hasemail" as search token
     */
    @Override
    public String getToken()
    {
        return "hasemail";
    }

    @Override
    public SearchExpression createSearchExpression( String value )
    {
        // A blank value is replaced by "1" before validation, so a bare "hasemail" is handled like
        // "hasemail:1".
        if( value.trim().isEmpty() )
        {
            value = "1";
        }
        // Invalid values fall back to a field-less AND of two StartsWith conditions, on the token
        // text and on the value, so they are searched as ordinary words.
        if( !valueAnalyzer.isValid( value ) )
        {
            AndSearchExpression andExpr = new AndSearchExpression();
            andExpr.add( new SearchCondition( null, SearchCondition.SearchTermOperator.StartsWith, getToken() ) );
            andExpr.add( new SearchCondition( null, SearchCondition.SearchTermOperator.StartsWith, value ) );
            return andExpr;
        }

        String standardizedValue = valueAnalyzer.createStandardizedValueFor( value );
        // A standardized "1" asks for an email starting with the empty string; any other
        // standardized value asks for an email equal to null.
        if( "1".equals( standardizedValue ) )
        {
            return new SearchCondition( "email", SearchCondition.SearchTermOperator.StartsWith, "" );
        }
        else
        {
            return new SearchCondition( "email", SearchCondition.SearchTermOperator.Equals, null );
        }
    }
}
