// Stand-in for the platform's ReportTypeVO, written from the program's calls; not the maker's code.
package com.inet.adhoc.base.model;

/**
 * ReportTypeVO.
 */
public class ReportTypeVO {
}
