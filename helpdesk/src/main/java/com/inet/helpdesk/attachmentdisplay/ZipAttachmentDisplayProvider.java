/*
 * Lists the contents of a stored ZIP attachment as a JSON tree for display. getSourceOrContent
 * finds the stored file through the attachment service and passes its stream to readZipContent.
 * That method walks the entries, builds folder nodes from each file path and hangs the files
 * beneath them. Directory entries are skipped, so a folder appears only when it contains a file.
 * The top-level list and every child list are ordered with folders first and then by name,
 * ignoring case; any failure is logged at debug level and yields null.
 */
package com.inet.helpdesk.attachmentdisplay;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.core.attachmentdisplay.AttachmentDisplayProvider;
import com.inet.helpdesk.plugins.attachments.server.AttachmentService;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentFileRow;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.lib.json.Json;
import com.inet.logging.LogManager;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ServerPluginManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.annotation.Nonnull;

public class ZipAttachmentDisplayProvider implements AttachmentDisplayProvider {

    @Override
    public String getType() {
        return "zip";
    }

    @Override
    public String getSourceOrContent(String mimeType, AttachmentRow attachment) {
        try {
            final AttachmentService attService = ServerPluginManager.getInstance().getSingleInstance(AttachmentService.class);
            AttachmentFileRow attachmentFile = attService.getAttachmentFile(attachment.getChecksum(), attachment.getFileLength());
            if (attachmentFile == null) {
                return null;
            }
            PersistenceEntry file = AppDataLocation.getAttachmentFile(attachmentFile.getFilePath());
            // readZipContent closes this stream, because closing the ZipInputStream also closes
            // the stream it wraps.
            return readZipContent(file.getInputStream());
        } catch (Throwable t) {
            LogManager.getApplicationLogger().debug(t);
            return null;
        }
    }

    String readZipContent(InputStream fileStream) throws IOException {
        // Entry names are decoded as CP437 unless an entry's UTF-8 flag is set, in which case
        // ZipInputStream uses UTF-8.
        try (ZipInputStream inputStream = new ZipInputStream(fileStream, Charset.forName("CP437"))) {
        ZipEntry entry = null;
        List<ZipAttachmentEntry> entries = new ArrayList<>();
        // Maps the cumulative folder path, such as "docs/img", to its node, so each folder node is
        // created once and shared by every file beneath it.
        Map<String, ZipAttachmentEntry> parents = new HashMap<>();

        while ((entry = inputStream.getNextEntry()) != null) {
            if (entry.isDirectory()) {
                continue;
            }

            ZipAttachmentEntry parent = null;

            String name = entry.getName();
            // For example "docs/img/a.png" creates or reuses the folders "docs" and "docs/img" and
            // adds the file as "a.png", keeping the full name as its path. A new folder joins the
            // previous level's node, or the top-level list at the first level.
            if (name.contains("/")) {
                String[] parts = name.split("/");
                String parentFolder = "";
                for (int i = 0; i < parts.length - 1; i++) {
                    String folder = parts[i];
                    if (!parentFolder.isEmpty()) {
                        parentFolder += "/";
                    }
                    parentFolder += folder;
                    // An effectively final copy is needed because the lambda below cannot capture
                    // the reassigned parent.
                    final ZipAttachmentEntry currentParent = parent;
                    parent = parents.computeIfAbsent(parentFolder, k -> {
                        final ZipAttachmentEntry e = new ZipAttachmentEntry(folder);
                        if (currentParent != null) {
                            currentParent.addChild(e);
                        } else {
                            entries.add(e);
                        }
                        return e;
                    });
                }
                name = parts[parts.length-1];
            }

            // ZipEntry reports a size of -1 when it is unknown at this point of the stream, and
            // that value is stored as it is.
            ZipAttachmentEntry zipEntryFile = new ZipAttachmentEntry(name, entry.getName(), entry.getSize(), entry.getTime());
            if (parent != null) {
                parent.addChild(zipEntryFile);
            } else {
                entries.add(zipEntryFile);
            }
        }

        // Only the top-level list is sorted here; nested lists are kept sorted by addChild on
        // every insert.
        entries.sort((a, b) -> {
            if (a.isFolder()) {
                if (!b.isFolder()) {
                    return -1;
                }
            } else {
                if (b.isFolder()) {
                    return 1;
                }
            }
            return a.getName().compareToIgnoreCase(b.getName());
        });

        return new Json().toJson(entries);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isJsonSerializedSource() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isResponsible(String mimeType, AttachmentRow attachment) {
        // Only the exact type "application/zip" is accepted; there is no file-name fallback.
        return mimeType != null && mimeType.equals("application/zip");
    }

    @JsonData
    public static class ZipAttachmentEntry {
        private boolean folder;
        private String name;
        private String path;
        private long size;
        private long lastModified;
        private List<ZipAttachmentEntry> children = new ArrayList<>();

        private ZipAttachmentEntry() {
        }

        public ZipAttachmentEntry(String name) {
            this.name = name;
            this.folder = true;
        }

        public ZipAttachmentEntry(String name, String path, long size, long lastModified) {
            this.name = name;
            this.path = path;
            this.size = size;
            this.lastModified = lastModified;
        }

        public String getName() {
            return name;
        }

        public void addChild(ZipAttachmentEntry next) {
            children.add(next);
            // The list is re-sorted after every insert, so it is in display order at all times,
            // with folders first and then names ignoring case.
            children.sort((a, b) -> {
                if (a.isFolder()) {
                    if (!b.isFolder()) {
                        return -1;
                    }
                } else {
                    if (b.isFolder()) {
                        return 1;
                    }
                }
                return a.getName().compareToIgnoreCase(b.getName());
            });
        }

        public List<ZipAttachmentEntry> getChildren() {
            return children;
        }

        public boolean isFolder() {
            return folder;
        }

        @Nonnull
        @Override
        public String toString() {
            // Folders get a trailing slash, for example "docs/".
            return name + (folder ? "/" : "");
        }
    }

}
