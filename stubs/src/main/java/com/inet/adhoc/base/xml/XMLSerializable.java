// Stand-in for the platform's XMLSerializable, written from the program's calls; not the maker's code.
package com.inet.adhoc.base.xml;

/**
 * XMLSerializable.
 */
public class XMLSerializable {
}
