package com.inet.helpdesk.usersearch.bubbles;

import java.util.ArrayList;
import java.util.List;

/**
 * An instance class. The class is responsible to detect the user insertion of special user characters while formatting
 * adequately any user entry if necessary (e.g. prevent the insertion of special characters which should be detected and
 * handled as separators instead).
 */
public class CustomEntryDetector {

    /**
     * Contains all splitters within the search field. If one of those is inserted the text is split up.
     */
    private List<String> splitters = new ArrayList<String>() {
        {
            // The regex is built from this list once, in the constructor, so later changes through
            // getSplitters do not affect getSplitRegex.
            add(" ");
            add("\r");
            add("\n");
            add("\t");
            add(";");
            add(",");
        }
    };

    /**
     * A joined regular Expression from the {@link CustomEntryDetector#splitters} in String format.
     */
    private String splitRegex = "[";

    /**
     * Initiates the regular expression for splitting up the text in the document.
     */
    protected CustomEntryDetector() {
        // Concatenates the splitters into one character class, giving "[ \r\n\t;,]". Every entry
        // must be a single character that is literal inside brackets.
        for (String splitter : splitters) {
            splitRegex = splitRegex.concat(splitter);
        }
        splitRegex = splitRegex.concat("]");
    }

    /**
     *
     * @return the List of {@link CustomEntryDetector#splitters}
     */
    protected List<String> getSplitters() {
        return splitters;
    }

    /**
     *
     * @return the {@link CustomEntryDetector#splitRegex}
     */
    protected String getSplitRegex() {
        return splitRegex;
    }
}
