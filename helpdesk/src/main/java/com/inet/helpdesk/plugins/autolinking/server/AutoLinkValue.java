/*
 * Holds the ordered auto-link entries as a list that converts to and from JSON, the form in which
 * the configuration key stores them.
 */
package com.inet.helpdesk.plugins.autolinking.server;

import com.inet.annotations.JsonData;
import com.inet.lib.json.Json;

import java.util.ArrayList;

@JsonData
public class AutoLinkValue extends ArrayList<AutoLinkEntry>
{

    public static AutoLinkValue valueOf( String json )
    {
        return new Json().fromJson( json, AutoLinkValue.class );
    }

    @Override
    public String toString()
    {
        return new Json().toJson( this );
    }
}
