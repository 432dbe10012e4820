// Stand-in for the platform's markdown token, written from the program's calls; not the maker's code.
package com.inet.lib.markdown;

/**
 * A token of the markdown parser: its type, its text and the markdown it replaces.
 */
public class MarkDownToken {

    private final MarkDownTokenType type;

    private final String            text;

    private final String            replaceText;

    /**
     * @param type the type
     * @param text the text: the content of a text, the target of a link, the info of a code block, else ""
     * @param replaceText the markdown that the token stands for
     */
    public MarkDownToken( MarkDownTokenType type, String text, String replaceText ) {
        this.type = type;
        this.text = text == null ? "" : text;
        this.replaceText = replaceText == null ? "" : replaceText;
    }

    /** @return the type */
    public MarkDownTokenType getType() {
        return type;
    }

    /** @return the markdown that the token stands for */
    public String getReplaceText() {
        return replaceText;
    }

    /** @return the text of the token */
    @Override
    public String toString() {
        return text;
    }
}
