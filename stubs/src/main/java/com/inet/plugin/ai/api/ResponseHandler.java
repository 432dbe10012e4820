// Stand-in for the platform's AI response handler, written from the program's calls; not the maker's code.
package com.inet.plugin.ai.api;

import javax.annotation.Nonnull;

/**
 * Gets the response of an AI request.
 */
public interface ResponseHandler {

    /**
     * @param response the response
     */
    void handle( @Nonnull AIResponse response );
}
