/*
 * Holds one BEGIN/END block of a calendar file as a tree node, with its raw property lines and,
 * after refactor, a map from property name to {first parameter, value}. Lookups by block name
 * check the node, then its children depth first, and return the first block found.
 */
package com.inet.helpdesk.plugins.attachments.server.calendar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Contains the file data.
 */
public class Content
{
    private String name;

    private Content parent;

    /**
     * Children are kept in the order their BEGIN lines appeared, which decides which block a
     * lookup finds first.
     */
    private ArrayList<Content> subContents = new ArrayList<Content>();

    private ArrayList<String> values = new ArrayList<String>();

    /**
     * Filled by refactor; a later line with the same property name replaces an earlier one.
     */
    private HashMap<String, String[]> attributes = new HashMap<String, String[]>();

    protected Content( String name, Content parent )
    {
        this.name = name;
        this.parent = parent;
        if( parent != null )
        {
            parent.addSubContent( this );
        }
    }

    protected List<String> getValues( String name )
    {
        List<String> result = null;
        if( name.equals( this.name ) )
        {
            return this.values;
        }
        for( Content subContent : subContents )
        {
            result = subContent.getValues( name );
            if( result != null )
            {
                return result;
            }
        }
        return result;
    }

    // name = VEVENT, key = DTSTART
    protected String[] get( String name, String key )
    {
        String[] result = null;
        // A node with the name always answers, with {"", ""} for a missing key, so the search
        // never continues past it; null means no such block exists.
        if( name.equals( this.name ) )
        {
            result = this.attributes.get( key );
            if( result == null )
            {
                result = new String[]{ "", "" };
            }
            return result;
        }
        for( Content subContent : subContents )
        {
            result = subContent.get( name, key );
            if( result != null )
            {
                return result;
            }
        }
        return result;
    }

    private void addSubContent( Content sub )
    {
        this.subContents.add( sub );
    }

    protected void appendLine( String line )
    {
        // A line starting with a space or tab continues the previous line, as in iCalendar line
        // folding; that one character is dropped and the rest is joined on.
        if( line.charAt( 0 ) == ' ' || line.charAt( 0 ) == '\t' )
        {
            String value = this.values.get( values.size() - 1 );
            value += line.substring( 1 );
            this.values.set( values.size() - 1, value );
        }
        else
        {
            this.values.add( line );
        }
    }

    protected void refactor()
    {
        for( String param : this.values )
        {
            // Splitting at the first colon keeps colons inside the value, but cuts a parameter
            // value that contains a colon.
            int pos = param.indexOf( ':' );
            if( pos == -1 )
            {
                throw new IllegalArgumentException( "Unexpected data! #" + param + "#" );
            }
            String key = param.substring( 0, pos );
            String value = param.substring( pos + 1 );
            handle( key.split( ";" ), value );
        }
        for( Content subContent : subContents )
        {
            subContent.refactor();
        }
    }

    private void handle( String[] key, String value )
    {
        if( key.length < 1 )
        {
            throw new IllegalArgumentException( "Unexpected data!" );
        }
        if( "DESCRIPTION".equals( key[0] ) )
        {
            value = value.replace( "\\n", "\n" );
            value = value.replace( "\\,", "," );
        }
        // Only the first parameter after the name is kept, so "DTSTART;TZID=Zone:..." stores
        // {"TZID=Zone", value}.
        String[] values = { key.length > 1 ? key[1] : "", value };
        this.attributes.put( key[0], values );
    }

    protected String getName()
    {
        return this.name;
    }

    protected Content getParent()
    {
        return this.parent;
    }

}
