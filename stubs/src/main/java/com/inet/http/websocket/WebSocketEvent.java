// Stand-in for the platform's WebSocketEvent, written from the program's calls; not the maker's code.
package com.inet.http.websocket;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * An event that a browser client sends to the server; plugins register it and the handler calls it by name.
 * @param <INPUT> the type of the event's data
 */
public abstract class WebSocketEvent<INPUT> {

    /**
     * @return the event's name
     */
    public abstract String getEventName();

    /**
     * Handles the event.
     * @param eventHandler the handler that received it
     * @param websocketConnection the client's connection
     * @param input the event's data
     * @throws IOException if sending fails
     */
    public abstract void handle( WebSocketEventHandler eventHandler, WebsocketConnection websocketConnection, INPUT input ) throws IOException;

    /**
     * @return the type of the event's data, taken from the class's type argument
     */
    public Type getInputType() {
        for( Class<?> c = getClass(); c != null && c != WebSocketEvent.class; c = c.getSuperclass() ) {
            Type type = c.getGenericSuperclass();
            if( type instanceof ParameterizedType ) {
                ParameterizedType pt = (ParameterizedType)type;
                Type raw = pt.getRawType();
                if( raw instanceof Class && WebSocketEvent.class.isAssignableFrom( (Class<?>)raw ) && pt.getActualTypeArguments().length == 1 ) {
                    Type arg = pt.getActualTypeArguments()[0];
                    if( !(arg instanceof java.lang.reflect.TypeVariable) ) {
                        return arg;
                    }
                }
            }
        }
        return Object.class;
    }
}
