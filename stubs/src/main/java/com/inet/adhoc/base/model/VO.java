// Stand-in for the platform's VO, written from the program's calls; not the maker's code.
package com.inet.adhoc.base.model;

/**
 * VO.
 */
public class VO {
}
