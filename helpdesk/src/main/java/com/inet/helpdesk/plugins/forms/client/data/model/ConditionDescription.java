/*
 * Client copy of a FormCondition: field key, operator, value and whether it refers to a ticket
 * value; toFormCondition builds a new FormCondition from the same four values. The setters let
 * callers change a condition in place, as createForFormExecution does when it swaps the field key
 * for a fixed-result marker.
 */
package com.inet.helpdesk.plugins.forms.client.data.model;

import com.inet.annotations.JsonData;
import com.inet.field.fieldtypes.FieldOperator;
import com.inet.helpdesk.plugins.forms.server.api.model.condition.FormCondition;

import javax.annotation.Nonnull;

/**
 * Description of a {@link FormCondition}.
 */
@JsonData
public class ConditionDescription {

    private String fieldKey;

    private FieldOperator operator;

    private String value;

    /**
     * When true, the key names a ticket field or attribute; in the execution view with a ticket,
     * such conditions are evaluated on the server.
     */
    private boolean isForTicketValue;

    private ConditionDescription() {
    }

    public ConditionDescription(@Nonnull FormCondition condition) {
        this.fieldKey = condition.getFieldKey();
        this.operator = condition.getOperator();
        this.value = condition.getValue();
        this.isForTicketValue = condition.isForTicketValue();
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public FieldOperator getOperator() {
        return operator;
    }

    /**
     * For a status-attribute condition, this holds a SelectOption as JSON.
     */
    public String getValue() {
        return value;
    }

    /**
     * @return the logical form condition from this description
     */
    public FormCondition toFormCondition() {
        // After the execution rewrite, the rebuilt condition carries the marker key instead of the
        // real field key.
        return new FormCondition(fieldKey, operator, value, isForTicketValue);
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setOperator(FieldOperator operator) {
        this.operator = operator;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isForTicketValue() {
        return isForTicketValue;
    }

    public void setForTicketValue(boolean isForTicketValue) {
        this.isForTicketValue = isForTicketValue;
    }
}
