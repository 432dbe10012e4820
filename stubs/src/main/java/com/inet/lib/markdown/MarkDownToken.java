// Stand-in for the platform's markdown token, written from the program's calls; not the maker's code.
package com.inet.lib.markdown;

/**
 * A token of the markdown parser. The constants of {@link MarkDownTokenType} are the tokens without content;
 * {@link TextMarkDownToken} and {@link LinkMarkDownToken} carry a text.
 */
public interface MarkDownToken {

    /** @return the type */
    MarkDownTokenType getType();

    /** @return the markdown that the token stands for, "" for a token without content */
    String getReplaceText();
}
