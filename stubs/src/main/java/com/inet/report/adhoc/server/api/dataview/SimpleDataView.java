// Stand-in for the platform's ad hoc reporting API, written from the program's calls; not the maker's code.
package com.inet.report.adhoc.server.api.dataview;

import java.util.List;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.report.Engine;

/**
 * A data view of given columns of a report.
 */
public class SimpleDataView implements DataView {

    private final List<LocalizedKey> columns;

    private final Engine engine;

    /**
     * @param columns the columns
     * @param engine the report that holds the data
     */
    public SimpleDataView( List<? extends LocalizedKey> columns, Engine engine ) {
        this.columns = List.copyOf( columns );
        this.engine = engine;
    }

    @Override
    public Engine getEngine() {
        return engine;
    }

    @Override
    public List<LocalizedKey> getColumns() {
        return columns;
    }
}
