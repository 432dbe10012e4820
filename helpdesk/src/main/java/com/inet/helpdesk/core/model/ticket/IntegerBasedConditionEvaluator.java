package com.inet.helpdesk.core.model.ticket;

import com.inet.helpdesk.shared.model.Field;

/**
 * Evaluates ticket view conditions on integer fields.
 *
 */
public class IntegerBasedConditionEvaluator extends TicketViewConditionEvaluator {

    /**
     * Creates an evaluator for the given integer field.
     * @param ticketField the ticket field, must be of type Integer
     */
    public IntegerBasedConditionEvaluator( Field ticketField )
    {
        super( ticketField, TicketViewCondition.TicketViewOperator.lessThan, TicketViewCondition.TicketViewOperator.equalTo, TicketViewCondition.TicketViewOperator.greaterThan, TicketViewCondition.TicketViewOperator.in );
        throwIfFieldClassTypeDoesNotMatch( ticketField, Integer.class );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean evaluate( Object actualValue, TicketViewCondition.TicketViewOperator operator, String operand )
    {
        throwIfOperatorIsNotSupported( operator );
        throwIfOperandIsInvalid( operand );
        throwIfValueTypeDoesNotMatch( actualValue, Integer.class );

        int first = (Integer)actualValue;

        if( operator == TicketViewCondition.TicketViewOperator.in )
        {
            // The operand has already passed validation as "(a,b,c)" or as a single integer. The
            // parentheses of a list are removed and the rest is split on commas.
            String[] nums = ( operand.startsWith( "(" ) ? operand.substring( 1, operand.length() - 1 ) : operand ).split( "," );
            for( String num : nums )
            {
                int second = Integer.parseInt( num );
                if( first == second )
                {
                    return true;
                }
            }
            return false;
        }

        // Other operators expect a single plain integer operand.
        int second = Integer.parseInt( operand );

        switch( operator ) {
        case lessThan:
            return first < second;
        case equalTo:
            return first == second;
        case greaterThan:
            return first > second;
        default:
            throw new UnsupportedOperationException( "Could not handle operator " + operator );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toSQL( TicketViewCondition.TicketViewOperator operator, String operand )
    {
        throwIfOperatorIsNotSupported( operator );
        throwIfOperandIsInvalid( operand );

        if( operator == TicketViewCondition.TicketViewOperator.in )
        {
            // The list keeps its parentheses, so "(1,2,3)" is appended unchanged, and a single integer
            // gets them. Single values below are put in quotes.
            return String.format( operand.startsWith( "(" ) ? "%s %s %s" : "%s %s (%s)", getTicketField().getKey(), operator.toSQL(), operand );
        }

        return String.format( "%s %s '%s'", getTicketField().getKey(), operator.toSQL(), operand );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isValidOperand( String operand )
    {
        try
        {
            // parseInt accepts a leading sign such as "-5". It rejects values outside the int
            // range.
            Integer.parseInt( operand );
            return true;
        }
        catch( NumberFormatException ex )
        {
            // a list of integers in the form "(1,2,3)"
            if( operand.startsWith( "(" ) && operand.endsWith( ")" ) )
            {
                // No trimming is done, so "(1, 2)" fails on " 2". The empty list "()" yields one
                // empty string, which also fails.
                String[] nums = operand.substring( 1, operand.length() - 1 ).split( "," );
                try
                {
                    for( String num : nums )
                    {
                        Integer.parseInt( num );
                    }
                    return true;
                }
                catch( NumberFormatException ex2 )
                {
                    return false;
                }
            }
        }
        return false;
    }

}
