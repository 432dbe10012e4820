// Stand-in for the platform's AI response part, written from the program's calls; not the maker's code.
package com.inet.plugin.ai.api;

import com.inet.id.GUID;

/**
 * A part of a streamed AI response.
 */
public class StreamChunk {

    private final GUID chunkingGroupGUID;
    private final String text;

    /**
     * @param chunkingGroupGUID the id of the response that the part belongs to
     * @param text the text of the part
     */
    public StreamChunk( GUID chunkingGroupGUID, String text ) {
        this.chunkingGroupGUID = chunkingGroupGUID;
        this.text = text;
    }

    /**
     * @return the id of the response that the part belongs to
     */
    public GUID getChunkingGroupGUID() {
        return chunkingGroupGUID;
    }

    /**
     * @return the text of the part
     */
    public String getText() {
        return text;
    }
}
