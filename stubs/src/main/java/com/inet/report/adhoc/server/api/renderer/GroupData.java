// Stand-in for the platform's ad hoc reporting API, written from the program's calls; not the maker's code.
package com.inet.report.adhoc.server.api.renderer;

/**
 * A grouping by a column.
 */
public class GroupData extends AbstractFormatableColumn {

    private final SortOrder sortOrder;

    /**
     * @param key the key of the column
     * @param sortOrder the order of the groups
     */
    public GroupData( String key, SortOrder sortOrder ) {
        this( key, sortOrder, null );
    }

    /**
     * @param key the key of the column
     * @param sortOrder the order of the groups
     * @param format the format of the values
     */
    public GroupData( String key, SortOrder sortOrder, ValueFormat format ) {
        super( key, format );
        this.sortOrder = sortOrder;
    }
}
