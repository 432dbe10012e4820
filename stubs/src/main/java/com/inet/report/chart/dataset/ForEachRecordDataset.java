// Stand-in for the platform's reporting engine, written from the program's calls; not the maker's code.
package com.inet.report.chart.dataset;

import com.inet.report.Field;
import com.inet.report.FormulaField;

/**
 * Chart data with a value for each record.
 */
public class ForEachRecordDataset extends BaseDataset {

    private Field labelField;

    /**
     * @return the field of the labels
     */
    public Field getLabelField() {
        return labelField;
    }

    /**
     * @param labelField the field of the labels
     */
    public void setLabelField( FormulaField labelField ) {
        this.labelField = labelField;
    }
}
