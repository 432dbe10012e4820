package com.inet.helpdesk.plugins.attachments.shared.util;

import javax.swing.DefaultBoundedRangeModel;

/**
 * The progress of a file transfer in percent, with the name of the file that is transferred.
 */
public class ProgressBoundedRangeModel extends DefaultBoundedRangeModel {

    private String fileName;

    /**
     * @return the name of the file that is transferred
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * @param fileName the name of the file that is transferred
     */
    public void setFileName( String fileName ) {
        this.fileName = fileName;
    }
}
