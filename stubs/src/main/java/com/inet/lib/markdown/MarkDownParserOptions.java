// Stand-in for the platform's options of the markdown parser, written from the program's calls; not the maker's code.
package com.inet.lib.markdown;

/**
 * Options of the markdown parser.
 */
public class MarkDownParserOptions {
}
