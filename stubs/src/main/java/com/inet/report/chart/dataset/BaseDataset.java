// Stand-in for the platform's BaseDataset, written from the program's calls; not the maker's code.
package com.inet.report.chart.dataset;

/**
 * BaseDataset.
 */
public class BaseDataset {
}
