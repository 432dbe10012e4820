// Stand-in for the platform's ad hoc reporting API, written from the program's calls; not the maker's code.
package com.inet.report.adhoc.server.api.renderer.table;

import java.util.List;

import com.inet.report.adhoc.server.api.renderer.AbstractFormatableColumn;
import com.inet.report.adhoc.server.api.renderer.SummaryOperation;

/**
 * A column of an ad hoc table.
 */
public class TableColumnData extends AbstractFormatableColumn {

    private final List<SummaryOperation> summaries;

    /**
     * @param key the key of the column
     */
    public TableColumnData( String key ) {
        this( key, null, List.of() );
    }

    /**
     * @param key the key of the column
     * @param format the format of the values
     * @param summaries the summaries of the column
     */
    public TableColumnData( String key, ValueFormat format, List<SummaryOperation> summaries ) {
        super( key, format );
        this.summaries = summaries;
    }
}
