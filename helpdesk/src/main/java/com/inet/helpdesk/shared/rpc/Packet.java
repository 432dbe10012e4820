package com.inet.helpdesk.shared.rpc;

import com.inet.annotations.JsonData;
import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Packet to send between server and client.
 *
 */
@JsonData
public class Packet {

    /** The command of a packet that carries an error. */
    public static final String COMMAND_ERROR = "error";


    private String cmd;
    private String json;

    private transient Map<Object, Map<String, String>> extraFields;

    @SuppressWarnings("unused")
    private Packet() {
        //only for deserialization
    }

    /** Create a packet containing some special data.
     * 
     * @param cmd the command for the server
     * @param data the data for the server. This data can be accessed with {@link #getData(Class)}
     */
    public Packet( String cmd, Object data ) {
        this.cmd = cmd;
        // null data becomes the JSON literal "null", so json is never null after this constructor.
        this.json = data == null ? "null" : new Json().toJson(data);
    }

    /** Create a packet containing a throwable for the client.
     * 
     * @param th the throwable to send
     */
    public Packet( Throwable th ) {
        // Only th.toString() is sent, which is the class name and message. The stack trace and
        // cause are not transported.
        this(COMMAND_ERROR, th.toString());
    }

    /**
     * @return the command for the client or server
     */
    public String getCmd() {
        return cmd;
    }

    /**
     * @return the json data for the client or server
     */
    public String getJson() {
        return json;
    }

    /**
     * Replaces the json data of this packet.
     *
     * @param json New json representation of the Java object which is sent to the client
     */
    public void setJson(String json) {
        this.json = json;
    }

    /**
     * @return true if this is a {@link #COMMAND_ERROR} packet
     */
    public boolean isError() {
        // A packet with a null cmd is not an error.
        return COMMAND_ERROR.equals(getCmd());
    }

    /**
     * @param <T> the expected type
     * @param clazz the class of the expected type
     * @return the data from json of this packet.
     */
    public <T> T getData( Class<T> clazz ) {
        // Every getData call replaces extraFields. getExtraData therefore sees only the extra
        // fields of the most recent decode.
        extraFields = new HashMap<>();
        return IOFunctions.fromJsonNullable(json, clazz, extraFields);
    }

    /**
     * @param clazz the class of the expected type
     * @return the data from json of this packet.
     */
    public Object getData( Type clazz ) {
        extraFields = new HashMap<>();
        return new Json().fromJson(json, clazz, extraFields);
    }

    /**
     * @param <T> the expected data type, try to use the most simple types possible to avoid class version mismatches,
     *           in general a JsonData annotated class
     * @param clazz the class of the expected type
     * @param obj the object whose extra data is looked up
     * @param name the name of the extra field
     * @return the extra data from json of this packet, or null if not present.
     */
    public <T> T getExtraData( Object obj, String name, Class<T> clazz ) {
        // extraFields is filled only by getData, so one of the getData methods must be called
        // first. Lookup is keyed by the object returned from that decode.
        Map<String, String> fields = extraFields.get(obj);

        if (fields == null ) {
            return null;
        }

        String jsonData = fields.get(name);

        if (jsonData == null) {
            return null;
        }

        // Each extra field value is itself JSON and is decoded separately into clazz.
        return new Json().fromJson(jsonData, clazz);
    }
}
