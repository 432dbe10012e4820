// Stand-in for the platform's HtmlConverter, written from the program's calls; not the maker's code.
package com.inet.editor;

/**
 * HtmlConverter.
 */
public class HtmlConverter {
}
