package com.inet.dbupdater.model;

/**
 * Receives a model tree node by node, see {@link Node#write(IModelWriter)}.
 */
public interface IModelWriter {

    /**
     * @param name the tag name
     * @param isEmpty true if the node has neither children nor content
     */
    void openNode( String name, boolean isEmpty );

    /**
     * @param name the parameter name
     * @param value the value, may be null
     */
    void writeParameter( String name, String value );

    /**
     * @param content the text content or null
     */
    void writeContent( String content );

    /**
     * Ends the node opened last.
     */
    void closeNode();
}
