/*
 * Feeds DuplicateContentFinder a reply text together with earlier steps given as IdContent, and
 * checks the DuplicateRange list it returns: character offsets into the reply and the ids of the
 * earlier steps that were matched. A null result, not an empty list, means that nothing was found.
 */
package com.inet.helpdesk.ticketmanager.dupcontent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

import com.inet.helpdesk.core.ticketmanager.model.argcontainers.DuplicateRange;

/**
 * A reaction step that quotes an earlier step of the ticket gets the quoted part marked as a duplicate, so that
 * the ticket's timeline can fold it.
 */
public class DuplicateContentFinderTest {

    /**
     * The earlier step has five lines; the replies below quote its three middle ones.
     */
    private static final String EARLIER = "Hello,\nthe printer on floor two\nprints only empty pages\nsince the update yesterday.\nRegards, Ann\n";

    private static List<DuplicateRange> find( String reply, boolean html, IdContent... earlier ) {
        // The earlier steps are already IdContent, so the mapping function passed to the finder is
        // the identity.
        return new DuplicateContentFinder().findDuplicatePositions( reply, html, List.of( earlier ).iterator(), Function.identity() );
    }

    @Test
    public void quotedLinesOfAnEarlierStepAreFound() {
        String reply = "We will check it.\n\n> the printer on floor two\n> prints only empty pages\n> since the update yesterday.\n";
        List<DuplicateRange> ranges = find( reply, false, new IdContent( 7, EARLIER, false ) );
        assertEquals( 1, ranges.size(), ranges.toString() );
        DuplicateRange range = ranges.get( 0 );
        // The range starts at the second of the two newlines after "We will check it.", so the
        // blank line before the quote is folded along with it.
        assertEquals( reply.indexOf( "\n> the printer" ), range.getFrom() ); // with the blank line before the quote
        // The end is the reply's length, so the trailing newline after the last quoted line is
        // included.
        assertEquals( reply.length(), range.getTo() );
        assertEquals( Set.of( 7 ), range.getIds() );

        // two short lines are not enough, and other text is no duplicate
        assertNull( find( "the printer on floor two\nprints only empty pages\nfixed", false, new IdContent( 7, EARLIER, false ) ) );
        assertNull( find( "Something else entirely\nand more\nand more still\n", false, new IdContent( 7, EARLIER, false ) ) );
    }

    @Test
    public void htmlQuoteIsMatchedAgainstPlainText() {
        String reply = "<html><body><p>We will check it.</p><blockquote><p>the printer on floor two</p><p>prints only empty pages</p>"
                       + "<p>since the update yesterday.</p></blockquote></body></html>";
        // Offsets in the result refer to the HTML string, even though the quoted lines sit in p
        // tags while the earlier step is plain text.
        List<DuplicateRange> ranges = find( reply, true, new IdContent( 3, EARLIER, false ) );
        assertEquals( 1, ranges.size(), String.valueOf( ranges ) );
        String marked = reply.substring( ranges.get( 0 ).getFrom(), ranges.get( 0 ).getTo() );
        assertEquals( true, marked.contains( "the printer on floor two" ) && marked.contains( "since the update yesterday." ), marked );
        // The reply's own first paragraph must stay outside the marked part.
        assertEquals( false, marked.contains( "We will check it" ), marked );
    }
}
