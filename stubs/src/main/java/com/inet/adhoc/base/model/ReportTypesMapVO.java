// Stand-in for the platform's ReportTypesMapVO, written from the program's calls; not the maker's code.
package com.inet.adhoc.base.model;

/**
 * ReportTypesMapVO.
 */
public class ReportTypesMapVO {
}
