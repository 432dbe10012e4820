// Stand-in for the platform's helpers that change help pages, written from the program's calls; not the maker's code.
package com.inet.help.api;

import org.jsoup.nodes.Element;

import com.inet.help.api.utils.NodeIterator;

/**
 * Helpers for {@link HelpPageContentProcessor}s.
 */
public class HelpPageManipulationMethods {

    private HelpPageManipulationMethods() {
    }

    /**
     * @param node an element
     * @return true if it is a heading (h1 to h6)
     */
    public static boolean isHeaderNode( Element node ) {
        return headerLevel( node ) > 0;
    }

    private static int headerLevel( Element node ) {
        String tag = node.tagName().toLowerCase();
        if( tag.length() == 2 && tag.charAt( 0 ) == 'h' && tag.charAt( 1 ) >= '1' && tag.charAt( 1 ) <= '6' ) {
            return tag.charAt( 1 ) - '0';
        }
        return 0;
    }

    /**
     * Removes a heading and its section: the following elements up to the next heading of the same or a
     * higher level.
     * @param header the heading
     * @param iterator the iterator over the page, positioned anywhere before the section's end
     */
    public static void removeSectionNodes( Element header, NodeIterator iterator ) {
        int level = headerLevel( header );
        iterator.moveTo( header );
        iterator.remove();
        Element next;
        while( (next = iterator.peek()) != null ) {
            int nextLevel = headerLevel( next );
            if( nextLevel > 0 && nextLevel <= level ) {
                break;
            }
            iterator.next();
            iterator.remove();
        }
    }
}
