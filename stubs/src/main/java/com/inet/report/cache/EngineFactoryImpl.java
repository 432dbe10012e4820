// Stand-in for the platform's reporting engine, written from the program's calls; not the maker's code.
package com.inet.report.cache;

import java.io.File;
import java.util.Properties;

import com.inet.report.Engine;
import com.inet.report.RDC;
import com.inet.report.ReportException;

/**
 * The default engine factory: it loads the report file that the property "report" names.
 */
public class EngineFactoryImpl implements EngineFactory {

    @Override
    public Engine createEngine( Properties props ) throws ReportException {
        String report = props.getProperty( "report", "" );
        return RDC.loadEngine( new File( report ), props.getProperty( "export_fmt", "java" ) );
    }
}
