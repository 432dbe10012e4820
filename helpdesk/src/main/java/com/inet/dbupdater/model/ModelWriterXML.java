/*
 * Streams a model tree as indented XML through the IModelWriter callbacks. Two parallel stacks
 * hold the name and the empty flag of each open node. A pending flag keeps the current start tag
 * without its closing '>' so that parameters can still be appended. All parameters of a node must
 * therefore arrive before its content or children.
 */
package com.inet.dbupdater.model;

import java.io.PrintWriter;
import java.util.ArrayDeque;

/**
 * Writes a model tree as the structure XML that {@link Parser} reads.
 */
public class ModelWriterXML implements IModelWriter {

    private final PrintWriter out;

    private final Node        model;

    private final ArrayDeque<String> open = new ArrayDeque<>();

    /**
     * Moves in step with open, one entry per open node, and tells closeNode whether a self-closing
     * tag may be used.
     */
    private final ArrayDeque<Boolean> empty = new ArrayDeque<>();

    /**
     * True while '<name' and its attributes are written but '>' is not.
     */
    private boolean tagPending;

    /**
     * @param out the target
     * @param model the tree to write
     */
    public ModelWriterXML( PrintWriter out, Node model ) {
        this.out = out;
        this.model = model;
    }

    /**
     * Writes the whole tree.
     */
    public void run() {
        out.println( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" );
        // With a null model only the XML declaration is written.
        if( model != null ) {
            model.write( this );
        }
        out.flush();
    }

    private void closePendingTag() {
        if( tagPending ) {
            out.print( '>' );
            tagPending = false;
        }
    }

    @Override
    public void openNode( String name, boolean isEmpty ) {
        closePendingTag();
        out.print( '\n' );
        // Indents by two spaces for each node still open, so a child of the root gets two spaces.
        for( int i = 0; i < open.size(); i++ ) {
            out.print( "  " );
        }
        out.print( '<' + name );
        open.push( name );
        empty.push( Boolean.valueOf( isEmpty ) );
        tagPending = true;
    }

    @Override
    public void writeParameter( String name, String value ) {
        if( value == null ) {
            return;
        }
        out.print( ' ' + name + "=\"" + escape( value, true ) + '"' );
    }

    @Override
    public void writeContent( String content ) {
        if( content == null ) {
            return;
        }
        closePendingTag();
        out.print( escape( content, false ) );
    }

    @Override
    public void closeNode() {
        String name = open.pop();
        boolean isEmpty = empty.pop().booleanValue();
        // A node opened as empty that got no content closes as '<x/>'. A node flagged non-empty
        // that printed nothing still gets '<x></x>'.
        if( tagPending && isEmpty ) {
            out.print( "/>" );
            tagPending = false;
        } else {
            closePendingTag();
            out.print( "</" + name + '>' );
        }
    }

    private static String escape( String value, boolean attribute ) {
        StringBuilder b = new StringBuilder( value.length() );
        for( char c : value.toCharArray() ) {
            switch( c ) {
                case '<':
                    b.append( "&lt;" );
                    break;
                case '>':
                    b.append( "&gt;" );
                    break;
                case '&':
                    b.append( "&amp;" );
                    break;
                // Quotes and newlines are escaped only inside attributes. A newline written as
                // &#10; is kept when the attribute is read back, while in text both stay literal.
                case '"':
                    b.append( attribute ? "&quot;" : "\"" );
                    break;
                case '\n':
                    b.append( attribute ? "&#10;" : "\n" );
                    break;
                default:
                    b.append( c );
            }
        }
        return b.toString();
    }
}
