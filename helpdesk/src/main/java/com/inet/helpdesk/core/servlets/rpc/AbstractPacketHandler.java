package com.inet.helpdesk.core.servlets.rpc;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Abstract base class for {@link PacketHandler}
 * <p>
 * Implementations must be completely thread-safe!
 *
 * @param <InputType> the type of the request parameter
 * @param <OutputType> the type of the response object
 */
public abstract class AbstractPacketHandler<InputType, OutputType> implements PacketHandler {

    private Class<InputType> inputType;

    /**
     * Instantiate a new handler
     *
     * @throws IllegalArgumentException if generics are not defined
     */
    public AbstractPacketHandler() {
        // The input type is found once per instance by walking up from the concrete class to the
        // first parameterized superclass, so a subclass without type arguments fails here at
        // construction rather than on its first request.
        determineInputType(this.getClass());
        if (this.inputType == null) {
            throw new IllegalArgumentException(getClass() + " is not a ParameterizedType");
        }
    }

    @SuppressWarnings("unchecked")
    private void determineInputType(Class<?> clazz) {
        Type type = clazz.getGenericSuperclass();
        if (type instanceof ParameterizedType) {
            Type[] types = ((ParameterizedType)type).getActualTypeArguments();
            // Only the first type argument is kept. It must be a plain class, because a type
            // variable or a parameterized type there is not a Class and the cast fails.
            this.inputType = (Class<InputType>)types[0];
        } else {
            Class<?> superclass = clazz.getSuperclass();
            if (superclass != null) {
                determineInputType(superclass);
            }
        }

    }

    protected Class<InputType> getInputType() {
        return inputType;
    }

    /**
     * Handle the call
     *
     * @param request the current request
     * @param input request param to process
     *
     * @return the object that should be sent with next client response
     */
    protected abstract OutputType handle(HttpServletRequest request, InputType input);

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    public void handle(HttpServletRequest request, Reader jsonData, Writer output)
        throws IOException {
        Class<InputType> type = getInputType();
        // Void as input type means the body is not read and handle receives null.
        InputType input = type != Void.class ? (InputType)JSON.fromJson(jsonData, type) : null;
        OutputType result = handle(request, input);
        JSON.toJson(result, output);
    }

    /**
     * @return <code>true</code> if the method require a ssl connection
     */
    @Override
    public boolean encryptionRequired() {
        // SSL is required by default; subclasses override this to allow plain connections.
        return true;
    }

}
