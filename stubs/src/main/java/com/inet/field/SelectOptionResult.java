// Stand-in for the platform's page of select options, written from the program's calls; not the maker's code.
package com.inet.field;

import java.util.List;

/**
 * A page of select options and the count of all options that match.
 */
public class SelectOptionResult {

    private final int                totalCount;

    private final List<SelectOption> options;

    /**
     * @param totalCount the count of all options that match
     * @param options the options of this page
     */
    public SelectOptionResult( int totalCount, List<SelectOption> options ) {
        this.totalCount = totalCount;
        this.options = options;
    }

    /** @return the options of this page */
    public List<SelectOption> getOptions() {
        return options;
    }
}
