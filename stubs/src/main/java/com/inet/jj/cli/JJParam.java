// Stand-in for the platform's parameter holder of the old client/server driver, written from the program's calls; not the maker's code.
package com.inet.jj.cli;

/**
 * A parameter that is more than its value: a null of a given SQL type, or the bytes of a binary stream.
 */
final class JJParam {

    final int sqlType;

    final byte[] bytes;

    JJParam( int sqlType, byte[] bytes ) {
        this.sqlType = sqlType;
        this.bytes = bytes;
    }
}
