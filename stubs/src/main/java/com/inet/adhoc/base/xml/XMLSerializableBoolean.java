// Stand-in for the platform's XMLSerializableBoolean, written from the program's calls; not the maker's code.
package com.inet.adhoc.base.xml;

/**
 * XMLSerializableBoolean.
 */
public class XMLSerializableBoolean {
}
