// Stand-in for the platform's ad hoc reporting API, written from the program's calls; not the maker's code.
package com.inet.report.adhoc.server.api.dataview;

import java.util.List;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.report.Engine;

/**
 * The data of an ad hoc report: a report with its columns.
 */
public interface DataView {

    /**
     * @return the report that holds the data
     */
    Engine getEngine();

    /**
     * @return the columns
     */
    List<LocalizedKey> getColumns();
}
