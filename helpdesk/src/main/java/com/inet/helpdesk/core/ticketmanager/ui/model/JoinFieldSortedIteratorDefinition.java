package com.inet.helpdesk.core.ticketmanager.ui.model;

import com.inet.id.GUID;
import com.inet.search.index.IndexSearchEngine;

import java.util.Iterator;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Definition of an join iterator which uses a subfield instead it's own for sorting. In order to iterate over the
 * subfield a subengine is required which delivers the searchtags for the subfield.
 */
public class JoinFieldSortedIteratorDefinition implements FieldSortedIteratorDefinition {

    /**
     * Index field in the main engine holding the sub engine ID. Sorting uses subColumn's value in
     * the sub engine, not this column's own value.
     */
    private final String mainColumn;

    private final IndexSearchEngine<GUID> subSearchEngine;

    private final String subColumn;

    /**
     * Create join sorted field ids.
     *
     * @param mainColumn the field id, fieldname in index of the main engine which references the joined subfield
     * @param subSearchEngine the sub search engine
     * @param subColumn the column of the custom field in the sub search engine
     */
    public JoinFieldSortedIteratorDefinition(@Nonnull String mainColumn,
                                             @Nonnull IndexSearchEngine<GUID> subSearchEngine,
                                             @Nonnull String subColumn) {
        this.mainColumn = mainColumn;
        this.subSearchEngine = subSearchEngine;
        this.subColumn = subColumn;
    }

    @Override
    public @Nonnull Iterator<Integer> getIterator(@Nonnull Set<Integer> mainIds,
                                                  @Nonnull IndexSearchEngine<Integer> mainEngine,
                                                  boolean ascending) {
        // Each call builds a fresh iterator. The sub engine must have a tag for subColumn.
        return JoinIndexIterator.create(mainIds, mainEngine, mainColumn, subSearchEngine, subColumn, ascending);
    }

    /**
     * @return the mainColumn
     */
    public @Nonnull String getMainColumn() {
        return mainColumn;
    }

    /**
     * @return the subSearchEngine
     */
    public @Nonnull IndexSearchEngine<GUID> getSubSearchEngine() {
        return subSearchEngine;
    }

    /**
     * @return the subColumn
     */
    public @Nonnull String getSubColumn() {
        return subColumn;
    }
    
    
}
