// Stand-in for the platform's task planner text result, written from the program's calls; not the maker's code.
package com.inet.taskplanner.server.api.result;

import java.io.IOException;

/**
 * A text that a job gives.
 */
public class TextResult implements Result {

    private final String text;

    /**
     * @param text the text
     */
    public TextResult( String text ) {
        this.text = text;
    }

    @Override
    public ResultFlavor<?> getFlavor() {
        return ResultFlavor.TEXT;
    }

    /**
     * @return the text
     * @throws IOException if a text that is read on demand can't be read; this one is held in memory
     */
    public String getText() throws IOException {
        return text;
    }
}
