// Stand-in for the platform's OneGroupDataset, written from the program's calls; not the maker's code.
package com.inet.report.chart.dataset;

/**
 * OneGroupDataset.
 */
public class OneGroupDataset {
}
