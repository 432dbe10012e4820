package com.inet.helpdesk.core.model.ticket;

import com.inet.helpdesk.shared.model.Field;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * <p>
 * Evaluator for a certain field and its types. Only combinations of operator and operand are allowed which are
 * supported by the field. On every call of evaluate() the combination of operator and operand will be checked if they
 * are allowed for this field.
 * </p>
 * <p>
 * This class is abstract and the implementation should cast
 * the passed objects to the according types or throw an IllegalArgumentException as soon as all checks for the type and
 * the operator and operand fail. Otherwise unexpected side effects can occur, like unintentionally evaluating "like"
 * on a boolean field.
 * </p>
 */
public abstract class TicketViewConditionEvaluator {

    private final Field ticketField;
    /**
     * Kept as a set, so repeated operators collapse and their order does not matter.
     */
    private final Set<TicketViewCondition.TicketViewOperator> supportedOperators;

    /**
     * Creates a condition evaluator for a certain field and its supported operators.
     *
     * @param ticketField         the field that this condition shall evaluate, not null
     * @param supportedOperator   an operator this field supports, not null
     * @param otherSupportedOperators other operators this field supports, null values will be skipped
     */
    public TicketViewConditionEvaluator(Field ticketField, TicketViewCondition.TicketViewOperator supportedOperator,
            TicketViewCondition.TicketViewOperator... otherSupportedOperators) {
        this.supportedOperators = new HashSet<>();

        if (ticketField == null) {
            throw new IllegalArgumentException("ticket field must not be null"); //$NON-NLS$
        }

        if (supportedOperator == null) {
            throw new IllegalArgumentException("supported operator must not be null"); //$NON-NLS$
        }

        this.ticketField = ticketField;
        this.supportedOperators.add(supportedOperator);

        // Null entries in the varargs are skipped. For example, (equalTo, null, in) gives
        // {equalTo, in}. A null varargs array itself would make Arrays.stream throw.
        Arrays.stream(otherSupportedOperators)
                .filter(Objects::nonNull)
                .forEach(op -> this.supportedOperators.add(op));
    }

    /**
     * Gets the field that this evaluator checks
     *
     * @return the field of this evaluator, not null
     */
    public Field getTicketField() {
        return ticketField;
    }

    /**
     * Checks if this condition evaluator can evaluate the given operator.
     *
     * @param operator the operator for the condition, not null
     * @return true if this operator is supported, false otherwise
     */
    public boolean doesSupportOperator(TicketViewCondition.TicketViewOperator operator) {
        // A null operator returns false instead of throwing, because HashSet allows a lookup of
        // null.
        return supportedOperators.contains(operator);
    }

    /**
     * Checks that the value is of the type classType. If not an {@link IllegalArgumentException} is thrown.
     *
     * @param value     the value object of any type
     * @param classType the required class type
     */
    protected void throwIfValueTypeDoesNotMatch(Object value, Class<?> classType) {
        // isInstance is false for null, so a null value always ends up in the null branch.
        // Instances of subclasses are accepted.
        if (!classType.isInstance(value)) {
            if (value == null) {
                throw new IllegalArgumentException("Value must not be null."); //$NON-NLS$
            } else {
                String msg = String.format("Type of the value must be %s, not %s.", classType.getName(), //$NON-NLS$
                        value.getClass().getName());
                throw new IllegalArgumentException(msg);
            }
        }
    }

    /**
     * Checks that the field is of the type classType. If not an {@link IllegalArgumentException} is thrown.
     *
     * @param field     the field which shall be checked, must not be null
     * @param classType the required class type
     */
    protected void throwIfFieldClassTypeDoesNotMatch(Field field, Class<?> classType) {
        if (field == null) {
            throw new IllegalArgumentException("field must not be null"); //$NON-NLS$
        }
        if (classType == null) {
            throw new IllegalArgumentException("classType must not be null"); //$NON-NLS$
        }
        // This compares by identity, so only the exact class passes. A subclass, or int.class
        // where Integer.class is expected, is rejected.
        if (field.getClassType() != classType) {
            String msg = String.format("Class type %s of field %s does not match expected class type %s", //$NON-NLS$
                    field.getClassType(), field, classType);
            throw new IllegalArgumentException(msg);
        }
    }

    /**
     * Checks that the operator is supported. If not an {@link IllegalArgumentException} is thrown.
     *
     * @param operator the operator which shall be checked, must not be null
     */
    protected void throwIfOperatorIsNotSupported(TicketViewCondition.TicketViewOperator operator) {
        // Subclasses call this first in evaluate and toSQL, so an unsupported operator fails
        // before any cast or SQL is built.
        if (!doesSupportOperator(operator)) {
            throw new IllegalArgumentException(String.format("Operator %s is not supported", operator)); //$NON-NLS$
        }
    }

    /**
     * Checks that the operand is valid. If not an {@link IllegalArgumentException} is thrown.
     *
     * @param operand the operand which shall be checked
     */
    protected void throwIfOperandIsInvalid(String operand) {
        // This delegates to the subclass's isValidOperand, so the rules differ per field type.
        if (!isValidOperand(operand)) {
            throw new IllegalArgumentException("Operand is invalid: " + operand); //$NON-NLS$
        }
    }

    /**
     * Checks if the passed operand is valid for this field. It must be acceptable for the field and its operators.
     *
     * @param operand a non-null string to check
     * @return true if the string contains parseable information, false otherwise
     */
    public abstract boolean isValidOperand(String operand);

    /**
     * Checks if the field condition is fulfilled using an operand and an actual value for the field. The types of the
     * operand, the operator and the actualValue must match, otherwise an {@link IllegalArgumentException} is thrown.
     *
     * @param actualValue the value of the ticket field which shall be checked
     * @param operator    the operator for the condition
     * @param operand     the operand for the field
     * @return true if the condition is fulfilled by the actualValue, false otherwise
     */
    public abstract boolean evaluate(Object actualValue, TicketViewCondition.TicketViewOperator operator, String operand);

    /**
     * Converts the operator and the operand into a SQL string. User input is checked and escaped.
     *
     * @param operator the non-null operator to be used
     * @param operand the non-null string to be checked and escaped
     * @return a SQL string representing the operator and operand
     */
    public abstract String toSQL(TicketViewCondition.TicketViewOperator operator, String operand);

}
