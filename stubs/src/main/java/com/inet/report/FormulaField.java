// Stand-in for the platform's FormulaField, written from the program's calls; not the maker's code.
package com.inet.report;

/**
 * FormulaField.
 */
public class FormulaField {
}
