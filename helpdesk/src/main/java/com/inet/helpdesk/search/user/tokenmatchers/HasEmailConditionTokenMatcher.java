/*
 * Turns the "hasemail" search tag into a condition on the email field. The value is checked and
 * standardized by HasEmailSearchTagValueAnalyzer, and a standardized "1" means users that have an
 * email.
 */
package com.inet.helpdesk.search.user.tokenmatchers;

import com.inet.helpdesk.search.user.HasEmailSearchTagValueAnalyzer;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.ConditionTokenMatcher;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.command.SearchExpression;

import javax.annotation.Nonnull;

public class HasEmailConditionTokenMatcher implements ConditionTokenMatcher
{

    private HasEmailSearchTagValueAnalyzer valueAnalyzer = new HasEmailSearchTagValueAnalyzer();

    @Override
    public String getTag()
    {
        return "hasemail";
    }

    public String getDisplayName()
    {
        return "hasemail";
    }

    public SearchExpression createSearchExpression( String value, @Nonnull SearchTermOperator operator, boolean quote, boolean useGenericLocale )
    {
        if( value.trim().isEmpty() )
        {
            // if there is no value specified (e.g. just the search tag), default to returning all with an email
            value = "1";
        }

        // For an invalid value, both the tag name and the value are required as plain-text prefix
        // matches, so "hasemail:maybe" becomes a text search instead of an email condition.
        if( !valueAnalyzer.isValid( value ) )
        {
            AndSearchExpression andExpr = new AndSearchExpression();

            andExpr.add( new SearchCondition( null, SearchTermOperator.StartsWith, getDisplayName() ) );
            andExpr.add( new SearchCondition( null, SearchTermOperator.StartsWith, value ) );

            return andExpr;
        }

        String standardizedValue = valueAnalyzer.createStandardizedValueFor( value );

        // Any other valid standardized value selects users whose email equals null.
        if( "1".equals( standardizedValue ) )
        {
            return new SearchCondition( "email", SearchTermOperator.StartsWith, "" );
        }
        else
        {
            return new SearchCondition( "email", SearchTermOperator.Equals, null );
        }
    }

}
