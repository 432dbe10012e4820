// Stand-in for the platform's reporting engine, written from the program's calls; not the maker's code.
package com.inet.report.cache;

import java.util.Properties;

import com.inet.plugin.ServerPluginManager;
import com.inet.report.Engine;
import com.inet.report.PropertiesChecker;
import com.inet.report.ReportException;

/**
 * The report cache: here only the holder of the engine factory and the properties checkers.
 */
public final class Cache {

    private static volatile EngineFactory engineFactory = new EngineFactoryImpl();

    private Cache() {
    }

    /**
     * @param factory creates the reports
     */
    public static void setEngineFactory( EngineFactory factory ) {
        engineFactory = factory;
    }

    /**
     * @return creates the reports
     */
    public static EngineFactory getEngineFactory() {
        return engineFactory;
    }

    /**
     * @return a checker that runs all registered properties checkers
     */
    public static PropertiesChecker getPropertiesChecker() {
        return new PropertiesChecker() {
            @Override
            public void checkProperties( Properties props, Object request ) throws ReportException {
                for( PropertiesChecker checker : ServerPluginManager.getInstance().get( PropertiesChecker.class ) ) {
                    checker.checkProperties( props, request );
                }
            }

            @Override
            public void checkProperties( Engine engine, Properties props, Object request ) throws ReportException {
                for( PropertiesChecker checker : ServerPluginManager.getInstance().get( PropertiesChecker.class ) ) {
                    checker.checkProperties( engine, props, request );
                }
            }
        };
    }
}
