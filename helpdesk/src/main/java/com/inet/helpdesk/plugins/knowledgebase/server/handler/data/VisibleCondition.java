package com.inet.helpdesk.plugins.knowledgebase.server.handler.data;

import com.inet.annotations.JsonData;

/**
 * A condition whose type is always TYPE.visible. It compares the field with the ID field against
 * value using operation.
 */
@JsonData
public class VisibleCondition extends FieldCondition
{
    /**
     * logical comparison operator between
     * the comparison "field" and the comparison "value"
     */
    private FieldCondition.OP operation = null;

    /**
     * The value the comparison "field" is compared with.
     */
    private String value = null;

    /**
     * The ID of the field the condition refers to.
     */
    private String field = null;


    /**
     * create a visible condition
     * @param field the field
     * @param operation the logical operation
     * @param value comparison value
     */
    public VisibleCondition(String field, OP operation, String value)
    {
        // The type is fixed here, so callers cannot build this condition with another TYPE.
        super(FieldCondition.TYPE.visible);
        this.operation = operation;
        this.field = field;
        this.value = value;
    }
}
