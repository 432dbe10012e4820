// Stand-in for the platform's DatasourceVO, written from the program's calls; not the maker's code.
package com.inet.adhoc.base.model;

/**
 * DatasourceVO.
 */
public class DatasourceVO {
}
