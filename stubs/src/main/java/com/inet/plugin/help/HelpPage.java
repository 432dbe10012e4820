// Stand-in for the platform's help page, written from the program's calls; not the maker's code.
package com.inet.plugin.help;

import java.util.Collections;
import java.util.Set;

/**
 * A help page.
 */
public class HelpPage {

    private final String      key;

    private final Set<String> tags;

    /**
     * Creates a page.
     * @param key the key of the page
     * @param tags the tags of the page
     */
    public HelpPage( String key, Set<String> tags ) {
        this.key = key;
        this.tags = tags == null ? Collections.emptySet() : tags;
    }

    /**
     * @return the key of the page
     */
    public String getKey() {
        return key;
    }

    /**
     * @return the tags of the page
     */
    public Set<String> getTags() {
        return tags;
    }
}
