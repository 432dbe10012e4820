package com.inet.helpdesk.plugins.knowledgebase.server.handler.data;

import com.inet.annotations.JsonData;

/**
 * Base of conditions sent with the field states. Subclasses fix their TYPE through the protected
 * constructor.
 */
@JsonData
public abstract class FieldCondition
{
    @JsonData
    public static enum TYPE
    {
        visible
    }

    /**
     * Logic operands and its representation
     */
    @JsonData
    public static enum OP
    {
        equals,

        notequal
    }

    /**
     * the basic type of the condition
     */
    private FieldCondition.TYPE type = null;

    /**
     * For the JSON construction. This leaves type null.
     */
    @SuppressWarnings("unused")
    private FieldCondition(){}

    /**
     * create an instance
     * @param type the FieldCondition.TYPE
     */
    protected FieldCondition(FieldCondition.TYPE type)
    {
        setType(type);
    }

    /**
     * get the type of this condition
     * @return the type
     */
    protected FieldCondition.TYPE getType()
    {
        return type;
    }

    /**
     * set the type of this condition
     * @param type the FieldCondition.TYPE
     */
    protected void setType(FieldCondition.TYPE type)
    {
        this.type = type;
    }

    /**
     * Factory that builds a condition whose type is always TYPE.visible.
     */
    public static FieldCondition visible(String field, OP operation, String value)
    {
        return new VisibleCondition(field,operation,value);
    }
}
