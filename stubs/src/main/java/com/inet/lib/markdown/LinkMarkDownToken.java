// Stand-in for the platform's markdown token of a link or image, written from the program's calls; not the maker's code.
package com.inet.lib.markdown;

/**
 * The token of a link or image; its text is the target.
 */
public class LinkMarkDownToken extends TextMarkDownToken {

    private final String alt;

    /**
     * @param type {@link MarkDownTokenType#Hyperlink} or {@link MarkDownTokenType#Image}
     * @param target the target
     * @param alt the alternative text of an image, or null
     * @param replaceText the markdown that the token stands for
     */
    public LinkMarkDownToken( MarkDownTokenType type, String target, String alt, String replaceText ) {
        super( type, target, replaceText );
        this.alt = alt;
    }

    /** @return the alternative text of an image, or null */
    public String getAlt() {
        return alt;
    }
}
