// Stand-in for the platform's markdown token of a link or image, written from the program's calls; not the maker's code.
package com.inet.lib.markdown;

/**
 * Markdown token of a link or image.
 */
public class LinkMarkDownToken extends MarkDownToken {
}
