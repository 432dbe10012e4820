// Stand-in for the platform's reporting engine, written from the program's calls; not the maker's code.
package com.inet.report.chart.dataset;

import com.inet.report.Group;

/**
 * Chart data grouped once.
 */
public class OneGroupDataset extends BaseDataset {

    private final Group categoryGroup = new Group();

    /**
     * @return the group of the categories
     */
    public Group getCategoryGroup() {
        return categoryGroup;
    }
}
