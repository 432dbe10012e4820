// Stand-in for the platform's AI information source, written from the program's calls; not the maker's code.
package com.inet.plugin.ai.api;

import java.util.List;

import com.inet.plugin.NamedExtension;

/**
 * Gives texts that an AI request may use as context; registered as extension.
 */
public interface AIInformationSource extends NamedExtension {

    /**
     * @return the display name
     */
    String getDisplayName();

    /**
     * @param keywords the keywords of the question
     * @param maxResults the most texts to give
     * @return the texts
     */
    List<String> getContext( List<String> keywords, int maxResults );
}
