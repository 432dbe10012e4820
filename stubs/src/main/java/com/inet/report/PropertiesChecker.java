// Stand-in for the platform's reporting engine, written from the program's calls; not the maker's code.
package com.inet.report;

import java.util.Properties;

/**
 * Checks (and may change) the properties of a report request before it is rendered.
 */
public interface PropertiesChecker {

    /**
     * @param props the properties of the request
     * @param request the request
     * @throws ReportException if the request is refused
     */
    void checkProperties( Properties props, Object request ) throws ReportException;

    /**
     * @param engine the report
     * @param props the properties of the request
     * @param request the request
     * @throws ReportException if the request is refused
     */
    void checkProperties( Engine engine, Properties props, Object request ) throws ReportException;
}
