/*
 * Immutable unit of work passed from a DirectoryReader to the AttachmentWriter. It holds the
 * source file, the checksum the reader computed over the file's full content, and the key parsed
 * from the file's old path.
 */
package com.inet.helpdesk.plugins.setupwizard.migrators.attachments;

import com.inet.helpdesk.plugins.attachments.shared.model.AttachmentKey;

import java.nio.file.Path;

public class AttachmentQueueItem {
    private Path path;
    private String checksum;
    private AttachmentKey attachmentKey;

    public AttachmentQueueItem( Path path, String checksum, AttachmentKey attachmentKey ) {
        this.path = path;
        this.checksum = checksum;
        this.attachmentKey = attachmentKey;
    }

    public Path getPath() {
        return path;
    }

    public String getChecksum() {
        return checksum;
    }

    public AttachmentKey getAttachmentKey() {
        return attachmentKey;
    }
}
