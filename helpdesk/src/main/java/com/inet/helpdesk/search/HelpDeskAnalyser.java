package com.inet.helpdesk.search;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.KeywordTokenizer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.TokenStream;

/**
 * This class analyzes the lucene tokens.
 * The list of tokens describes all important terms that will be recognized in the search. 
 *
 */
class HelpDeskAnalyser extends Analyzer
{
    private boolean isSearch = false;

    /**
     * {@inheritDoc}
     */
    public TokenStream tokenStream( String field, Reader reader )
    {
        // KeywordTokenizer passes the whole field value on as one token. It is lowercased first,
        // and HelpDeskFilter then splits it into words.
        KeywordTokenizer tokenizer = new KeywordTokenizer( reader );
        TokenStream tokenStream = new LowerCaseFilter( tokenizer );
        HelpDeskFilter helpdeskFilter = new HelpDeskFilter( tokenStream );
        // The flag is copied into each new filter, so a later setIsSearch call only affects
        // streams created after it.
        helpdeskFilter.setIsSearch( isSearch );
        return helpdeskFilter;
    }

    void setIsSearch( boolean b )
    {
        isSearch = b;
    }
}
