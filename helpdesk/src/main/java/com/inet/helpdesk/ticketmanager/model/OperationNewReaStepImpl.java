/*
 * Holds the attributes, fields and text of one new reaStep together with its fixed id. Fields and
 * attributes are required, while a missing text is replaced by an empty text, so getText never
 * returns null.
 */
package com.inet.helpdesk.ticketmanager.model;

import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepAttributes;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepText;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;

import javax.annotation.Nonnull;

/**
 * ServerSide implementation of {@link OperationNewReaStep}
 *
 */
public class OperationNewReaStepImpl implements OperationNewReaStep
{
    /**
     * The initial instance is always replaced by the constructor, which rejects null.
     */
    private MutableReaStepAttributes attributes = new MutableReaStepAttributes();

    private MutableReaStepData fields = new MutableReaStepData();

    private MutableReaStepText text;

    /**
     * Set once at construction; there is no setter, unlike text.
     */
    private final int reaStepId;

    /**
     * default constructor
     * 
     * @param reaStepId the reastep id
     * @param attributes the attributes of the reastep
     * @param fields the fields of the reastep
     * @param text the text of the reastep
     */
    OperationNewReaStepImpl( int reaStepId, MutableReaStepAttributes attributes, MutableReaStepData fields,
                             MutableReaStepText text )
    {
        // Both null checks run before any field is assigned, so a rejected call leaves no partly
        // built object.
        if (fields == null)
        {
            throw new IllegalArgumentException( "fields cannot be null" );
        }
        if (attributes == null)
        {
            throw new IllegalArgumentException( "attributes cannot be null" );
        }
        this.attributes = attributes;
        this.fields = fields;
        // Routed through setText so the null-to-empty rule also applies to the constructor
        // argument.
        setText( text );
        this.reaStepId = reaStepId;
    }

    /**
     * {@inheritDoc} 
     */
    @Override
    public @Nonnull
    MutableReaStepAttributes getAttributes()
    {
        return attributes;
    }

    /**
     * {@inheritDoc} 
     */
    @Override
    public @Nonnull MutableReaStepData getFields()
    {
        return fields;
    }

    /**
     * {@inheritDoc} 
     */
    @Override
    public @Nonnull MutableReaStepText getText()
    {
        return text;
    }

    /**
     * {@inheritDoc} 
     */
    @Override
    public void setText( MutableReaStepText text )
    {
        // Null is mapped to MutableReaStepText.empty(), which keeps the @Nonnull promise of
        // getText.
        this.text = text == null ? MutableReaStepText.empty() : text;
    }

    /**
     * {@inheritDoc} 
     */
    @Override
    public int getReaStepId()
    {
        return reaStepId;
    }

    /**
     * not thread save use for logging only
     */
    @Override
    public String toString()
    {
        // Reads the action id attribute; when it is unset the result is "Action: null".
        Object messageId = attributes.get( ReaStepVO.ATTRIBUTE_ACTION_ID );
        return "Action: " + messageId;
    }
}
