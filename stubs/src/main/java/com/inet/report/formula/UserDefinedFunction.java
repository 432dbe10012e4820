// Stand-in for the platform's UserDefinedFunction, written from the program's calls; not the maker's code.
package com.inet.report.formula;

/**
 * UserDefinedFunction.
 */
public interface UserDefinedFunction {
}
