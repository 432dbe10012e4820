// Stand-in for the platform's markdown parser, written from the program's calls; not the maker's code.
package com.inet.lib.markdown.parser;

/**
 * Markdown parser.
 */
public class MarkDownParser {
}
