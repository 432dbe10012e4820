package com.inet.helpdesk.plugins.attachments.shared.util;

/**
 * FileProgresslistener which is order on the progressbounderange model to show the progress
 * 
 */
public class DefaultFileProgressListener implements FileProgressListener {

    private long                   totalSize;

    private long                   size;

    private ProgressBoundedRangeModel model;

    /**
     * @param totalSize of the current file to download
     * @param model to show the progress
     */
    public DefaultFileProgressListener(long totalSize, ProgressBoundedRangeModel model) {
        this.totalSize = totalSize;
        this.model = model;
    }

    /**
     * Notify a loadstate update by the given size
     * @param size current size to add
     */
    @Override
    public void notifyLoadState(long size) {
        // Adds up the chunk lengths, so callers pass each chunk's length, not a running total.
        this.size += size;
        // Integer division truncates before rounding, so 1500 of 4000 bytes shows 37. A total of
        // zero or less always shows 100.
        model.setValue(totalSize > 0 ? Math.round(this.size * 100 / totalSize) : 100);
    }

    @Override
    public void notifyFileChanged(String fileName) {
        model.setFileName(fileName);
    }
}
