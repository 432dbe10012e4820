// Stand-in for the platform's search engine of groups, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.groups.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.inet.id.GUID;
import com.inet.search.command.TokenMatcher;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.veto.SearchIndexVeto;

/**
 * The search index over the groups, with the token matchers that the program adds.
 */
public class UserGroupSearchEngine extends IndexSearchEngine<GUID> {

    private final List<TokenMatcher<?>> tokenMatchers;

    private final boolean useOriginalInRecoveryMode;

    private SearchIndexVeto searchIndexVeto;

    private UserGroupSearchDataCache dataCache;

    /**
     * @param tokenMatchers the additional search tokens
     * @param useOriginalInRecoveryMode whether the original data is used in recovery mode
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    public UserGroupSearchEngine( List<TokenMatcher> tokenMatchers, boolean useOriginalInRecoveryMode ) {
        super( "groups", "", false, GUID.class );
        this.tokenMatchers = tokenMatchers == null ? Collections.emptyList() : new ArrayList( tokenMatchers );
        this.useOriginalInRecoveryMode = useOriginalInRecoveryMode;
        for( TokenMatcher<?> matcher : this.tokenMatchers ) {
            addTokenMatcher( matcher );
        }
    }

    /**
     * @param useOriginalInRecoveryMode whether the original data is used in recovery mode
     */
    public UserGroupSearchEngine( boolean useOriginalInRecoveryMode ) {
        this( null, useOriginalInRecoveryMode );
    }

    /**
     * @param veto the veto that may stop the indexing
     */
    public void setSearchIndexVeto( SearchIndexVeto veto ) {
        this.searchIndexVeto = veto;
    }

    /**
     * Connects the engine with the data and fills the index from it.
     * @param cache the data
     */
    public void setDataCache( UserGroupSearchDataCache cache ) {
        this.dataCache = cache;
        setData( cache );
    }

    /**
     * The key that, when it changes, makes the index be rebuilt.
     * @return the key
     */
    protected String createReindexKey() {
        return "groups";
    }
}
