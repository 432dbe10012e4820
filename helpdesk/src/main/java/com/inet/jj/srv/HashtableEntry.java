package com.inet.jj.srv;

/**
 * An entry of {@link JJHashtable}: the int key, the value and the next entry of the same bucket.
 */
class HashtableEntry {

    int            hash;

    Object         value;

    HashtableEntry next;
}
