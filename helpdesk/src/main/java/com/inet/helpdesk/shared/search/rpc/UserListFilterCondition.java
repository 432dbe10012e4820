package com.inet.helpdesk.shared.search.rpc;

import java.io.Serializable;

import com.inet.annotations.JsonData;

/**
 * A condition on the users of a user search, e.g. to rank the users first that took part in a ticket.
 */
@JsonData
public class UserListFilterCondition implements Serializable {

    /**
     * What a condition tests.
     */
    public enum FilterConditionField {
        /** the id of the user */
        UserField,
        /** the id of a ticket that the user took part in */
        TouchedTicket,
        /** the e-mail address of the user */
        EmailAddress
    }

    /**
     * How a condition compares.
     */
    public enum FilterConditionOperator {
        /** the value of the user starts with the value of the condition */
        startsWith,
        /** the value of the user is the value of the condition */
        isEqual,
        /** the value of the user is not the value of the condition */
        isNotEqual
    }

    private static final long       serialVersionUID = 1L;

    private FilterConditionField    field;

    private FilterConditionOperator operator;

    private String                  value;

    private String                  operand1FieldName;

    /**
     * @param field what the condition tests
     * @param operator how it compares
     * @param value the value it compares with
     */
    public UserListFilterCondition( FilterConditionField field, FilterConditionOperator operator, String value ) {
        this.field = field;
        this.operator = operator;
        this.value = value;
    }

    /**
     * Only for deserialization.
     */
    protected UserListFilterCondition() {
    }

    /** @return what the condition tests */
    public FilterConditionField getField() {
        return field;
    }

    /** @return how the condition compares */
    public FilterConditionOperator getOperator() {
        return operator;
    }

    /** @return the value the condition compares with */
    public String getValue() {
        return value;
    }

    /**
     * @return the name of the field of the user that a condition on {@link FilterConditionField#UserField} tests, a
     *         name of {@link com.inet.helpdesk.shared.model.Field}, or null for the id of the user
     */
    public String getOperand1FieldName() {
        return operand1FieldName;
    }

    /**
     * @param operand1FieldName the name of the field of the user that the condition tests, e.g. "USERDATA_USERID"
     */
    public void setOperand1FieldName( String operand1FieldName ) {
        this.operand1FieldName = operand1FieldName;
    }
}
