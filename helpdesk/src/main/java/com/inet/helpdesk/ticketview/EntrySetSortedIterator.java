/*
 * Flattens an iterator of map entries, each holding a set of ticket ids, into one stream of ids.
 * Each non-empty set is copied and sorted, ascending when forward is true and descending
 * otherwise, and its ids are returned before the next entry is read. An id that appears in several
 * entries is returned once per entry. Entry order is kept as the underlying iterator gives it.
 */
package com.inet.helpdesk.ticketview;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.annotation.Nullable;

class EntrySetSortedIterator implements Iterator<Integer> {

  private final Iterator<Map.Entry<Object, Set<Integer>>> entryIt;
  private final boolean forward;
  private Iterator<Integer> nextIds;
  private Integer next;

  EntrySetSortedIterator( Iterator<Map.Entry<Object, Set<Integer>>> entryIt, boolean forward ) {
    this.entryIt = entryIt;
    this.forward = forward;
  }

  /**
   * return a Iterator, with the next Ids to return.
   *
   * @return the iterator, null if end of iterator.
   */
  @Nullable
  private Iterator<Integer> getNextIds() {
    // The current entry's sorted list is reused until it is exhausted; only then is the next entry
    // pulled.
    if( nextIds != null && nextIds.hasNext() ) {
      return nextIds;
    }
    while( entryIt.hasNext() ) {
      Set<Integer> ids = entryIt.next().getValue();
      if( ids.size() == 0 ) {
        continue;
      }
      ArrayList<Integer> list = new ArrayList<>( ids );
      list.sort( forward ? Comparator.naturalOrder() : Comparator.reverseOrder() );
      return nextIds = list.iterator();
    }
    nextIds = null;
    return null;
  }

  @Override
  public boolean hasNext() {
    // The field holds one id of lookahead, so repeated hasNext calls do not consume further ids.
    if( next != null ) {
      return true;
    }
    Iterator<Integer> ids = getNextIds();
    if( ids == null ) {
      return false;
    }
    next = ids.next();
    return true;
  }

  @Override
  public Integer next() {
    if( hasNext() ) {
      Integer val = next;
      next = null;
      return val;
    }
    throw new NoSuchElementException();
  }

}
