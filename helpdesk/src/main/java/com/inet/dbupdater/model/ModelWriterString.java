package com.inet.dbupdater.model;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Renders a model tree as XML text, for logging.
 */
public class ModelWriterString {

    private final Node node;

    /**
     * @param node the tree to render
     */
    public ModelWriterString( Node node ) {
        this.node = node;
    }

    /**
     * @return the XML text of the tree
     */
    public String run() {
        StringWriter text = new StringWriter();
        PrintWriter out = new PrintWriter( text );
        node.write( new ModelWriterXML( out, null ) {

            @Override
            public void run() {
                // not used
            }
        } );
        out.flush();
        return text.toString().trim();
    }
}
