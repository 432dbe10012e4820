// Stand-in for the platform's ForEachRecordDataset, written from the program's calls; not the maker's code.
package com.inet.report.chart.dataset;

/**
 * ForEachRecordDataset.
 */
public class ForEachRecordDataset {
}
