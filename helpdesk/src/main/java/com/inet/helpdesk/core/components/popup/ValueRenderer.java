package com.inet.helpdesk.core.components.popup;

import javax.swing.Icon;
import javax.swing.tree.TreeNode;

/**
 * Renderer class that convert a value to string or icon. This is the default renderer for popup
 * components.
 */
public abstract class ValueRenderer {

    /**
     * Convert a value to a string representation.
     * @param value the value to convert to string
     * @return a string representation, never null.
     */
    public abstract String valueToString( Object value );

    /**
     * Convert a value to an icon.
     * @param value the value to convert to icon
     * @return An icon or null if not supported
     */
    public Icon valueToIcon( Object value )
    {
        return null;
    }

    /**
     * Get the string value for the value to display as field entry.
     */
    public String valueToFieldString( Object value )
    {
        return valueToString( value );
    }

    /**
     * Create a full path in the tree
     * @param node the start node
     * @return a full path
     */
    public String toPathString( TreeNode node )
    {
        StringBuilder sb = new StringBuilder();
        // The root, meaning the node with no parent, is never part of the path. A null node or the
        // root itself gives "".
        while( node != null && node.getParent() != null )
        {
            if( sb.length() != 0 )
            {
                // The path is built from the leaf upward, so each segment and its backslash
                // separator go in at the front. For example, root > A > B starting at B gives
                // "A\B".
                sb.insert( 0, '\\' );
            }
            // valueToString receives the TreeNode itself, not its user object.
            sb.insert( 0, valueToString( node ) );
            node = node.getParent();
        }
        return sb.toString();
    }

    /**
     * Create a default renderer.
     * @param type The type identifier, 0 for a list and 1 for a tree
     * @return a DefaultRenderer
     */
    public static ValueRenderer createDefaultRenderer( int type )
    {
        switch( type )
        {
            case 0:
                return new ValueRenderer() {
                    @Override
                    public String valueToString( Object value )
                    {
                        // Null maps to "" to keep the never-null contract of valueToString.
                        return value == null ? "" : value.toString();
                    }
                };
            case 1:
                return new DefaultTreeValueRenderer(false);
            default:
                // Only 0 (list) and 1 (tree) are supported.
                throw new IllegalArgumentException( "invalid type parameter '" + type + "'" );
        }
    }
}
