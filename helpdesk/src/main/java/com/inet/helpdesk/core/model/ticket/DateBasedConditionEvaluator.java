/*
 * Evaluates less-than and greater-than conditions on a Date ticket field and renders them as SQL.
 * The constructor registers the two supported operators and checks the field type. evaluate
 * rejects bad operators, operands or value types, converts the operand to a Date and compares.
 * isValidOperand runs the same conversion, so it accepts exactly the operands evaluate can parse.
 */
package com.inet.helpdesk.core.model.ticket;

import com.inet.helpdesk.shared.model.Field;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Evaluates ticket view conditions on date fields.
 *
 */
public class DateBasedConditionEvaluator extends TicketViewConditionEvaluator {

    private static final String SINCE_PREFIX = "since";

    /**
     * Pattern for absolute operands: day/month/year followed by 24-hour time.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");

    /**
     * Creates an evaluator for the given date field.
     * @param ticketField the ticket field, must be of type Date
     */
    public DateBasedConditionEvaluator( Field ticketField )
    {
        // Only these two operators are registered; any other operator reaching the switch below
        // would hit the default branch.
        super( ticketField, TicketViewCondition.TicketViewOperator.lessThan, TicketViewCondition.TicketViewOperator.greaterThan );
        throwIfFieldClassTypeDoesNotMatch( ticketField, Date.class );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean evaluate( Object actualValue, TicketViewCondition.TicketViewOperator operator, String operand )
    {
        throwIfOperatorIsNotSupported( operator );
        throwIfOperandIsInvalid( operand );
        throwIfValueTypeDoesNotMatch( actualValue, Date.class );

        Date date = (Date)actualValue;
        Date operandAsDate = operandAsDate( operand );

        switch( operator ) {
        case lessThan:
            // Comparisons are strict, so a date equal to the operand matches neither operator.
            return date.before( operandAsDate );
        case greaterThan:
            return date.after( operandAsDate );
        default:
            throw new UnsupportedOperationException( "Could not handle operator " + operator );
        }
    }

    /**
     * Converts the operand to a date. It is either a relative "since &lt;count&gt; &lt;h|d|w|m&gt;" or a date
     * in the format dd/MM/yyyy HH:mm.
     * @param operand the operand
     * @return the date
     */
    Date operandAsDate( String operand )
    {
        // Only the prefix is checked case-insensitively; the unit letter below must be lowercase.
        if( operand.toLowerCase().startsWith( SINCE_PREFIX ) ) {
            String[] sinceData = operand.split( " " );
            // Requires exactly three tokens split on single spaces, so "since 3 d" passes but
            // "since 3d" or a doubled space fails.
            if( sinceData.length != 3 ) {
                throw new IllegalArgumentException( "unknown operand format " + operand );
            }
            try
            {
                int howMany = Integer.valueOf( sinceData[1] );
                String units = sinceData[2];
                long millisBefore;
                if( units.equals( "h" ) ) {
                    // Example: "since 3 d" gives 3 * 86,400,000 = 259,200,000 ms; the long factors
                    // keep the product from overflowing int.
                    millisBefore = howMany * 1000L*60L*60L;
                } else if( units.equals( "d" ) ) {
                    millisBefore = howMany * 1000L*60L*60L*24L;
                } else if( units.equals( "w" ) ) {
                    millisBefore = howMany * 1000L*60L*60L*24L*7L;
                } else if( units.equals( "m" ) ) {
                    // Months vary in length, so the offset is the difference between now and now
                    // minus howMany calendar months.
                    Calendar c = Calendar.getInstance();
                    c.setTime( new Date() );
                    long millis = c.getTimeInMillis();
                    c.add( Calendar.MONTH, -howMany );
                    millisBefore = millis - c.getTimeInMillis();
                } else {
                    throw new IllegalArgumentException( "unknown operand format " + operand );
                }
                return new Date( System.currentTimeMillis()-millisBefore );
            }
            catch( NumberFormatException exc )
            {
                // A non-numeric count becomes IllegalArgumentException, which isValidOperand
                // catches.
                throw new IllegalArgumentException( "unknown operand format " + operand );
            }
        }
        try
        {
            return dateFormat.parse( operand );
        }
        catch( ParseException ex )
        {
            // Wrapped so parse failures also surface as IllegalArgumentException.
            throw new IllegalArgumentException( ex );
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

        // The date is left as a "?" placeholder for the caller to bind; only the field key and SQL
        // operator are filled in.
        String sql = "%s %s ?";
        return String.format( sql, getTicketField().getKey(), operator.toSQL() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isValidOperand( String operand )
    {
        try
        {
            operandAsDate( operand );
            return true;
        }
        catch( IllegalArgumentException ex )
        {
            return false;
        }
    }

}
