// Stand-in for the platform's PromptField, written from the program's calls; not the maker's code.
package com.inet.report;

/**
 * PromptField.
 */
public class PromptField {
}
