// Stand-in for the platform's TwoGroupsDataset, written from the program's calls; not the maker's code.
package com.inet.report.chart.dataset;

/**
 * TwoGroupsDataset.
 */
public class TwoGroupsDataset {
}
