/*
 * Parses Help Desk markdown into tokens and walks them once in order, appending to one output
 * buffer per renderer instance; each renderMarkdown call builds a fresh instance, so no state
 * carries over between calls. Telegram MarkdownV2 gets formatting markers plus backslash escaping,
 * WhatsApp gets markers without escaping, and plain text drops most markers. Link tokens are
 * buffered between open and close, then emitted as one unit. A stack of list states numbers
 * ordered items, and a blockquote depth counter re-adds quote prefixes after each line break.
 */
package com.inet.helpdesk.plugins.messengers.conversation;

import com.inet.lib.markdown.LinkMarkDownToken;
import com.inet.lib.markdown.MarkDownParserOptions;
import com.inet.lib.markdown.MarkDownToken;
import com.inet.lib.markdown.MarkDownTokenType;
import com.inet.lib.markdown.parser.MarkDownParser;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Converts Help Desk markdown tokens to messenger-specific formatting.
 */
public final class MessengerMarkdownRenderer {

  private final MessengerMarkdownDialect dialect;
  private final StringBuilder output = new StringBuilder();
  /**
   * Open lists, innermost on top; nested lists push, and list close tokens pop.
   */
  private final Deque<ListState> lists = new ArrayDeque<>();
  /**
   * Non-null while inside a link; render uses this to ignore every token except text and the link
   * close.
   */
  private String linkTarget;
  /**
   * Collects a link's raw text; while it is non-null, appendMarker drops formatting markers.
   */
  private StringBuilder linkText;
  /**
   * Kept at zero or above because BlockquoteClose clamps it with Math.max.
   */
  private int blockquoteDepth;
  /**
   * Count of leading characters still to drop from upcoming text, set when a ")" is moved from the
   * following text into the link target.
   */
  private int skippedTextPrefix;
  private boolean code;
  private boolean preCode;

  private MessengerMarkdownRenderer(@Nonnull MessengerMarkdownDialect dialect) {
    this.dialect = dialect;
  }

  /** Renders Help Desk markdown for the target messenger formatting dialect. */
  public static @Nonnull String renderMarkdown(@Nonnull String markdown, @Nonnull MessengerMarkdownDialect dialect) {
    MarkDownParserOptions options = new MarkDownParserOptions();
    options.setScanForHyperlinks(false);
    List<MarkDownToken> tokens = new MarkDownParser(markdown, options).tokenize();
    return new MessengerMarkdownRenderer(dialect).render(tokens);
  }

  /** Escapes plain text for the selected formatting dialect. */
  public static @Nonnull String renderPlainText(@Nonnull String text, @Nonnull MessengerMarkdownDialect dialect) {
    // Only Telegram needs escaping; the other dialects return the text unchanged.
    return dialect == MessengerMarkdownDialect.TELEGRAM_MARKDOWN_V2 ? escapeTelegramText(text) : text;
  }

  private @Nonnull String render(@Nonnull List<MarkDownToken> tokens) {
    for (int i = 0; i < tokens.size(); i++) {
      // The next token is passed along so HyperlinkClose can look ahead at the text that follows
      // the link.
      render(tokens.get(i), i + 1 < tokens.size() ? tokens.get(i + 1) : null);
    }
    return output.toString();
  }

  private void render(@Nonnull MarkDownToken token, MarkDownToken nextToken) {
    // Inside a link only its text and its closing token are processed.
    if (linkTarget != null) {
      switch (token.getType()) {
        case HyperlinkClose:
        case Text:
          break;
        default:
          return;
      }
    }
    switch (token.getType()) {
      case Text -> appendText(token.toString());
      case Hyperlink -> startLink((LinkMarkDownToken)token);
      case HyperlinkClose -> {
        repairLinkTargetWithNextText(nextToken);
        closeLink();
      }
      case Image -> appendImage((LinkMarkDownToken)token);
      case Bold -> appendMarker(boldMarker());
      case BoldClose -> appendMarker(boldMarker());
      case Italic -> appendMarker(italicMarker());
      case ItalicClose -> appendMarker(italicMarker());
      // Only Telegram has an underline marker; other dialects append an empty marker, which adds
      // nothing.
      case Underline -> appendMarker(dialect == MessengerMarkdownDialect.TELEGRAM_MARKDOWN_V2 ? "__" : "");
      case UnderlineClose -> appendMarker(dialect == MessengerMarkdownDialect.TELEGRAM_MARKDOWN_V2 ? "__" : "");
      case Strikethrough -> appendMarker(strikeMarker());
      case StrikethroughClose -> appendMarker(strikeMarker());
      case Code -> startCode();
      case CodeClose -> closeCode();
      case PreCode -> startPreCode(token);
      case PreCodeClose -> closePreCode();
      case HardBreak, SoftBreak -> appendBreak();
      case ParagraphClose -> appendBlockEnd();
      // Headings are rendered as bold text.
      case Heading1, Heading2, Heading3, Heading4, Heading5, Heading6 -> appendMarker(boldMarker());
      // A closing heading ends its bold span and then ends the block with a blank line.
      case Heading1Close, Heading2Close, Heading3Close, Heading4Close, Heading5Close, Heading6Close -> {
        appendMarker(boldMarker());
        appendBlockEnd();
      }
      case Blockquote -> startBlockquote();
      case BlockquoteClose -> {
        blockquoteDepth = Math.max(0, blockquoteDepth - 1);
        appendBlockEnd();
      }
      case BulletList -> lists.push(new ListState(false, 1));
      // The start number comes from the list marker text, so a list marked "3." begins numbering
      // at 3.
      case OrderedList -> lists.push(new ListState(true, orderedStart(token.getReplaceText())));
      case ListItem -> startListItem();
      case ListItemClose -> {
        // Ends the item's line first, then advances the ordered counter for the next item.
        appendBreak();
        incrementList();
      }
      case BulletListClose, OrderedListClose -> {
        // A list close without a matching open leaves the stack untouched instead of failing on
        // pop.
        if (!lists.isEmpty()) {
          lists.pop();
        }
        appendBreak();
      }
      case HR -> {
        appendText("---");
        appendBlockEnd();
      }
      default -> {
        // Other tokens are ignored.
      }
    }
  }

  private void appendText(@Nonnull String text) {
    if (skippedTextPrefix > 0) {
      // With a skip count of 1, the text ").x" becomes ".x" and the count drops to 0; empty text
      // leaves the count unchanged for the next text token.
      int start = Math.min(skippedTextPrefix, text.length());
      text = text.substring(start);
      skippedTextPrefix -= start;
    }
    // Link text is stored unescaped here, because appendLink escapes it once the whole link is
    // known.
    if (linkText != null) {
      linkText.append(text);
    } else if (code || preCode) {
      output.append(escapeCodeText(text));
    } else {
      output.append(escapeText(text));
    }
  }

  private void startLink(@Nonnull LinkMarkDownToken token) {
    linkTarget = token.toString();
    linkText = new StringBuilder();
  }

  private void closeLink() {
    if (linkTarget == null || linkText == null) {
      return;
    }
    appendLink(linkText.toString(), linkTarget);
    linkTarget = null;
    linkText = null;
  }

  private void repairLinkTargetWithNextText(MarkDownToken nextToken) {
    // For a target like "w/Foo_(bar" followed by the text ") more", the target becomes
    // "w/Foo_(bar)" and one character is skipped from the next text. This must run before
    // closeLink, which consumes the target.
    if (linkTarget != null
            && nextToken != null
            && nextToken.getType() == MarkDownTokenType.Text
            && nextToken.toString().startsWith(")")
            && hasUnclosedParenthesis(linkTarget)) {
      linkTarget += ")";
      skippedTextPrefix++;
    }
  }

  private void appendImage(@Nonnull LinkMarkDownToken token) {
    // A null alt becomes an empty display, so appendLink shows the image target instead.
    appendLink(token.getAlt() == null ? "" : token.getAlt(), token.toString());
  }

  private void appendLink(@Nonnull String display, @Nonnull String target) {
    String visible = display.isBlank() ? target : display;
    if (dialect == MessengerMarkdownDialect.TELEGRAM_MARKDOWN_V2) {
      output.append('[').append(escapeTelegramText(visible)).append("](").append(escapeTelegramLinkTarget(target)).append(')');
    } else if (visible.equals(target)) {
      output.append(escapeText(target));
    } else {
      output.append(escapeText(visible)).append(" (").append(escapeText(target)).append(')');
    }
  }

  private void startCode() {
    code = true;
    appendMarker("`");
  }

  private void closeCode() {
    appendMarker("`");
    code = false;
  }

  private void startPreCode(@Nonnull MarkDownToken token) {
    preCode = true;
    output.append("```");
    if (dialect == MessengerMarkdownDialect.TELEGRAM_MARKDOWN_V2 && token != MarkDownTokenType.PreCode) {
      output.append(escapeTelegramCodeText(token.toString()));
    }
    // The newline after the opening fence makes the code content start on its own line.
    output.append('\n');
  }

  private void closePreCode() {
    // Ensures the closing fence starts on a new line without adding a second newline when one is
    // already there.
    if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
      output.append('\n');
    }
    output.append("```");
    preCode = false;
    appendBlockEnd();
  }

  private void startBlockquote() {
    blockquoteDepth++;
    appendBlockquotePrefix();
  }

  private void startListItem() {
    // A list item with no open list gets no marker.
    ListState list = lists.peek();
    if (list == null) {
      return;
    }
    if (list.ordered) {
      // The number goes through appendText, so Telegram escapes the dot, for example "3\. ".
      appendText(Integer.toString(list.next));
      appendText(". ");
    } else {
      if (dialect == MessengerMarkdownDialect.TELEGRAM_MARKDOWN_V2) {
        // Written directly to bypass escapeText; the hyphen is pre-escaped for Telegram.
        output.append("\\- ");
      } else {
        output.append("- ");
      }
    }
  }

  private void incrementList() {
    ListState list = lists.peek();
    if (list != null && list.ordered) {
      list.next++;
    }
  }

  private void appendBreak() {
    output.append('\n');
    // Each new line inside a quote gets the prefix again; block ends do not add it.
    if (blockquoteDepth > 0) {
      appendBlockquotePrefix();
    }
  }

  private void appendBlockEnd() {
    output.append("\n\n");
  }

  private void appendBlockquotePrefix() {
    if (dialect == MessengerMarkdownDialect.TELEGRAM_MARKDOWN_V2 || dialect == MessengerMarkdownDialect.WHATSAPP) {
      output.append("> ");
    }
  }

  private void appendMarker(@Nonnull String marker) {
    if (linkText == null) {
      output.append(marker);
    }
  }

  private @Nonnull String boldMarker() {
    // Bold is "*" for both Telegram and WhatsApp; italic and strikethrough below likewise have
    // markers only for those two dialects.
    return dialect == MessengerMarkdownDialect.PLAIN_TEXT ? "" : "*";
  }

  private @Nonnull String italicMarker() {
    return dialect == MessengerMarkdownDialect.TELEGRAM_MARKDOWN_V2 || dialect == MessengerMarkdownDialect.WHATSAPP ? "_" : "";
  }

  private @Nonnull String strikeMarker() {
    return dialect == MessengerMarkdownDialect.TELEGRAM_MARKDOWN_V2 || dialect == MessengerMarkdownDialect.WHATSAPP ? "~" : "";
  }

  private @Nonnull String escapeText(@Nonnull String text) {
    return dialect == MessengerMarkdownDialect.TELEGRAM_MARKDOWN_V2 ? escapeTelegramText(text) : text;
  }

  private @Nonnull String escapeCodeText(@Nonnull String text) {
    return dialect == MessengerMarkdownDialect.TELEGRAM_MARKDOWN_V2 ? escapeTelegramCodeText(text) : text;
  }

  private static @Nonnull String escapeTelegramText(@Nonnull String text) {
    StringBuilder result = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      // Every character in this set gets a backslash, so "1.5!" becomes "1\.5\!".
      if ("_*[]()~`>#+-=|{}.!\\".indexOf(c) >= 0) {
        result.append('\\');
      }
      result.append(c);
    }
    return result.toString();
  }

  private static @Nonnull String escapeTelegramCodeText(@Nonnull String text) {
    // Backslashes are doubled before backticks are escaped, so the backslashes added for backticks
    // are not doubled again.
    return text.replace("\\", "\\\\").replace("`", "\\`");
  }

  private static @Nonnull String escapeTelegramLinkTarget(@Nonnull String target) {
    return target.replace("\\", "\\\\").replace(")", "\\)");
  }

  private static boolean hasUnclosedParenthesis(@Nonnull String target) {
    // Counts unmatched "(" and skips the character after a backslash; a ")" with nothing open is
    // ignored. So "a(b" is true, while "a(b)" and "a\(b" are false.
    int open = 0;
    for (int i = 0; i < target.length(); i++) {
      char ch = target.charAt(i);
      if (ch == '\\' && i + 1 < target.length()) {
        i++;
      } else if (ch == '(') {
        open++;
      } else if (ch == ')' && open > 0) {
        open--;
      }
    }
    return open > 0;
  }

  private static int orderedStart(@Nonnull String markerText) {
    try {
      // A trailing "." or ")" is stripped, so "3)" gives 3; unparsable text such as "", "." or
      // "a." throws and falls back to 1.
      int end = markerText.endsWith(".") || markerText.endsWith(")") ? markerText.length() - 1 : markerText.length();
      return Integer.parseInt(markerText.substring(0, end));
    } catch (RuntimeException ignore) {
      return 1;
    }
  }

  /**
   * Mutable per-list state; next holds the number for the upcoming item and only grows for ordered
   * lists.
   */
  private static final class ListState {
    private final boolean ordered;
    private int next;

    private ListState(boolean ordered, int next) {
      this.ordered = ordered;
      this.next = next;
    }
  }
}
