// Stand-in for the platform's reporting engine, written from the program's calls; not the maker's code.
package com.inet.report.cache;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.Properties;

import com.inet.report.Engine;
import com.inet.report.RDC;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;

/**
 * The default engine factory: it loads the report that the property "report" names (a file, or a URL such as
 * "repo:name.rpt"), in the format "export_fmt", with the locale "locale" and the prompts of the properties
 * "prompt&lt;name&gt;" or "prompt&lt;index&gt;" (prompt0 is the report's first prompt).
 */
public class EngineFactoryImpl implements EngineFactory {

    @Override
    public Engine createEngine( Properties props ) throws ReportException {
        String report = props.getProperty( "report", "" );
        String format = props.getProperty( "export_fmt", "java" );
        Engine engine;
        if( report.matches( "[a-zA-Z]{2,}:.*" ) ) {
            engine = new Engine( format );
            try {
                engine.setReportFile( new URL( report ) );
            } catch( MalformedURLException e ) {
                throw ReportExceptionFactory.createReportExceptionWithCause( e );
            }
        } else {
            engine = RDC.loadEngine( new File( report ), format );
        }
        if( props.getProperty( "locale" ) != null ) {
            engine.setLocale( Locale.forLanguageTag( props.getProperty( "locale" ).replace( '_', '-' ) ) );
        }
        for( String key : props.stringPropertyNames() ) {
            if( key.startsWith( "prompt" ) && key.length() > 6 ) {
                String name = key.substring( 6 );
                if( name.matches( "\\d+" ) ) {
                    int index = Integer.parseInt( name );
                    if( index >= engine.getFields().getPromptFieldsCount() ) {
                        continue;
                    }
                    name = engine.getFields().getPromptField( index ).getName();
                }
                engine.setPrompt( name, props.getProperty( key ) );
            }
        }
        return engine;
    }
}
