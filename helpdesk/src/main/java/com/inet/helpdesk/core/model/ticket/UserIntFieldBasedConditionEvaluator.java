package com.inet.helpdesk.core.model.ticket;

import com.inet.helpdesk.core.model.ticket.TicketViewCondition.TicketViewOperator;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.user.User;

/**
 * Evaluates conditions on {@link Integer} fields of a {@link User} of a {@link Ticket}.
 *
 */
public class UserIntFieldBasedConditionEvaluator extends TicketViewConditionEvaluator {

    private final Field userField;
    private final String columnNameOrSubQuery;

    /**
     * Creates an evaluator for the {@link Ticket}, a field of its {@link User} and a column name (or subquery) which
     * contains the value of the field for all users. The column name will be used for the {@link #toSQL(TicketViewOperator, String)} method.
     *
     * @param ticketField the field of {@link User} within the {@link Ticket}. The {@link User} value of the {@link Ticket}.
     * @param userField the field of the {@link User}. The int value which will be compared in this evaluator.
     * @param columnNameOrSubQuery the column name of the {@link User} object in the {@link Ticket} list query. It can also be a subquery.
     */
    public UserIntFieldBasedConditionEvaluator(Field ticketField, Field userField, String columnNameOrSubQuery) {
        // Only equalTo is supported, so every other operator is rejected.
        super(ticketField, TicketViewOperator.equalTo);
        throwIfFieldClassTypeDoesNotMatch(ticketField, User.class); // ticketField should be a user
        // ticketField must hold a User, while userField must be an Integer field read from that
        // user.
        throwIfFieldClassTypeDoesNotMatch(userField, Integer.class); // userField should be an Integer (int)

        if (columnNameOrSubQuery == null) {
            throw new IllegalArgumentException("columnNameOrSubQuery must not be null");
        }
        if (columnNameOrSubQuery.trim().isEmpty()) {
            throw new IllegalArgumentException("columnNameOrSubQuery must not be empty after trim");
        }

        this.userField = userField;
        // The trimmed text is inserted verbatim into the SQL produced by toSQL.
        this.columnNameOrSubQuery = columnNameOrSubQuery.trim();
    }

    @Override
    public boolean evaluate(Object actualValue, TicketViewOperator operator, String operand) {
        throwIfOperatorIsNotSupported(operator);
        throwIfOperandIsInvalid(operand);
        throwIfValueTypeDoesNotMatch(actualValue, User.class);
        int value = ((User) actualValue).getValue(userField, Integer.class);
        // This parse cannot fail here, because throwIfOperandIsInvalid has just run the same
        // parseInt.
        int operandAsInt = Integer.parseInt(operand);

        switch (operator) {
            case equalTo: return value == operandAsInt;
            default: throw new UnsupportedOperationException("Could not handle operator " + operator); //$NON-NLS$
        }
    }

    @Override
    public String toSQL(TicketViewOperator operator, String operand) {
        throwIfOperatorIsNotSupported(operator);
        throwIfOperandIsInvalid(operand);
        // The operand is written as a quoted literal. For example, "5" gives "column = '5'". Only
        // text accepted by parseInt reaches this line: an optional sign followed by digits.
        return String.format("%s %s '%s'", columnNameOrSubQuery, operator.toSQL(), operand); //$NON-NLS$
    }

    @Override
    public boolean isValidOperand(String operand) {
        // Accepts only text that parses as an int. "2147483648", "1.5", " 5" and null all give
        // false.
        try {
            Integer.parseInt(operand);
            return true;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

}
