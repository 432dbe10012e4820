/*
 * Splits each incoming token into smaller word tokens and emits them one per call to next,
 * buffering the pieces in a queue. Text is split first on whitespace, then on punctuation and
 * symbol characters. When not in search mode, each whitespace-separated word that was split is
 * also emitted whole after all pieces, so an email address is indexed both as its parts and as the
 * full string.
 */
package com.inet.helpdesk.search;

import java.io.IOException;
import java.util.LinkedList;
import java.util.StringTokenizer;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;

/**
 * The filter of the tokens for the search analyser. 
 */
public class HelpDeskFilter extends TokenFilter
{
    /**
     * Queue of pending output tokens; next pulls a new input token only once this queue is empty.
     */
    private LinkedList<String> tokenListe = new LinkedList<String>();

    private boolean isSearch = false;

    /**
     * Contructor to capture the tokens
     * 
     * @param input the token stream to filter
     */
    protected HelpDeskFilter( TokenStream input )
    {
        super( input );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Token next( Token token ) throws IOException
    {
        // One input token is read per refill; if it yields no pieces (for example, only
        // punctuation), next returns null even if more input follows.
        if( tokenListe.size() == 0 )
        {
            Token t = input.next( token );
            if( t != null )
            {
                String text = t.term();

                processTerms( text );
            }
        }

        if( tokenListe.size() > 0 )
        {
            token.setTermBuffer( tokenListe.remove( 0 ) );
            return token;
        }
        return null;
    }

    /**
     * split the original token to list of single tokens. To use simple search and parts of an email address
     * 
     * @param text to split in to single token
     */
    private void processTerms( String text )
    {

        if( text != null )
        {
            LinkedList<String> original = new LinkedList<String>();

            StringTokenizer tokenizerBlank = new StringTokenizer( text, " \n\r\t\u0160" );
            while( tokenizerBlank.hasMoreTokens() )
            {
                String token = tokenizerBlank.nextToken();
                StringTokenizer tokenizer = new StringTokenizer( token, "<>!@./_,:;-=?\"\'[](){}\\|$%&+\u2013\u2014\u2018\u2019\u201a\u201c\u201d\u201e\u2020\u2021\u2022\u2026\u2030\u20ac\u2122 \u00a1\u00a2\u00a3\u00a4\u00a5\u00a6\u00a7\u00a8\u00a9\u00aa\u00ab\u00ac\u00ad\u00ae\u00af\u00b0\u00b1\u00b2\u00b3\u00b4\u00b5\u00b6\u00b7\u00b8\u00b9\u00ba\u00bb\u00bc\u00bd\u00be\u00bf\u00a0" );

                while( tokenizer.hasMoreTokens() )
                {
                    String temp = tokenizer.nextToken();
                    // A piece as long as its word means no delimiter occurred, so the word is not
                    // recorded for whole emission.
                    if( temp.length() == token.length() )
                    {
                        tokenListe.add( temp );
                    }
                    else
                    {
                        tokenListe.add( temp );
                        if( !isSearch && !original.contains( token ) )
                        {
                            original.add( token );
                        }
                    }
                }
            }
            if( !isSearch )
            {
                tokenListe.addAll( original );
            }
        }
    }

    void setIsSearch( boolean b )
    {
        isSearch = b;
    }

}
