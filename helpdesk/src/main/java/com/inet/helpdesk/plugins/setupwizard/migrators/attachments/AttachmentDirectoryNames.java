package com.inet.helpdesk.plugins.setupwizard.migrators.attachments;

/**
 * Static methods related to attachment directories names.
 *
 */
public class AttachmentDirectoryNames {

    /**
     * @param directoryName name of directory which is being checked if
     *                      denotes an attachment directory.
     *                      Must not be {@code null}.
     *
     * @throws IllegalArgumentException if directoryName is null.
     *
     * @return true if name of directory is equal to name of any
     *         directory which is holding attachments and false
     *         otherwise.
     */
    public static boolean isAttachmentDirectoryName(String directoryName) {

        if (directoryName == null) {
            throw new IllegalArgumentException("directory name must not be null");
        }

        // matches() requires the whole name to fit. "Attachments_12" matches, but
        // "Attachments_12a", "attachments_1" and "Attachments_Temp" do not.
        String attachmentsSubpathPattern = "Attachments_\\d+";
        return directoryName.matches(attachmentsSubpathPattern);
    }
}
