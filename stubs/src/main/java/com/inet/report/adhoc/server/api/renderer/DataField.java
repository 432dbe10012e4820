// Stand-in for the platform's ad hoc reporting API, written from the program's calls; not the maker's code.
package com.inet.report.adhoc.server.api.renderer;

/**
 * A summarized column of a chart.
 */
public class DataField extends AbstractFormatableColumn {

    private final SummaryOperation summary;

    /**
     * @param key the key of the column
     * @param summary the summary
     * @param format the format of the values
     */
    public DataField( String key, SummaryOperation summary, ValueFormat format ) {
        super( key, format );
        this.summary = summary;
    }

    /**
     * @return the summary
     */
    public SummaryOperation getSummary() {
        return summary;
    }
}
