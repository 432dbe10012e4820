package com.inet.helpdesk.core.ticketmanager.ui.model;

import com.inet.search.index.IndexSearchEngine;

import java.util.Iterator;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Definition of an iterator which iterates over the field and delivers a sorted list.
 */
public interface FieldSortedIteratorDefinition {

    /**
     * Iterate over the given ids and return a sorted list
     * 
     * @param mainIds the ids
     * @param mainEngine the index
     * @param ascending true if sorted ascending
     * @return the sorted iterator
     */
    @Nonnull
    Iterator<Integer> getIterator(@Nonnull Set<Integer> mainIds, @Nonnull IndexSearchEngine<Integer> mainEngine,
                                  boolean ascending);
}
