package com.inet.helpdesk.core.model.ticket;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.shared.model.Field;

import java.io.Serializable;
import java.util.Date;

/**
 * Provides a view filter for {@link Ticket}s. The filter can be used to check whether a specific {@link Ticket}
 * is listed in a view or not. {@link TicketViewCondition}s can also be converted to a portion of an SQL where clause
 * which can be used to filter the {@link Ticket}s by conditions.
 *
 */
@JsonData
public class TicketViewCondition implements Serializable {

    /**
     * The supported fields of a {@link TicketViewCondition}
     */
    public enum TicketViewField {

        /**
         * Each constant creates its evaluator once, when the enum is loaded. Evaluator
         * constructors throw if the field's class type does not match, so a wrong pairing fails
         * when the enum class is initialized.
         */
        status(new IntegerBasedConditionEvaluator(Field.TICKETDATA_STATUSID)),
        resource(new IntegerBasedConditionEvaluator(Field.TICKETDATA_RESOURCEID)),
        priority(new IntegerBasedConditionEvaluator(Field.TICKETDATA_PRIORITYID)),
        category(new StringBasedConditionEvaluator(Field.TICKETDATA_CATEGORY)),
        /**
         * For owner, the ticket's owner column is compared directly. Location and usergroup use a
         * subquery that fetches that user's value for the ticket row.
         */
        owner(new UserIntFieldBasedConditionEvaluator(Field.TICKETDATA_OWNER, Field.USERDATA_USERID, Field.TICKETDATA_OWNER.getKey())),
        location(new UserIntFieldBasedConditionEvaluator(Field.TICKETDATA_OWNER, Field.USERDATA_LOCATION, "(SELECT GebID FROM tblUser WHERE tblUser.UsrID = tblAuftraege.UsrID)")), //$NON-NLS$
        usergroup(new UserIntFieldBasedConditionEvaluator(Field.TICKETDATA_OWNER, Field.USERDATA_GROUP, "(SELECT BgrID FROM tblUser WHERE tblUser.UsrID = tblAuftraege.UsrID)")), //$NON-NLS$
        itil(new IntegerBasedConditionEvaluator(Field.TICKETDATA_ITILID)),
        lasteditor(new StringBasedConditionEvaluator(Field.TICKETDATA_LASTTEXTEDITOR)),
        lastmodified(new DateBasedConditionEvaluator(Field.TICKETDATA_LASTMODIFIED)),
        freifeld1(new StringBasedConditionEvaluator(Field.TICKETDATA_TICKETFIELD1)),
        freifeld2(new StringBasedConditionEvaluator(Field.TICKETDATA_TICKETFIELD2)),
        freifeld3(new StringBasedConditionEvaluator(Field.TICKETDATA_TICKETFIELD3)),
        freifeld4(new StringBasedConditionEvaluator(Field.TICKETDATA_TICKETFIELD4)),
        freifeld6(new StringBasedConditionEvaluator(Field.TICKETDATA_TICKETFIELD6)),
        freifeld7(new StringBasedConditionEvaluator(Field.TICKETDATA_TICKETFIELD7));

        private final TicketViewConditionEvaluator conditionEvaluator;

        TicketViewField(TicketViewConditionEvaluator conditionEvaluator) {
            this.conditionEvaluator = conditionEvaluator;
        }

        /**
         * Gets the condition evaluator which is assigned to this TicketViewField.
         *
         * @return the condition evaluator, not null
         */
        public TicketViewConditionEvaluator getConditionEvaluator() {
            return conditionEvaluator;
        }
    }

    /**
     * The supported Operators of a {@link TicketViewCondition}. All operators have the semantic being the <b>left</b>
     * operand and the <b>right</b> operand, for example: left=right.
     */
    public enum TicketViewOperator {

        /** means left equals right */
        equalTo("="),
        /** means left does not equal right */
        isNot("<>"),
        /** means left is greater than right */
        greaterThan(">"),
        /** means left is less than right */
        lessThan("<"),
        /** means the left string starts with the right string */
        startsWith("LIKE"),
        /** means the left value is contained in the right list */
        in("IN");


        private final String sqlOperator;

        TicketViewOperator(String sqlOperator) {
            this.sqlOperator = sqlOperator;
        }

        /**
         * Converts this operator into a corresponding SQL string.
         *
         * @return the SQL string for this operator, not null
         */
        public String toSQL() {
            return sqlOperator;
        }
    }

    private TicketViewField viewField;
    private TicketViewOperator operator;
    private String operand;

    /**
     * Only for serialization
     */
    @SuppressWarnings("unused")
    private TicketViewCondition() {
    }

    /**
     * Create a condition for the field, operator and operand. Operand values are always stored in lowercase.
     *
     * @param ticketViewField the field of the condition, must not be null
     * @param operator the operator which is supported by the field
     * @param operand the operand which is verified by the field
     */
    public TicketViewCondition(TicketViewField ticketViewField, TicketViewOperator operator, String operand) {
        if( ticketViewField == null ) {
            throw new IllegalArgumentException( "field must not be null" ); //$NON-NLS$
        }
        TicketViewConditionEvaluator conditionEvaluator = ticketViewField.getConditionEvaluator();
        // A null operator is rejected here, because the evaluator's set lookup returns false for
        // null.
        if (!conditionEvaluator.doesSupportOperator(operator)) {
            throw new IllegalArgumentException(
                    String.format("Operator %s is not supported by field %s", operator, ticketViewField)); //$NON-NLS$
        }
        // For the shown evaluators, a null operand makes this check false, so the trim and
        // lowercase below never receive null.
        if (!conditionEvaluator.isValidOperand(operand)) {
            throw new IllegalArgumentException(
                    String.format("Operand %s is verified as incorrect for field %s", operand, ticketViewField)); //$NON-NLS$
        }

        this.viewField = ticketViewField;
        this.operator = operator;
        // Validation runs on the untrimmed input, and only the trimmed, lowercased form is stored.
        // For example, "  ABC " is stored as "abc". For integer fields, " 5" is rejected because
        // parseInt does not accept spaces.
        this.operand = operand.trim().toLowerCase();
    }

    /**
     * Checks if this {@link TicketViewCondition} is internally consistent and has consistent input data
     *
     * @return true if the field and its combinations with operator and operand are supported
     */
    public boolean isValid() {
        // The serialization constructor leaves every field null, so a deserialized instance can
        // reach this check with no field set.
        if( viewField == null ) {
            return false;
        }
        TicketViewConditionEvaluator conditionEvaluator = viewField.getConditionEvaluator();
        // A null operator or operand yields false here rather than an exception.
        return conditionEvaluator.doesSupportOperator(operator) && conditionEvaluator.isValidOperand(operand);
    }

    /**
     * Checks if this condition is fullfilled for a certain ticket
     *
     * @param ticket the ticket to be analyzed, must not be null
     * @return true if ticket value and condition operand match using the condition operator, false otherwise
     */
    public boolean isFulfilledByTicket(Ticket ticket) {
        if (ticket == null) {
            throw new IllegalArgumentException("ticket must not be null"); //$NON-NLS$
        }

        // This assumes viewField is set; a deserialized instance should pass isValid first.
        TicketViewConditionEvaluator conditionEvaluator = viewField.getConditionEvaluator();
        Field ticketField = conditionEvaluator.getTicketField();
        Object actualValue = ticket.getValue(ticketField, ticketField.getClassType());

        // A missing ticket value never fulfils the condition, whatever the operator.
        if (actualValue == null) {
            return false;
        }

        // The stored operand is already lowercase, so evaluators compare against lowercase text.
        return conditionEvaluator.evaluate(actualValue, operator, operand);
    }

    /**
     * Converts the operator and the operand into a SQL string. User input is checked and escaped by the condition
     * evaluator class.
     *
     * @return a SQL string representing the operator and operand
     */
    public String toSQL() {
        // The result is a fragment of a WHERE clause, built from the stored lowercase operand.
        return viewField.getConditionEvaluator().toSQL(operator, operand);
    }

    @Override
    public String toString() {
        return "TicketViewCondition" + " [viewField=" + viewField + ", operator=" + operator + ", operand=" + operand + "]"; //$NON-NLS$
    }

    /**
     * Gets the field of this condition
     *
     * @return the field, not null
     */
    public TicketViewField getViewField() {
        return viewField;
    }

    /**
     * Gets the prepared statement operand for a filter condition. When the field was
     * {@link TicketViewField#lastmodified lastmodified}, returns a date. Otherwise returns null
     *
     * @return a date for field {@link TicketViewField#lastmodified lastmodified}, otherwise null
     * @throws ServerDataException if the field was {@link TicketViewField#lastmodified lastmodified} and the operand
     *             could not be parsed to a date
     */
    public Object getPreparedStatementOperand() throws ServerDataException {
        // Only date-based fields produce a bind value. Parse failures are rethrown as
        // ServerDataException.
        if (viewField.getConditionEvaluator() instanceof DateBasedConditionEvaluator) {
            try {
                Date date = ((DateBasedConditionEvaluator) viewField.getConditionEvaluator()).operandAsDate(operand);
                // The value is converted to java.sql.Date so it can be bound as a JDBC date
                // parameter.
                return new java.sql.Date(date.getTime());
            } catch (IllegalArgumentException  exc) {
                throw new ServerDataException(exc);
            }
        }
        return null;
    }
}
