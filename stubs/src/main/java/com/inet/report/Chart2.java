// Stand-in for the platform's reporting engine, written from the program's calls; not the maker's code.
package com.inet.report;

import com.inet.report.chart.dataset.BaseDataset;

/**
 * A chart of a report.
 */
public class Chart2 extends Element {

    private final Plot plot = new Plot();

    /**
     * The plot of a chart.
     */
    public static class Plot {
        private BaseDataset dataset;

        /**
         * @return the data of the chart
         */
        public BaseDataset getDataset() {
            return dataset;
        }
    }

    /**
     * @return the plot
     */
    public Plot getPlot() {
        return plot;
    }
}
