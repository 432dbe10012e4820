// Stand-in for the platform's types of markdown tokens, written from the program's calls; not the maker's code.
package com.inet.lib.markdown;

/**
 * Types of markdown tokens.
 */
public enum MarkDownTokenType {
}
