// Stand-in for the platform's iterator over the nodes of a help page, written from the program's calls; not the maker's code.
package com.inet.help.api.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.jsoup.nodes.Element;

/**
 * Iterates over the top level elements of a help page's body, in order; elements can be removed while
 * iterating.
 */
public class NodeIterator implements Iterable<Element>, Iterator<Element> {

    private final List<Element> nodes;

    private int                 next;

    /**
     * @param page the page, e.g. a document
     */
    public NodeIterator( Element page ) {
        Element body = page.selectFirst( "body" );
        nodes = new ArrayList<>( (body != null ? body : page).children() );
    }

    @Override
    public Iterator<Element> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return next < nodes.size();
    }

    @Override
    public Element next() {
        if( !hasNext() ) {
            throw new NoSuchElementException();
        }
        return nodes.get( next++ );
    }

    /**
     * Sets the position after the given element, so that {@link #remove()} removes it.
     * @param node an element of the page
     */
    public void moveTo( Element node ) {
        int idx = nodes.indexOf( node );
        if( idx < 0 ) {
            throw new NoSuchElementException( "not a node of the page" );
        }
        next = idx + 1;
    }

    /** @return the element after the current one, null at the end */
    public Element peek() {
        return hasNext() ? nodes.get( next ) : null;
    }

    /**
     * Removes the current element (the last one returned or moved to) from the page.
     */
    @Override
    public void remove() {
        if( next == 0 ) {
            throw new IllegalStateException();
        }
        nodes.remove( --next ).remove();
    }
}
