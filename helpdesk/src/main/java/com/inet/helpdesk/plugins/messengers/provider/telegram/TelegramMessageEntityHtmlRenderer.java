/*
 * Turns a message's formatting entity list into HTML for ticket text. Entities are parsed and
 * validated against the text, and partially overlapping ones are discarded so the rest nest
 * properly. The text is then cut at every entity start and end. Each slice is escaped, closing
 * tags are written before opening tags at each cut, and line breaks become `<br>` except inside
 * preformatted blocks. Only a fixed set of types and link schemes produce markup; anything else
 * leaves its text escaped and unformatted.
 */
package com.inet.helpdesk.plugins.messengers.provider.telegram;

import com.inet.lib.util.StringFunctions;

import java.net.URI;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Converts Telegram Bot API formatting entities into safe HTML for ticket text.
 */
final class TelegramMessageEntityHtmlRenderer {

    private TelegramMessageEntityHtmlRenderer() {
    }

    /**
     * Returns null rather than plain escaped text when no supported entity survives, so a null
     * result means no formatting was found.
     */
    static @Nullable String render(@Nonnull String text, @Nullable Object entityValue) {
        List<Entity> entities = supportedEntities(text, entityValue);
        if (entities.isEmpty()) {
            return null;
        }

        Map<Integer, List<Entity>> starting = new HashMap<>();
        Map<Integer, List<Entity>> ending = new HashMap<>();
        // Adding 0 and the text length ensures the text before the first entity and after the last
        // is emitted.
        TreeSet<Integer> boundaries = new TreeSet<>();
        boundaries.add(0);
        boundaries.add(text.length());
        for (Entity entity : entities) {
            starting.computeIfAbsent(entity.start(), ignored -> new ArrayList<>()).add(entity);
            ending.computeIfAbsent(entity.end(), ignored -> new ArrayList<>()).add(entity);
            boundaries.add(entity.start());
            boundaries.add(entity.end());
        }
        starting.values().forEach(entries -> entries.sort(Entity.OPEN_ORDER));
        ending.values().forEach(entries -> entries.sort(Entity.CLOSE_ORDER));

        // The size hint allows 16 extra characters per entity for tags.
        StringBuilder html = new StringBuilder(text.length() + entities.size() * 16);
        int previousBoundary = 0;
        // Counts open preformatted entities, so text stays without `<br>` while at least one is
        // open.
        int preformattedDepth = 0;
        for (int boundary : boundaries) {
            // The slice ends at this boundary, so it is escaped with the depth in effect before
            // this boundary's tags change it.
            appendEscapedText(html, text.substring(previousBoundary, boundary), preformattedDepth > 0);

            // Closing before opening keeps tags nested when one entity ends where the next begins,
            // for example `</strong><em>` at offset 5.
            List<Entity> endingEntities = ending.get(boundary);
            if (endingEntities != null) {
                for (Entity entity : endingEntities) {
                    html.append(entity.closeTag());
                    if (entity.preformatted()) {
                        preformattedDepth--;
                    }
                }
            }

            List<Entity> startingEntities = starting.get(boundary);
            if (startingEntities != null) {
                for (Entity entity : startingEntities) {
                    html.append(entity.openTag());
                    if (entity.preformatted()) {
                        preformattedDepth++;
                    }
                }
            }
            previousBoundary = boundary;
        }
        return html.toString();
    }

    /**
     * A non-list value yields no entities, and non-map items are skipped without using up an order
     * number.
     */
    private static @Nonnull List<Entity> supportedEntities(@Nonnull String text, @Nullable Object entityValue) {
        if (!(entityValue instanceof List<?>)) {
            return List.of();
        }
        List<Entity> entities = new ArrayList<>();
        int order = 0;
        for (Object value : (List<?>)entityValue) {
            if (!(value instanceof Map<?, ?>)) {
                continue;
            }
            Entity entity = entity(text, (Map<?, ?>)value, order++);
            if (entity != null) {
                entities.add(entity);
            }
        }
        // Sorting by start, with longer entities first, places every container before the entities
        // inside it.
        entities.sort(Entity.OPEN_ORDER);

        // Keep only well nested supported entities and ignore partial overlaps.
        List<Entity> nestedEntities = new ArrayList<>(entities.size());
        Deque<Entity> stack = new ArrayDeque<>();
        for (Entity entity : entities) {
            // Entities that end at or before this start no longer enclose anything and are popped.
            while (!stack.isEmpty() && entity.start() >= stack.peek().end()) {
                stack.pop();
            }
            // This entity starts inside the top entity but ends beyond it. For example, bold [0,5)
            // and italic [3,8) overlap, so the italic is dropped.
            if (!stack.isEmpty() && entity.end() > stack.peek().end()) {
                continue;
            }
            nestedEntities.add(entity);
            stack.push(entity);
        }
        return nestedEntities;
    }

    private static @Nullable Entity entity(@Nonnull String text, @Nonnull Map<?, ?> value, int order) {
        String type = stringValue(value.get("type"));
        Integer offset = integerValue(value.get("offset"));
        Integer length = integerValue(value.get("length"));
        if (type == null || offset == null || length == null || offset < 0 || length <= 0) {
            return null;
        }
        // The sum is computed as a long so that a large offset plus length cannot wrap around to a
        // negative int.
        long endOffset = (long)offset + length;
        // Offsets are treated as UTF-16 char indices into the Java string. Ranges past the end, or
        // ones that split a surrogate pair, are rejected.
        if (endOffset > text.length() || !isCharacterBoundary(text, offset) || !isCharacterBoundary(text, (int)endOffset)) {
            return null;
        }

        int start = offset;
        int end = (int)endOffset;
        // Any type string not listed returns null, so such ranges render as plain escaped text.
        return switch (type) {
            case "bold" -> new Entity(start, end, "<strong>", "</strong>", false, order);
            case "italic" -> new Entity(start, end, "<em>", "</em>", false, order);
            case "underline" -> new Entity(start, end, "<u>", "</u>", false, order);
            case "strikethrough" -> new Entity(start, end, "<s>", "</s>", false, order);
            case "code" -> new Entity(start, end, "<code>", "</code>", false, order);
            case "pre" -> new Entity(start, end, "<pre><code>", "</code></pre>", true, order);
            case "blockquote", "expandable_blockquote" ->
                    new Entity(start, end, "<blockquote>", "</blockquote>", false, order);
            // `text_link` takes its target from the `url` field, while `url`, `email` and
            // `phone_number` build it from the covered text.
            case "text_link" -> linkEntity(start, end, stringValue(value.get("url")), order);
            case "url" -> linkEntity(start, end, text.substring(start, end), order);
            case "email" -> linkEntity(start, end, "mailto:" + text.substring(start, end), order);
            case "phone_number" -> linkEntity(start, end, "tel:" + text.substring(start, end), order);
            default -> null;
        };
    }

    private static @Nullable Entity linkEntity(int start, int end, @Nullable String target, int order) {
        if (!isSafeLinkTarget(target)) {
            return null;
        }
        return new Entity(start, end, "<a href=\"" + escapeAttribute(target) + "\">", "</a>", false, order);
    }

    /**
     * Only the http, https, mailto and tel schemes pass, compared case-insensitively. A target
     * with no scheme, or one that `URI.create` cannot parse, is rejected.
     */
    private static boolean isSafeLinkTarget(@Nullable String target) {
        if (target == null || target.isBlank()) {
            return false;
        }
        try {
            String scheme = URI.create(target).getScheme();
            return scheme != null && switch (scheme.toLowerCase(Locale.ROOT)) {
                case "http", "https", "mailto", "tel" -> true;
                default -> false;
            };
        } catch (IllegalArgumentException exception) {
            return false;
        }
    }

    /**
     * An offset is a boundary unless the chars on either side form a surrogate pair; the two ends
     * of the text always count.
     */
    private static boolean isCharacterBoundary(@Nonnull String text, int offset) {
        return offset >= 0 && offset <= text.length()
                && (offset == 0 || offset == text.length()
                || !Character.isSurrogatePair(text.charAt(offset - 1), text.charAt(offset)));
    }

    private static void appendEscapedText(@Nonnull StringBuilder html, @Nonnull String text, boolean preformatted) {
        String escaped = StringFunctions.encodeHTML(text, false);
        if (preformatted) {
            html.append(escaped);
            return;
        }
        // Outside preformatted blocks, line breaks become explicit <br> tags.
        html.append(escaped.replace("\r\n", "\n").replace('\r', '\n').replace("\n", "<br>"));
    }

    /**
     * `&` is replaced first so the entities added by the later replacements are not escaped again.
     */
    private static @Nonnull String escapeAttribute(@Nonnull String value) {
        return value.replace("&", "&amp;")
                .replace("\"", "&quot;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("'", "&#39;");
    }

    private static @Nullable String stringValue(@Nullable Object value) {
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Numbers outside the int range give null, and fractions are truncated by `longValue`. Other
     * values are parsed from their string form, and a value such as `"x"` gives null.
     */
    private static @Nullable Integer integerValue(@Nullable Object value) {
        if (value instanceof Number) {
            long number = ((Number)value).longValue();
            return number < Integer.MIN_VALUE || number > Integer.MAX_VALUE ? null : (int)number;
        }
        try {
            return value == null ? null : Integer.valueOf(String.valueOf(value));
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    /**
     * A validated range [start, end) with its tags. `order` is the entity's position among the
     * input maps and breaks ties between entities with identical ranges.
     */
    private record Entity(int start,
                          int end,
                          @Nonnull String openTag,
                          @Nonnull String closeTag,
                          boolean preformatted,
                          int order) {

        /**
         * At the same start, the longer entity opens first, so [0,10) opens before [0,4);
         * identical ranges open in input order.
         */
        private static final Comparator<Entity> OPEN_ORDER = Comparator
                .comparingInt(Entity::start)
                .thenComparing(Comparator.comparingInt(Entity::end).reversed())
                .thenComparingInt(Entity::order);

        /**
         * Used only among entities sharing an end: the later-starting, inner one closes first, and
         * identical ranges close in reverse input order, mirroring how they were opened.
         */
        private static final Comparator<Entity> CLOSE_ORDER = Comparator
                .comparingInt(Entity::start).reversed()
                .thenComparing(Comparator.comparingInt(Entity::order).reversed());
    }
}
