// Stand-in for the platform's VOList, written from the program's calls; not the maker's code.
package com.inet.adhoc.base.model;

/**
 * VOList.
 */
public class VOList<T> {
}
