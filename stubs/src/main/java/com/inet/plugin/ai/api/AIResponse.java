// Stand-in for the platform's AI response, written from the program's calls; not the maker's code.
package com.inet.plugin.ai.api;

/**
 * The response of an AI provider: the text or an error.
 */
public class AIResponse {

    private final String responseText;
    private final String errorText;

    /**
     * @param responseText the text of the answer, null on error
     * @param errorText the error, null on success
     */
    public AIResponse( String responseText, String errorText ) {
        this.responseText = responseText;
        this.errorText = errorText;
    }

    /**
     * @return the text of the answer, null on error
     */
    public String getResponseText() {
        return responseText;
    }

    /**
     * @return the error, null on success
     */
    public String getErrorText() {
        return errorText;
    }
}
