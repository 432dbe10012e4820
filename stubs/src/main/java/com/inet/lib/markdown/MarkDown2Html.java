// Stand-in for the platform's markdown to HTML converter, written from the program's calls; not the maker's code.
package com.inet.lib.markdown;

/**
 * Markdown to HTML converter.
 */
public class MarkDown2Html {
}
