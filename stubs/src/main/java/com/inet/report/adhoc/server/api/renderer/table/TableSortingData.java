// Stand-in for the platform's ad hoc reporting API, written from the program's calls; not the maker's code.
package com.inet.report.adhoc.server.api.renderer.table;

/**
 * A sorting of an ad hoc table.
 */
public class TableSortingData {

    private final String key;

    private final boolean ascending;

    /**
     * @param key the key of the column
     * @param ascending true for ascending
     */
    public TableSortingData( String key, boolean ascending ) {
        this.key = key;
        this.ascending = ascending;
    }

    /**
     * @return the key of the column
     */
    public String getKey() {
        return key;
    }
}
