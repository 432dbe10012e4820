// Stand-in for the platform's reporting engine, written from the program's calls; not the maker's code.
package com.inet.report.formula;

/**
 * Marks a class whose public static methods the reporting engine offers as formula functions.
 */
public interface UserDefinedFunction {
}
