// Stand-in for the platform's spell checker, written from the program's calls; not the maker's code.
package com.inet.jortho;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The words of a word list, one a line; empty lines are skipped.
 */
public class WordIterator implements Iterator<String> {

    private final Iterator<String> words;

    /**
     * @param reader the word list; it is read at once and closed
     * @throws IOException if it can't be read
     */
    public WordIterator( Reader reader ) throws IOException {
        List<String> list = new ArrayList<>();
        try( BufferedReader in = new BufferedReader( reader ) ) {
            for( String line = in.readLine(); line != null; line = in.readLine() ) {
                line = line.trim();
                if( !line.isEmpty() ) {
                    list.add( line );
                }
            }
        }
        words = list.iterator();
    }

    /**
     * @param input the word list; it is read at once and closed
     * @param charset its encoding
     * @throws IOException if it can't be read
     */
    public WordIterator( InputStream input, String charset ) throws IOException {
        this( new InputStreamReader( input, charset ) );
    }

    @Override
    public boolean hasNext() {
        return words.hasNext();
    }

    @Override
    public String next() {
        return words.next();
    }
}
