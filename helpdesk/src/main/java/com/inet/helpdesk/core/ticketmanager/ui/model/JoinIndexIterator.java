package com.inet.helpdesk.core.ticketmanager.ui.model;

import com.inet.id.GUID;
import com.inet.search.SearchTag;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.index.IndexSearchEngine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Iterator which iterates over all values from the second table/engine and deliver all found ids from the main table.
 * 
 * @param <TID> type of the searchengine id of the subtable.
 */
public class JoinIndexIterator<TID> implements Iterator<Integer> {

    /**
     * Create an iterator for the join field. The field is searched within a searchengine containing a tag with
     * {@code subColumn} and {@code subSearchEngine}
     * 
     * @param mainIds the initial list of ids
     * @param mainEngine the engine to iterate
     * @param mainColumn the mainColumn with join field
     * @param subEngine the subEngine with the key / value data
     * @param subColumn the subColumn with the key / value data
     * @param ascending true to interate ids in ascending order
     * @return the subsort order iterator for the join informations
     */
    static @Nonnull JoinIndexIterator<GUID> create(@Nonnull Set<Integer> mainIds,
                                                   @Nonnull IndexSearchEngine<Integer> mainEngine,
                                                   @Nonnull String mainColumn, @Nonnull IndexSearchEngine<GUID> subEngine,
                                                   @Nonnull String subColumn, boolean ascending) {
        // A missing tag makes getDataType below throw a NullPointerException.
        @SuppressWarnings("null") // SearchTag for subColumn must exist
        SearchTag tag = subEngine.getTag(subColumn);
        //Create an iterator for subsets which will be searched on the main engine.
        //Thats easy for non key value tags. The iterator has a key set for every entry.
        //For key value tags a lookup set needs to be sorted first by the key value. The interator
        //will return for every lookup the sub set.
        //The actual join is done in the iterator below. Its enough to expect ordered subsets on engine.
        Iterator<Set<GUID>> subIterator;
        switch (tag.getDataType()) {
            // Map tags are sorted by display text, case-insensitively with null texts first. Each
            // next() then runs one sub engine search for the IDs stored under that key.
            case IntegerMap:
            case StringMap: //there is need to iterate the map data
                Map<Object, String> mapData = new HashMap<>( tag.getMapData() );
                ArrayList<Map.Entry<Object, String>> entries = new ArrayList<>(mapData.entrySet());
                Comparator<Map.Entry<Object, String>> comp = Comparator.comparing(Map.Entry::getValue,
                                                                              Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER));
                if (!ascending) {
                    // Reversing also moves null texts to the end.
                    comp = Collections.reverseOrder(comp);
                }
                entries.sort(comp);
                subIterator = new Iterator<Set<GUID>>() {

                    private Iterator<Map.Entry<Object, String>> it = entries.iterator();

                    @Override
                    public boolean hasNext() {
                        return it.hasNext();
                    }

                    @Override
                    public Set<GUID> next() {
                        Map.Entry<Object, String> entry = it.next();
                        //search for every value the assigned ids
                        return subEngine.simpleSearch(new SearchCommand(subColumn, SearchCondition.SearchTermOperator.Equals,
                                                                        entry.getKey()));
                    }
                };
                break;
            default:
                // Other tags use the sub engine's own sorted ID order, one GUID per step.
                subIterator = new Iterator<Set<GUID>>() {

                    private Iterator<GUID> it = subEngine.createIdsIterator(tag, ascending);

                    @Override
                    public boolean hasNext() {
                        return it.hasNext();
                    }

                    @Override
                    public Set<GUID> next() {
                        return Collections.singleton(it.next());
                    }
                };
                break;
        }
        // The sub order gives the primary sort, and the same direction orders main IDs that share
        // one sub value.
        return new JoinIndexIterator<>(mainIds, mainEngine, mainColumn, subIterator, ascending);
    }

    private final Set<Integer> mainIds;

    private final IndexSearchEngine<Integer> mainEngine;

    private final String mainColumn;

    private final boolean forward;

    private final Iterator<Set<TID>> subIterator;

    /**
     * nextIds is the sorted batch for the current sub step; next is the look-ahead value found by
     * hasNext.
     */
    private Iterator<Integer> nextIds;

    private Integer next;

    /**
     * Create new instance.
     * 
     * @param mainIds the initial list of ids
     * @param mainEngine the engine to iterate
     * @param mainColumn the mainColumn with join field
     * @param subIterator an iterator which will iterate over keys in {@code subEngine} in order to find the corresponding
     *            ids from {@code mainEngine} here.
     * @param forward deliver from iterator here sorted values (used for subsorting)
     */
    public JoinIndexIterator(@Nonnull Set<Integer> mainIds, @Nonnull IndexSearchEngine<Integer> mainEngine,
            @Nonnull String mainColumn, @Nonnull Iterator<Set<TID>> subIterator, boolean forward) {
        this.mainIds = mainIds;
        this.mainEngine = mainEngine;
        this.mainColumn = mainColumn;
        this.forward = forward;
        this.subIterator = subIterator;
    }

    private @Nullable Iterator<Integer> getNextIds() {

        //if nextIds has elements left use the left ones first
        if (nextIds != null && nextIds.hasNext()) {
            return nextIds;
        }

        // if not search for all necessary ids and sort
        while (subIterator.hasNext()) {
            Set<TID> tid = subIterator.next();
            //search for every value the assigned ids
            SearchCommand command = new SearchCommand(mainColumn, SearchCondition.SearchTermOperator.IN, tid);
            Set<Integer> ids = mainEngine.simpleSearch(command);
            //it is possible that there are no ids for this key.
            if (ids.size() != 0) {
                //sort the ids so that it is comparable to rowIterator results
                ArrayList<Integer> list = new ArrayList<>(ids);
                // Ties within one sub value are ordered by main ID, in the same direction as the
                // sub order.
                list.sort(forward ? Comparator.naturalOrder() : Comparator.reverseOrder());
                return nextIds = list.iterator();
            }
        }
        // Null marks exhaustion. Later calls return null again because subIterator is drained.
        return nextIds = null;
    }
    
    @Override
    public boolean hasNext() {
        if (next != null) {
            return true;
        }
        // Skips batches that contain no ID from mainIds. Every sub step still costs one main
        // engine search.
        while (true) {
            Iterator<Integer> ids = getNextIds();
            if (ids == null) {
                return false;
            }
            //there are ids iterate til we find one which is in mainIds
            while (ids.hasNext()) {
                Integer nextVal = ids.next();
                if (mainIds.contains(nextVal)) {
                    next = nextVal;
                    return true;
                }
            }
        }
    }

    @Override
    public Integer next() {
        // next() works without a prior hasNext. Clearing the look-ahead makes the following call
        // search for a new value.
        if (hasNext()) {
            Integer val = next;
            next = null;
            return val;
        }
        throw new NoSuchElementException();
    }

}
