package com.inet.dbupdater.model;

import java.util.ArrayDeque;

/**
 * Builds a model tree element by element, as the XML parser and the database scanner find them.
 */
public class Constructor {

    private final NodeFactory      factory;

    private final ArrayDeque<Node> stack = new ArrayDeque<>();

    private Node                   root;

    /**
     * @param factory creates the nodes
     */
    public Constructor( NodeFactory factory ) {
        this.factory = factory;
    }

    /**
     * Starts a new element as child of the current one.
     * @param name the tag name
     * @throws IllegalArgumentException for an unknown tag or a child that its parent does not allow
     */
    public void startElement( String name ) {
        Node node = factory.createNode( name );
        if( node == null ) {
            throw new IllegalArgumentException( "Unknown element '" + name + "'" );
        }
        Node parent = stack.peek();
        if( parent != null ) {
            parent.addChild( node );
        } else if( root == null ) {
            root = node;
        } else {
            throw new IllegalArgumentException( "A second root element '" + name + "'" );
        }
        stack.push( node );
    }

    /**
     * @param name the parameter name
     * @param value the value
     */
    public void setParameterToCurrentElement( String name, String value ) {
        Node node = stack.peek();
        if( node == null ) {
            throw new IllegalStateException( "No open element for the parameter '" + name + "'" );
        }
        node.readParameter( name, value );
    }

    /**
     * @param text text content of the current element
     */
    public void addContentToCurrentElement( String text ) {
        Node node = stack.peek();
        if( node != null ) {
            node.readString( text );
        }
    }

    /**
     * Ends the current element.
     * @param name the tag name, must be the one of the current element
     */
    public void endCurrentElement( String name ) {
        Node node = stack.pop();
        if( name != null && !node.getName().name().equalsIgnoreCase( name ) ) {
            throw new IllegalArgumentException( "End of '" + name + "' found, but '" + node.getName() + "' is open" );
        }
    }

    /**
     * @return the first element started
     */
    public Node getRoot() {
        return root;
    }
}
