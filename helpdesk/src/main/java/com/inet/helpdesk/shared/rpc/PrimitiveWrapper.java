package com.inet.helpdesk.shared.rpc;

import com.inet.annotations.JsonData;

/**
 * Wraps a number or a character that a remote call returns, so that it is sent as a JSON object.
 */
@JsonData
public class PrimitiveWrapper {

    private Object wrappedPrimitive;

    /**
     * @param wrappedPrimitive the number or character
     */
    public PrimitiveWrapper( Object wrappedPrimitive ) {
        this.wrappedPrimitive = wrappedPrimitive;
    }

    /**
     * Only for deserialization.
     */
    PrimitiveWrapper() {
    }

    /**
     * @return the number or character
     */
    public Object getWrappedPrimitive() {
        return wrappedPrimitive;
    }
}
