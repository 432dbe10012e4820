/*
 * Checks that TicketViewCondition pairs a TicketViewField with a TicketViewOperator and an operand
 * string, and turns them into a SQL condition. The constructor throws for combinations a field
 * does not take. toSQL writes the condition with text operands trimmed, lowercased and their
 * quotes doubled. For conditions that render a '?' placeholder, getPreparedStatementOperand
 * supplies the bound value. The status field's condition evaluator is checked against the same
 * list form the SQL uses.
 */
package com.inet.helpdesk.core.model.ticket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.Test;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.model.ticket.TicketViewCondition.TicketViewField;
import com.inet.helpdesk.core.model.ticket.TicketViewCondition.TicketViewOperator;

/**
 * The conditions of a custom ticket view, which the ticket view's SQL is built from: each field takes only its
 * operators and operands, and the user's text reaches the SQL escaped.
 */
public class TicketViewConditionTest {

    @Test
    public void fieldsRefuseForeignOperatorsAndOperands() {
        // Every construction here must throw. Category is given a comparison operator. Status is
        // given a text operand with equalTo, and a list that differs from the accepted "(1,2)"
        // below only by the blank after the comma. Lastmodified is given the unit "y", or the
        // "since" form with equalTo, whereas "Since 2 d" with greaterThan is accepted below.
        assertThrows( IllegalArgumentException.class, () -> new TicketViewCondition( TicketViewField.category, TicketViewOperator.lessThan, "a" ) );
        assertThrows( IllegalArgumentException.class, () -> new TicketViewCondition( TicketViewField.status, TicketViewOperator.equalTo, "open" ) );
        assertThrows( IllegalArgumentException.class, () -> new TicketViewCondition( TicketViewField.status, TicketViewOperator.in, "(1, 2)" ) );
        assertThrows( IllegalArgumentException.class, () -> new TicketViewCondition( TicketViewField.lastmodified, TicketViewOperator.greaterThan, "since 2 y" ) );
        assertThrows( IllegalArgumentException.class, () -> new TicketViewCondition( TicketViewField.lastmodified, TicketViewOperator.equalTo, "since 2 d" ) );
    }

    @Test
    public void sqlCarriesTheOperandEscaped() throws ServerDataException {
        // " O'Neil " is trimmed and lowercased, and its quote is doubled, giving 'o''neil'. It is
        // compared with the lowercased column, and IFNULL turns a missing BetID into an empty
        // string first.
        assertEquals( "LOWER({fn IFNULL(BetID,'')}) = 'o''neil'", new TicketViewCondition( TicketViewField.category, TicketViewOperator.equalTo, " O'Neil " ).toSQL() );
        // startsWith becomes LIKE with a trailing %, so "Ab" gives 'ab%'.
        assertEquals( "LOWER({fn IFNULL(BetID,'')}) LIKE 'ab%'", new TicketViewCondition( TicketViewField.category, TicketViewOperator.startsWith, "Ab" ).toSQL() );
        // The in operator splits the parenthesised list at its commas and quotes each item on its
        // own, so b'c becomes 'b''c'. The bare x below becomes a list of one.
        assertEquals( "LOWER({fn IFNULL(BetID,'')}) IN ('a','b''c')", new TicketViewCondition( TicketViewField.category, TicketViewOperator.in, "(a,b'c)" ).toSQL() );
        assertEquals( "LOWER({fn IFNULL(BetID,'')}) IN ('x')", new TicketViewCondition( TicketViewField.category, TicketViewOperator.in, "x" ).toSQL() );
        // Status values are numbers and are written without quotes.
        assertEquals( "Status IN (1,2)", new TicketViewCondition( TicketViewField.status, TicketViewOperator.in, "(1,2)" ).toSQL() );

        // A relative date renders a placeholder instead of a literal, and its value is bound
        // separately.
        TicketViewCondition since = new TicketViewCondition( TicketViewField.lastmodified, TicketViewOperator.greaterThan, "Since 2 d" );
        assertEquals( "BearbeitungsDatum > ?", since.toSQL() );
        // Two days back from now: 2 * 24 * 60 * 60 * 1000 = 172,800,000 ms. The check allows one
        // minute between the condition's clock reading and this one.
        long expected = System.currentTimeMillis() - 2L * 24 * 60 * 60 * 1000;
        Object operand = since.getPreparedStatementOperand();
        assertTrue( operand instanceof java.sql.Date && Math.abs( ((Date)operand).getTime() - expected ) < 60_000, String.valueOf( operand ) );
        // A condition written with a literal has no bound operand and yields null.
        assertEquals( null, new TicketViewCondition( TicketViewField.status, TicketViewOperator.equalTo, "3" ).getPreparedStatementOperand() );
    }

    @Test
    public void aSingleIntegerIsAListOfOne() {
        // A lone integer without parentheses is treated as a one-entry list, both in the SQL and
        // by the evaluator comparing the ticket value 15.
        assertEquals( "Status IN (15)", new TicketViewCondition( TicketViewField.status, TicketViewOperator.in, "15" ).toSQL() );
        assertTrue( TicketViewField.status.getConditionEvaluator().evaluate( 15, TicketViewOperator.in, "15" ) );
    }
}
