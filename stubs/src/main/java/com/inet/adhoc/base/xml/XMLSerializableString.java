// Stand-in for the platform's XMLSerializableString, written from the program's calls; not the maker's code.
package com.inet.adhoc.base.xml;

/**
 * XMLSerializableString.
 */
public class XMLSerializableString {
}
