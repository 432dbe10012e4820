// Stand-in for the platform's NumberVO, written from the program's calls; not the maker's code.
package com.inet.adhoc.base.model;

/**
 * NumberVO.
 */
public class NumberVO {
}
