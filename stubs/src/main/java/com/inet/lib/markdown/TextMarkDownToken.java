// Stand-in for the platform's markdown token with content, written from the program's calls; not the maker's code.
package com.inet.lib.markdown;

/**
 * A token with content: a text, the language of a code fence, the marker of a numbered list.
 */
public class TextMarkDownToken implements MarkDownToken {

    private final MarkDownTokenType type;

    private final String            text;

    private final String            replaceText;

    /**
     * @param type the type
     * @param text the text: the content of a text, the target of a link, the language of a code fence
     * @param replaceText the markdown that the token stands for
     */
    public TextMarkDownToken( MarkDownTokenType type, String text, String replaceText ) {
        this.type = type;
        this.text = text == null ? "" : text;
        this.replaceText = replaceText == null ? "" : replaceText;
    }

    @Override
    public MarkDownTokenType getType() {
        return type;
    }

    @Override
    public String getReplaceText() {
        return replaceText;
    }

    /** @return the text of the token */
    @Override
    public String toString() {
        return text;
    }
}
