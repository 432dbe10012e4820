package com.inet.helpdesk.core.utils;

import java.util.Collection;

/**
 * Joins texts (e.g. the names of attachments) for a description of limited length.
 */
public class StringConcatenator
{
    private static final String SEPARATOR = ", ";

    private static final String ELLIPSIS  = "...";

    private StringConcatenator()
    {
    }

    /**
     * Joins the texts with ", ". If the result is longer than the maximum, as many whole texts as fit are
     * joined and "..." marks the rest; a first text that alone is too long is cut.
     * @param texts the texts
     * @param maxLength the longest result
     * @return the joined texts, at most maxLength long
     */
    public static String concatAndShortenIfNeeded( Collection<String> texts, int maxLength )
    {
        String all = String.join( SEPARATOR, texts );
        if( all.length() <= maxLength )
        {
            return all;
        }
        StringBuilder result = new StringBuilder();
        for( String text : texts )
        {
            int needed = (result.length() > 0 ? SEPARATOR.length() : 0) + text.length();
            if( result.length() + needed + SEPARATOR.length() + ELLIPSIS.length() > maxLength )
            {
                break;
            }
            if( result.length() > 0 )
            {
                result.append( SEPARATOR );
            }
            result.append( text );
        }
        if( result.length() == 0 )
        {
            return all.substring( 0, Math.max( 0, maxLength - ELLIPSIS.length() ) ) + ELLIPSIS;
        }
        return result.append( SEPARATOR ).append( ELLIPSIS ).toString();
    }
}
