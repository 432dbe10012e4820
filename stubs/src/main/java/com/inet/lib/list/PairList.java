// Stand-in for the platform's list of pairs, written from the program's calls; not the maker's code.
package com.inet.lib.list;

import java.util.ArrayList;

/**
 * A list of pairs in the order they were added.
 * @param <K> the type of the first values
 * @param <V> the type of the second values
 */
public class PairList<K, V> extends ArrayList<PairList.Pair<K, V>> {

    private static final long serialVersionUID = 1L;

    /**
     * A pair of values.
     * @param <K> the type of the first value
     * @param <V> the type of the second value
     */
    public static class Pair<K, V> {

        private final K first;

        private final V second;

        /**
         * @param first the first value
         * @param second the second value
         */
        public Pair( K first, V second ) {
            this.first = first;
            this.second = second;
        }

        /** @return the first value */
        public K getFirst() {
            return first;
        }

        /** @return the second value */
        public V getSecond() {
            return second;
        }

        @Override
        public String toString() {
            return "(" + first + ", " + second + ")";
        }
    }

    /**
     * Adds a pair.
     * @param first the first value
     * @param second the second value
     */
    public void add( K first, V second ) {
        add( new Pair<>( first, second ) );
    }
}
