package com.inet.jnlp;

import com.inet.lib.util.StringFunctions;

/**
 * A system property that the JNLP file hands to the started application.
 */
public class Property implements JnlpResource {

    private final String name;
    private final String value;

    /**
     * @param name the name of the property
     * @param value the value of the property
     */
    public Property( String name, String value ) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String renderResourceTag( String sessionString ) {
        return "<property name=\"" + StringFunctions.encodeXML( name ) + "\" value=\"" + StringFunctions.encodeXML( value == null ? "" : value ) + "\"/>";
    }
}
