// Stand-in for the platform's AI keyword extraction, written from the program's calls; not the maker's code.
package com.inet.plugin.ai.api;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Builds the request that asks an AI provider for the keywords of a text.
 */
public class AIKeywordExtractor {

    private AIKeywordExtractor() {
    }

    /**
     * @param text the text
     * @param handler gets the response, whose text is the keywords separated by commas
     * @param tools more tools, may be null
     * @return the request
     */
    public static AIRequest generateKeywordsFor( String text, ResponseHandler handler, @Nullable List<AITool> tools ) {
        AIRequest request = new AIRequest( "Keyword Extraction", text, handler, null, tools == null ? new ArrayList<>() : new ArrayList<>( tools ) );
        request.setSystemPrompt( "Extract the most important search keywords from the user's text. Answer only with the keywords, separated by commas." );
        return request;
    }
}
