package com.inet.helpdesk.config;

import java.util.HashMap;

import com.inet.annotations.JsonData;
import com.inet.lib.json.Json;

/**
 * The sender address and the sender name of the e-mails of each resource. The keys are "abs." + resource for the
 * sender and "ali." + resource for the name.
 */
@JsonData
public class MailResourceToAbsenderAndAliasMap extends HashMap<String, String> {

    private static final long   serialVersionUID = 1L;

    private static final String ABSENDER         = "abs.";

    private static final String ALIAS            = "ali.";

    /**
     * @param value the map as JSON object
     * @return the map
     */
    public static MailResourceToAbsenderAndAliasMap valueOf( String value ) {
        if( value == null || !value.trim().startsWith( "{" ) ) {
            throw new IllegalArgumentException( "invalid value: " + value );
        }
        return new Json().fromJson( value, MailResourceToAbsenderAndAliasMap.class );
    }

    /**
     * @param resource the name of a resource
     * @return the sender address of the resource, or null
     */
    public String getAbsender( String resource ) {
        return get( ABSENDER + resource );
    }

    /**
     * @param resource the name of a resource
     * @return the sender name of the resource, or null
     */
    public String getAlias( String resource ) {
        return get( ALIAS + resource );
    }

    /**
     * Sets the sender of a resource; empty values are not kept.
     * @param resource the name of a resource
     * @param absender the sender address
     * @param alias the sender name
     */
    public void addEntry( String resource, String absender, String alias ) {
        if( resource == null || resource.isEmpty() ) {
            return;
        }
        putOrRemove( ABSENDER + resource, absender );
        putOrRemove( ALIAS + resource, alias );
    }

    private void putOrRemove( String key, String value ) {
        if( value == null || value.trim().isEmpty() ) {
            remove( key );
        } else {
            put( key, value.trim() );
        }
    }

    /**
     * @return the map as JSON object, as it is saved in the configuration
     */
    @Override
    public String toString() {
        return new Json().toJson( new HashMap<>( this ) );
    }
}
