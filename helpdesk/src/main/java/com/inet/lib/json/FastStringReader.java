package com.inet.lib.json;

import java.io.Reader;

/**
 * Very fast implementation of a StringReader.
 */
public class FastStringReader extends Reader {

    private final String str;

    private final int length;

    private int idx;

    /**
     * A simple constructor.
     *
     * @param str the String
     */
    public FastStringReader(final String str) {
        this.str = str;
        this.length = str.length();
    }

    @Override
    public int read(final char[] cbuf, int off, final int len) {
        if (length <= idx) {
            return -1;
        }
        // Copies at most what remains, so a large len never reads beyond the string.
        final int count = Math.min(length - idx, len);
        str.getChars(idx, idx + count, cbuf, off);
        idx += count;
        return count;
    }

    @Override
    public int read() {
        if (length <= idx) {
            // Stepping past the end even on EOF keeps back() symmetric: a back() after a -1
            // returns idx to the end, so the next read() yields -1 again.
            ++idx;
            return -1;
        }
        return str.charAt(idx++);
    }

    @Override
    public void close() {
        // Closing just exhausts the reader, so every later read returns -1.
        idx = length;
    }

    /**
     * Jump back one position.
     */
    public void back() {
        if (idx <= 0) {
            throw new IndexOutOfBoundsException();
        }
        --idx;
    }

    /**
     * The current position to ensure reading was done.
     *
     * @return the position
     */
    public int getIndexPosition() {
        return idx;
    }
}
