// Stand-in for the platform's token of the markdown parser, written from the program's calls; not the maker's code.
package com.inet.lib.markdown;

/**
 * Token of the markdown parser.
 */
public class MarkDownToken {
}
