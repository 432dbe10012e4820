// Stand-in for the platform's reporting engine, written from the program's calls; not the maker's code.
package com.inet.report.cache;

import java.util.Properties;

import com.inet.report.Engine;
import com.inet.report.ReportException;

/**
 * Creates the report of a request.
 */
public interface EngineFactory {

    /**
     * @param props the properties of the request, e.g. "report" (the report file)
     * @return the report
     * @throws ReportException if it can't be created
     */
    Engine createEngine( Properties props ) throws ReportException;
}
