/*
 * Gathers text handed in pieces by readString into a buffer and gives it back trimmed, either as
 * one string or split into lines. A node named data is keyed by its table parameter, and other
 * plain nodes have no key. The nested Named variant is keyed by name, takes its name from that
 * parameter and asks the database infos for its source name. clearContent and clear both drop the
 * buffer.
 */
package com.inet.dbupdater.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import com.inet.dbupdater.databases.IDatabaseInfos;

/**
 * A node whose text content is an SQL statement or script: data, sql, condition, modules, startvalue, and as
 * {@link Named} view and procedure.
 */
public class NodeWithContent extends Node {

    /**
     * Stays null until the first non-null piece arrives.
     */
    private StringBuilder content;

    @Override
    public NodeFactory.TAG[] getAllowedChildren() {
        return null;
    }

    @Override
    public void readString( String string ) {
        if( string == null ) {
            return;
        }
        if( content == null ) {
            content = new StringBuilder();
        }
        // Pieces are appended with no separator, so text delivered in several calls is rejoined
        // exactly as it came.
        content.append( string );
    }

    /**
     * Removes the content.
     */
    public void clearContent() {
        content = null;
    }

    @Override
    public String getContent() {
        if( content == null ) {
            return null;
        }
        String text = content.toString().trim();
        // Text that is empty after trimming counts as no content, so "  \n " gives null.
        return text.isEmpty() ? null : text;
    }

    @Override
    public List<String> getContentLines() {
        String text = getContent();
        // Splits on LF or CRLF, so "a\r\nb" gives ["a","b"], and blank inner lines stay as empty
        // strings. The list is a new ArrayList that callers may change.
        return text == null ? null : new ArrayList<>( Arrays.asList( text.split( "\\r?\\n" ) ) );
    }

    @Override
    protected void clear() {
        super.clear();
        content = null;
    }

    @Override
    public String[] getKeyParamNames() {
        // Only data nodes get a key, and every other name returns null, which makes hasKey false.
        return getName() == NodeFactory.TAG.data ? new String[] { "table" } : null;
    }

    @Override
    public boolean hasKey() {
        return getKeyParamNames() != null;
    }

    @Override
    public HashSet<String> getCIkeys() {
        return new HashSet<>();
    }

    /**
     * A named object of the schema that is defined by its content: view or procedure.
     */
    public static class Named extends NodeWithContent implements ISchemaNode {

        @Override
        public String[] getKeyParamNames() {
            return new String[] { "name" };
        }

        @Override
        public HashSet<String> getCIkeys() {
            return new HashSet<>( Arrays.asList( "name" ) );
        }

        @Override
        public String getName( IDatabaseInfos dbInfos ) {
            // dbInfos is ignored; the name is the raw "name" parameter.
            return getParameter( "name" );
        }

        @Override
        public String getSourceName( IDatabaseInfos dbInfos ) {
            return dbInfos.getSourceName( this );
        }
    }
}
