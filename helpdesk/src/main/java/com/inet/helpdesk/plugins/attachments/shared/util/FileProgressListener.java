package com.inet.helpdesk.plugins.attachments.shared.util;

/**
 * Listener if a file is downloaded and each chunk will reported
 * 
 */
public interface FileProgressListener {

    /**
     * Notify a loadstate update by the given size
     * @param size current size to add
     */
    public void notifyLoadState(long size);

    /**
     * @param fileName what the current file is
     */
    public void notifyFileChanged(String fileName);
}
