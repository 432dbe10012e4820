package com.inet.helpdesk.core.model.ticket;

import com.inet.helpdesk.core.model.ticket.TicketViewCondition.TicketViewOperator;
import com.inet.helpdesk.shared.model.Field;

/**
 * Compares fields of type {@link String}.
 */
public class StringBasedConditionEvaluator extends TicketViewConditionEvaluator {

    /**
     * Creates a condition evaluator of type {@link String}
     * @param ticketField the {@link Field} of the ticket which shall be checked, must have {@link String} as class type,
     * must not be null
     */
    public StringBasedConditionEvaluator(Field ticketField) {
        // These four operators are the only ones TicketViewCondition accepts for a string field.
        // Any other operator is rejected both when the condition is built and when it is
        // evaluated.
        super(ticketField, TicketViewCondition.TicketViewOperator.equalTo, TicketViewOperator.startsWith, TicketViewOperator.isNot, TicketViewOperator.in);
        throwIfFieldClassTypeDoesNotMatch(ticketField, String.class);
    }

    @Override
    public boolean isValidOperand(String operand) {
        // Any non-null string counts as valid, including the empty string.
        return operand != null;
    }

    @Override
    public boolean evaluate(Object actualValue, TicketViewOperator operator, String operand) {
        throwIfOperatorIsNotSupported(operator);
        throwIfOperandIsInvalid(operand);
        throwIfValueTypeDoesNotMatch(actualValue, String.class);
        // always work with lowercase strings
        String value = ((String) actualValue);
        switch (operator) {
            case equalTo:
                return value.equalsIgnoreCase(operand);
            case startsWith:
                return value.toLowerCase().startsWith(operand.toLowerCase());
            case isNot:
                return !value.equalsIgnoreCase(operand);
            case in:
                // The operand is read as a list in the same way as quoteIfNecessary, and the value must
                // equal one whole item. For example, value "Net" with operand "(lan,net)" gives true.
                for (String item : inOperandItems(operand)) {
                    if (value.equalsIgnoreCase(item)) {
                        return true;
                    }
                }
                return false;
            default:
                throw new UnsupportedOperationException("Could not handle operator " + operator); //$NON-NLS$
        }
    }

    @Override
    public String toSQL(TicketViewCondition.TicketViewOperator operator, String operand) {
        throwIfOperatorIsNotSupported(operator);
        throwIfOperandIsInvalid(operand);
        // always work with lowercase strings
        String fieldSQL = operand.isEmpty() ? "%s" : "LOWER(%s)";

        String operandSQL;
        switch (operator) {
            case startsWith:
                // "%%" becomes a literal '%' in the output, so operand "abc" turns into 'abc%'.
                operandSQL = "'%s%%'";
                break;
            case in:
                // No quotes are added here, because quoteIfNecessary already returns the
                // parenthesised, quoted list.
                operandSQL =  "%s";
                break;
            default:
                operandSQL =  "'%s'";
        }

        final String format =  fieldSQL + " %s " + operandSQL;
        // The operand is passed as a format argument, not as part of the format string, so a '%'
        // in it is copied literally.
        operand = quoteIfNecessary(operator, operand);
        return String.format(format,
                "{fn IFNULL(" + getTicketField().getKey() + ",'')}", //$NON-NLS$
                operator.toSQL(),
                operand);
    }

    /**
     * The Operator IN needs multiple arguments, currently a list of comma separated (with round brackets).
     * Single quotes within the values are escaped.
     * @return the operand, with each item quoted when the operand is a list of comma separated arguments (with round brackets at the beginning and the end),
     * otherwise the operand as a quoted single item list.
     */
    private String quoteIfNecessary(TicketViewOperator operator, String operand) {
        if (operator != TicketViewOperator.in) {
            // Single quotes are doubled for an SQL literal, so o'neil becomes o''neil.
            return operand.replace("'", "''");
        }
        // Items are neither trimmed nor checked for empty values. For example, "(a, b'c)" becomes
        // "('a',' b''c')". A single value, with or without brackets, becomes a one-item list: "(x)"
        // and "x" both give "('x')".
        StringBuilder sb = new StringBuilder();
        for (String string : inOperandItems(operand)) {
            sb.append("'").append(string.replace("'", "''")).append("'").append(",");
        }
        sb.deleteCharAt(sb.length() - 1);
        sb.insert(0, "(");
        sb.append(")");
        return sb.toString();
    }

    /**
     * Splits the operand of the operator IN into its items: a comma separated list with round brackets
     * gives its items, any other operand one item, without its round brackets if it has them.
     */
    private static String[] inOperandItems(String operand) {
        if (operand.matches("\\(.*\\,.*\\)")) {
            return operand.substring(1, operand.length() - 1).split(",");
        }
        return new String[] { operand.matches("\\(.*\\)") ? operand.substring(1, operand.length() - 1) : operand };
    }
}
