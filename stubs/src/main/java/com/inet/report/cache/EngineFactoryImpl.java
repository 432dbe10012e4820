// Stand-in for the platform's EngineFactoryImpl, written from the program's calls; not the maker's code.
package com.inet.report.cache;

/**
 * EngineFactoryImpl.
 */
public class EngineFactoryImpl {
}
