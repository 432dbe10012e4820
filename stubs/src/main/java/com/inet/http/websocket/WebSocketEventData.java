// Stand-in for the platform's WebSocketEventData, written from the program's calls; not the maker's code.
package com.inet.http.websocket;

/**
 * An event that the server sends to a browser client: a name and its data.
 */
public class WebSocketEventData {

    private final String event;
    private final Object data;

    /**
     * @param event the event's name
     * @param data the data, written as JSON
     */
    public WebSocketEventData( String event, Object data ) {
        this.event = event;
        this.data = data;
    }

    /**
     * @return the event's name
     */
    public String getEvent() {
        return event;
    }

    /**
     * @return the data
     */
    public Object getData() {
        return data;
    }
}
