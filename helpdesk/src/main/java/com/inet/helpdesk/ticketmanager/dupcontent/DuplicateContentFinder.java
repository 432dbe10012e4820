/*
 * Finds the parts of one text, HTML or plain, that repeat runs of lines from a series of other
 * texts, and reports them as character ranges of that first text. Each text is split into
 * LineContent lines, which carry their source positions and a chain of enclosing tags. The current
 * text's non-empty lines are indexed by content. Each line of every other text is looked up in
 * that index, and each hit is grown into a run by checkPossibleMatch. Qualifying runs are merged
 * by mergeLineRangeTo into line ranges that carry the ids of the matching contents. Only after all
 * contents are read does appendCharacterRangeTo widen each line range to whole enclosing tags.
 */
package com.inet.helpdesk.ticketmanager.dupcontent;

import com.inet.helpdesk.core.ticketmanager.model.argcontainers.DuplicateRange;
import com.inet.id.GUID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class DuplicateContentFinder {

    /**
     * Word total at which a run of matching lines qualifies even with fewer than MIN_LINE_COUNT
     * lines, for example a single matching line of 50 words.
     */
    static final int MIN_WORD_COUNT = 50;

    /**
     * Number of matching lines at which a run qualifies whatever its word count; either threshold
     * alone is enough.
     */
    static final int MIN_LINE_COUNT = 3;

    static final int MIN_ROW_COUNT = 2;

    /**
     * Finds positions of duplicated text inside HTML or plain text.
     *
     * @param content           current content
     * @param isHtml            if content is HTML
     * @param otherContents     other contents to compare with
     * @param imageNormalizer   a normalizer for image sources
     * @return duplicate text positions, or null if nothing was found
     */
    public @Nullable List<DuplicateRange> findDuplicatePositions( @Nonnull String content, boolean isHtml,
                                            @Nonnull Iterator<IdContent> otherContents,
                                            @Nonnull Function<String, String> imageNormalizer ) {
        // Shared by every parse in this call, so an image met under some alt text in an earlier
        // content resolves to the same key in later contents.
        Map<String, String> altImageIds = new HashMap<>();
        ArrayList<LineContent> currentLines = parse(content, isHtml, imageNormalizer, altImageIds );
        HashMap<LineContent, List<Integer>> lineMap = new HashMap<>();

        // Because indices are added from high to low, each list in the map ends up in descending
        // line order.
        for( int i = currentLines.size() - 1; i >= 0; i-- ) { // Put to the map in reversed order
            LineContent line = currentLines.get(i);
            // Lines without words, such as blank lines, are never used as match anchors.
            if( line.getWordCount() != 0 ) {
                lineMap.computeIfAbsent(line, l->new ArrayList<>() ).add(Integer.valueOf(i));
            }
        }

        ArrayList<DuplicateRange> lineMatches = new ArrayList<>();
        while( otherContents.hasNext() ) {
            IdContent otherContent = otherContents.next();
            ArrayList<LineContent> otherLines = parse(otherContent.getContent(),otherContent.isHtml(), imageNormalizer, altImageIds );
            LineIterator otherIterator = new LineIterator(otherLines);
            while( true ) {
                LineContent otherLine = otherIterator.nextNotEmptyLine();
                if( otherLine == null ) {
                    break;
                }
                // The lookup relies on LineContent's equals and hashCode, so every current line
                // with equal content becomes a candidate anchor.
                List<Integer> idxes = lineMap.get(otherLine);
                if( idxes == null ) {
                    continue;
                }
                // checkPossibleMatch advances the other iterator while comparing, so its position
                // is saved here and restored after each candidate. This way every candidate, and
                // then the outer loop, continues from the same line.
                int otherIdx = otherIterator.getIdx();
                for( Integer idx : idxes ) {
                    checkPossibleMatch(lineMatches, idx.intValue(), currentLines, otherIterator, otherContent.getId());
                    otherIterator.setIdx( otherIdx );
                }
            }
        }
        // Null rather than an empty list tells the caller that nothing was found.
        if( lineMatches.isEmpty() ) {
            return null;
        }
        // Line ranges are converted only after all contents were compared, so each merged line
        // range is mapped to characters once.
        ArrayList<DuplicateRange> result = new ArrayList<>();
        for( DuplicateRange lineRange : lineMatches ) {
            appendCharacterRangeTo(result, currentLines, lineRange);
        }
        return result;
    }

    /**
     * Calculate character range to be added to the original HTML code of given line range.
     *
     * @param result    resulting ranges
     * @param currentLines  current lines
     * @param lineRange currently checked range
     */
    private void appendCharacterRangeTo( @Nonnull ArrayList<DuplicateRange> result,
                                         @Nonnull ArrayList<LineContent> currentLines,
                                         @Nonnull DuplicateRange lineRange ) {
        int fromLine = lineRange.getFrom();
        int toLine = lineRange.getTo();
        int lineCount = currentLines.size();
        LineContent firstDuplicateLine = currentLines.get(fromLine);
        LineContent lastDuplicateLine = currentLines.get(toLine);
        // These are the boundaries of the neighbouring non-duplicate lines: the end of the line
        // before and the start of the line after. They are -1 or Integer.MAX_VALUE when the range
        // touches the start or end of the text, so no chosen tag may reach into a neighbouring
        // line.
        int notIncludedFromPos = fromLine==0 ? -1 : currentLines.get(fromLine-1).getTo();
        int notIncludedToPos = toLine==lineCount-1 ? Integer.MAX_VALUE : currentLines.get(toLine+1).getFrom();

        // Both end lines are widened to their largest enclosing tag that still stays between those
        // boundaries.
        TagPosition firstParent = findNotIncludedTopmostParent(firstDuplicateLine, notIncludedFromPos, notIncludedToPos);
        TagPosition lastParent = findNotIncludedTopmostParent(lastDuplicateLine, notIncludedFromPos, notIncludedToPos );
        // Different parents mean the range crosses tag boundaries. It is then split into several
        // character ranges, cut along sibling tags, that share one GUID.
        if( firstParent.getParent() != lastParent.getParent() ) {
            GUID uid = GUID.generateNew();
            while( true ) {
                TagPosition next = null;
                // Each pass starts a piece at firstParent and extends it over the following
                // duplicate lines. A line joins while its ancestor on firstParent's level ends no
                // later than maxTo, which is the smaller of the parent's end and the start of the
                // next non-duplicate line.
                int to = firstParent.getTo();
                TagPosition parent = firstParent.getParent();
                int maxTo = Math.min(notIncludedToPos,parent!=null ? parent.getTo() : to );
                int level = firstParent.getLevel();
                for( int i = fromLine; i <= toLine; i++ ) {
                    TagPosition line = currentLines.get(i);
                    int currentTo = line.getTo();
                    // Lines already covered by the current piece are skipped; the scan restarts at
                    // fromLine on every pass.
                    if( currentTo <= to ) {
                        continue;
                    }
                    // A line reaching past maxTo cannot join this piece and becomes the start of
                    // the next one.
                    if( currentTo > maxTo) {
                        next = line;
                        break;
                    }
                    // The climb reaches the line's ancestor on firstParent's level, so the piece
                    // ends on a whole sibling tag rather than inside one.
                    while( line.getLevel() > level) {
                        line = line.getParent();
                    }
                    currentTo = line.getTo();
                    if ( currentTo <= maxTo ) {
                        to = currentTo;
                    }
                    else {
                        next = currentLines.get(i);
                        break;
                    }
                }
                // Each piece runs from the start of its first tag to the furthest end reached and
                // carries the line range's content ids.
                result.add( new DuplicateRange( firstParent.getFrom(), to, lineRange.getIds(), uid )  );
                if( next != null ) {
                    // The next piece is rooted at the breaking line, widened only to tags lying
                    // between the end of this piece and the end of lastParent.
                    firstParent = findNotIncludedTopmostParent( next, to, lastParent.getTo());
                    continue;
                }
                break;
            }
        }
        else {
            // With a common parent, one range covers the start of the first widened tag through
            // the end of the last.
            int from = firstParent.getFrom();
            int to = lastParent.getTo();
            DuplicateRange range = new DuplicateRange( from, to, lineRange.getIds(), GUID.generateNew() );
            result.add(range);
        }
    }

    /**
     * Check whether lines starting with given {@param toLine} are matches
     *
     * @param lineMatches           resulting line matches
     * @param toLine                current line
     * @param currentLines          current lines
     * @param otherLines            other content to compare with
     * @param contentId             id of the other content
     */
    private void checkPossibleMatch( @Nonnull ArrayList<DuplicateRange> lineMatches, int toLine,
                                     @Nonnull ArrayList<LineContent> currentLines, LineIterator otherLines, int contentId ) {
        // A second iterator runs over the current lines from the anchor line, the one that
        // equalled the other content's line.
        LineIterator currentLines2 = new LineIterator(currentLines, toLine );
        // The anchor line counts as the first matching line and contributes its words.
        int lineCount = 1;
        int wordCount = currentLines.get(toLine).getWordCount();
        LineContent otherLine;
        while( true ) {
            // Both iterators skip empty lines, so blank lines between matching lines do not break
            // a run. The first differing pair, or either side running out, ends the run.
            LineContent line = currentLines2.nextNotEmptyLine();
            otherLine = otherLines.nextNotEmptyLine();
            if( line != null && otherLine != null && line.lineEquals(otherLine)) {
                lineCount++;
                wordCount += line.getWordCount();
            }
            else {
                break;
            }
        }
        // Example: three matching lines of four words each give lineCount 3 and pass. Two lines of
        // 20 words each give 2 and 40 and fail.
        if( lineCount >= MIN_LINE_COUNT || wordCount >= MIN_WORD_COUNT) {
            HashSet<Integer> ids = new HashSet<>();
            ids.add(contentId);
            // Blank lines directly after the anchor are added to the range so that its character
            // span includes them.
            for( int i = toLine+1; i<currentLines.size(); i++ ) {
                if( currentLines.get(i).getWordCount() != 0 ) {
                    break;
                }
                toLine++;
            }
            int fromLine = currentLines2.getIdx() + 1;
            // The id set holds only this content's id here; mergeLineRangeTo unites it with the
            // ids of equal ranges from other contents.
            mergeLineRangeTo(lineMatches, new DuplicateRange( fromLine, toLine, ids, null ) );
        }
        if( otherLine != null ) {
            otherLines.back();
        }
    }

    /**
     * Merge given range to the range list.
     *
     * @param lineMatches   list of line matches
     * @param lineRange     line range to append
     */
    private void mergeLineRangeTo( @Nonnull ArrayList<DuplicateRange> lineMatches, @Nonnull DuplicateRange lineRange ) {
        int to = lineRange.getTo();
        int from = lineRange.getFrom();
        HashSet<Integer> ids = lineRange.getIds();
        // Only the first entry that fits one of the three cases is changed; a merge does not
        // cascade to other entries.
        for( int i=0; i < lineMatches.size(); i++ ) {
            DuplicateRange match = lineMatches.get(i);
            // When another content matched exactly the same lines, the old ids are added to the
            // new range's set, and a range with that set replaces the entry.
            if( match.getTo() == to && match.getFrom()==from ) {
                ids.addAll( match.getIds() );
                match = new DuplicateRange(from, to, ids, null);
                lineMatches.set(i, match);
                return;
            }
            // A range already inside a wider one that names at least the same contents adds
            // nothing.
            if( match.getTo() >= to && match.getFrom() <= from && match.getIds().containsAll(ids) ) {
                return;
            }
            // Overlapping or adjacent ranges from the same contents are fused. For example, [3,7]
            // and [8,10] with ids {5} become [3,10], since 7 >= 8-1.
            if( match.getTo() >= from-1 && match.getFrom() <= to+1 && match.getIds().equals(ids) ) {
                match = new DuplicateRange(Math.min(match.getFrom(), from), Math.max(match.getTo(), to), ids, null );
                lineMatches.set(i, match);
                return;
            }
        }
        lineMatches.add(lineRange);
    }

    /**
     * Find topmost parent of given duplicate line whose parent does not lie within range {notIncludedFromPos,notIncludedToPos}.
     *
     * @param duplicateLine     a line to find the parent
     * @param notIncludedFromPos lower boundary of character positions
     * @param notIncludedToPos   upper boundary of character positions
     * @return the parent tag
     */
    private @Nonnull static TagPosition findNotIncludedTopmostParent( @Nonnull TagPosition duplicateLine,
                                                                     int notIncludedFromPos, int notIncludedToPos ) {
        // The climb continues while the parent lies wholly within the bounds. It stops at the root
        // or at a parent that would reach a non-duplicate neighbour, and returns the last tag that
        // fit, which may be the line itself.
        while( true ) {
            TagPosition parent = duplicateLine.getParent();
            if( parent == null || parent.getFrom() < notIncludedFromPos || parent.getTo() > notIncludedToPos ) {
                return duplicateLine;
            }
            duplicateLine = parent;
        }
    }

    /**
     * Parse given content to lines
     *
     * @param content           current content
     * @param isHtml            if content is HTML
     * @return parsed content
     */
    private @Nonnull ArrayList<LineContent> parse( @Nonnull String content, boolean isHtml, @Nonnull Function<String,String> imageNormalizer, @Nonnull Map<String,String> altImageIds ) {
        if( isHtml ) {
            // A fresh callback is used per content, because the callback accumulates lines and tag
            // state while parsing.
            DuplicateContentParserCallback callback = new DuplicateContentParserCallback();
            return callback.parse(content, imageNormalizer, altImageIds);
        }
        return parsePlainText( content);
    }

    // Create lines for plain text without callback
    private ArrayList<LineContent> parsePlainText(@Nonnull String content) {
        ArrayList<LineContent> lines = new ArrayList<>();
        int length = content.length();
        // One root spanning the whole text is the parent of every line. Both ends of a line range
        // therefore resolve either to their lines or both to the root, so plain text always yields
        // one character range per line range.
        TagPosition root = new TagPosition(null, 0);
        root.setTo(length);
        int idx = 0;
        int lineStart = 0;
        for (int i = 0; i < length; i++) {
            char ch = content.charAt(i);
            switch (ch) {
                case ' ':
                case '>':
                    // Only a leading run of spaces and '>' is skipped, and idx marks where the
                    // line's text begins. For "> > hi\n", idx reaches 4, so the line holds "hi"
                    // and spans 0 to 7.
                    if (i == idx) {
                        idx = idx + 1;
                    }
                    break;
                case '\n':
                case '\r':
                    LineContent currentLine = new LineContent(root, lineStart);
                    lines.add(currentLine);
                    if (i > idx) {
                        char[] data = new char[i - idx];
                        content.getChars(idx, i, data, 0);
                        currentLine.addText(data);
                    }
                    // A CR LF pair ends one line, not two.
                    if (ch == '\r' && i + 1 < length && content.charAt(i + 1) == '\n') {
                        i++;
                    }
                    lineStart = idx = i + 1;
                    // The line's end is set just past its line break.
                    currentLine.setTo(idx);
                    break;
            }
        }
        // A final line without a trailing break is added here; text that ends in a break gets no
        // extra empty line.
        if (lineStart < length) {
            LineContent currentLine = new LineContent(root, lineStart);
            currentLine.setTo(length);
            lines.add(currentLine);
            if (idx < length) {
                char[] data = new char[length - idx];
                content.getChars(idx, length, data, 0);
                currentLine.addText(data);
            }
        }
        return lines;
    }
}
