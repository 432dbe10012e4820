// Stand-in for the platform's reporting engine, written from the program's calls; not the maker's code.
package com.inet.report.chart.dataset;

import java.util.ArrayList;
import java.util.List;

import com.inet.report.Field;

/**
 * The data of a chart.
 */
public class BaseDataset {

    private final List<Field> dataFields = new ArrayList<>();

    /**
     * @return the fields of the values
     */
    public List<Field> getDataFields() {
        return dataFields;
    }
}
