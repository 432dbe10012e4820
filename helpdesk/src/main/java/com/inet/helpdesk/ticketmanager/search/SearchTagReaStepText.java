/*
 * Search tag for the "reasteptext" key that tokenizes with the default text tokenizer and looks up
 * its display name on demand from the static ticket field name of that same key.
 */
package com.inet.helpdesk.ticketmanager.search;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.TextSearchTokenizer;

/**
 * This class to implement the SearchTag reaStepText.
 *
 */
public class SearchTagReaStepText extends SearchTag
{
    public static final String KEY = "reasteptext";

    /**
     * Create the reaStepText searchTag
     */
    public SearchTagReaStepText()
    {
        super( KEY, TextSearchTokenizer.DEFAULT, 100, () -> HDFieldDisplayNameProvider.getStaticTicketFieldDisplayName( KEY ) );
    }

    public boolean isEmptyJoinValueMatchingAll()
    {
        return true;
    }
}
