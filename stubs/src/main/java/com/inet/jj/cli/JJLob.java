// Stand-in for the platform's LOB reference of the old client/server driver, written from the server's writing code; not the maker's code.
package com.inet.jj.cli;

/**
 * A BLOB or CLOB value that stays on the server until a getter asks for it.
 */
final class JJLob {

    final int idx;

    final long length;

    final boolean clob;

    JJLob( int idx, long length, boolean clob ) {
        this.idx = idx;
        this.length = length;
        this.clob = clob;
    }
}
