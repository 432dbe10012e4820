// Stand-in for the platform's types of markdown tokens, written from the program's calls; not the maker's code.
package com.inet.lib.markdown;

/**
 * The types of the tokens of the markdown parser. Each kind of block or span has an opening and a closing type.
 * A constant is itself the token of its type when the token has no content.
 */
public enum MarkDownTokenType implements MarkDownToken {
    /** Plain text. */
    Text,
    /** A paragraph starts. */
    Paragraph,
    /** A paragraph ends. */
    ParagraphClose,
    /** A level 1 heading starts. */
    Heading1,
    /** A level 1 heading ends. */
    Heading1Close,
    /** A level 2 heading starts. */
    Heading2,
    /** A level 2 heading ends. */
    Heading2Close,
    /** A level 3 heading starts. */
    Heading3,
    /** A level 3 heading ends. */
    Heading3Close,
    /** A level 4 heading starts. */
    Heading4,
    /** A level 4 heading ends. */
    Heading4Close,
    /** A level 5 heading starts. */
    Heading5,
    /** A level 5 heading ends. */
    Heading5Close,
    /** A level 6 heading starts. */
    Heading6,
    /** A level 6 heading ends. */
    Heading6Close,
    /** Bold text starts. */
    Bold,
    /** Bold text ends. */
    BoldClose,
    /** Italic text starts. */
    Italic,
    /** Italic text ends. */
    ItalicClose,
    /** Underlined text starts. */
    Underline,
    /** Underlined text ends. */
    UnderlineClose,
    /** Struck through text starts. */
    Strikethrough,
    /** Struck through text ends. */
    StrikethroughClose,
    /** Inline code starts. */
    Code,
    /** Inline code ends. */
    CodeClose,
    /** A code block starts; a fence with a language gives a token whose text is the language. */
    PreCode,
    /** A code block ends. */
    PreCodeClose,
    /** A link starts; the token's text is the target. */
    Hyperlink,
    /** A link ends. */
    HyperlinkClose,
    /** An image; the token's text is the source. */
    Image,
    /** A forced line break. */
    HardBreak,
    /** A line break in the source. */
    SoftBreak,
    /** A quote starts. */
    Blockquote,
    /** A quote ends. */
    BlockquoteClose,
    /** A bullet list starts. */
    BulletList,
    /** A bullet list ends. */
    BulletListClose,
    /** A numbered list starts; the token's replaced text is the first number and its delimiter. */
    OrderedList,
    /** A numbered list ends. */
    OrderedListClose,
    /** A list item starts. */
    ListItem,
    /** A list item ends. */
    ListItemClose,
    /** A horizontal rule. */
    HR;

    /** @return this constant */
    @Override
    public MarkDownTokenType getType() {
        return this;
    }

    /** @return "": a constant stands for a token without content */
    @Override
    public String getReplaceText() {
        return "";
    }
}
