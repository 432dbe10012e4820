// Stand-in for the platform's fuzzy search, written from the program's calls; not the maker's code.
package com.inet.search;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.inet.search.command.SearchCommand;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.tokenizers.SearchTokenizer;
import com.inet.search.tokenizers.TextSearchTokenizer;

/**
 * Finds the entries whose text in some tags shares the most words with a list of keywords.
 * @param <ID> the type of the ids
 */
public class FuzzySearch<ID> {

    private final IndexSearchEngine<ID> engine;

    private final SearchCommand baseCommand;

    private final String[] tags;

    /**
     * Creates the search.
     * @param engine the engine
     * @param baseCommand the search that selects the candidates
     * @param tags the keys of the tags whose text is compared
     */
    public FuzzySearch( IndexSearchEngine<ID> engine, SearchCommand baseCommand, String... tags ) {
        this.engine = engine;
        this.baseCommand = baseCommand;
        this.tags = tags;
    }

    /**
     * Returns the candidates that share words with the keywords, most shared first.
     * @param keywords the keywords
     * @return the ids
     */
    public List<ID> search( String keywords ) {
        return searchBest( keywords, 0f );
    }

    /**
     * Returns the candidates that share at least the given part of the keywords' words, most shared first.
     * @param keywords the keywords
     * @param minScore the least part, 0 to 1
     * @return the ids
     */
    public List<ID> searchBest( String keywords, float minScore ) {
        Set<String> wanted = TextSearchTokenizer.DEFAULT.tokens( keywords, SearchTokenizer.TYPE_SEARCH );
        List<ID> result = new ArrayList<>();
        if( wanted.isEmpty() ) {
            return result;
        }
        Map<ID, Double> scores = new HashMap<>();
        for( ID id : engine.simpleSearch( baseCommand ) ) {
            Map<String, Object> values = engine.getValues( id );
            if( values == null ) {
                continue;
            }
            int found = 0;
            for( String word : wanted ) {
                for( String tag : tags ) {
                    SearchTag searchTag = engine.getTag( tag );
                    SearchTokenizer tokenizer = searchTag == null ? TextSearchTokenizer.DEFAULT : searchTag.getTokenizer();
                    if( tokenizer.tokens( values.get( tag ), SearchTokenizer.TYPE_INDEX ).contains( word ) ) {
                        found++;
                        break;
                    }
                }
            }
            double score = (double)found / wanted.size();
            if( found > 0 && score >= minScore ) {
                scores.put( id, score );
            }
        }
        result.addAll( scores.keySet() );
        result.sort( ( a, b ) -> Double.compare( scores.get( b ), scores.get( a ) ) );
        return result;
    }
}
