// Stand-in for the platform's configuration UI model (a validation message), written from the program's calls; not the maker's code.
package com.inet.config.structure.model;

import com.inet.config.ConfigKey;

/**
 * A message of the validation of the configuration.
 */
public class ConfigValidationMsg {

    /** The kind of message. */
    public enum Type {
        Valid, Invalid, Warning, Confirmation, Reload
    }

    private final Type   type;

    private final String msg;

    private final String key;

    /**
     * @param type the kind
     * @param msg the text
     * @param key the key of the property it is about
     */
    public ConfigValidationMsg( Type type, String msg, String key ) {
        this.type = type;
        this.msg = msg;
        this.key = key;
    }

    /**
     * @param type the kind
     * @param msg the text
     * @param key the key of the property it is about
     */
    public ConfigValidationMsg( Type type, String msg, ConfigKey key ) {
        this( type, msg, key == null ? null : key.getKey() );
    }

    /** @return the kind */
    public Type getType() {
        return type;
    }

    /** @return the text */
    public String getMsg() {
        return msg;
    }

    /** @return the key of the property */
    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        return type + ": " + key + ": " + msg;
    }
}
