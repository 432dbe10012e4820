/*
 * Reads small text attachments from attachment storage and returns them as a string for plain
 * display. The charset is chosen in order: UTF-8 by default, then a charset named in the MIME
 * type, and finally a byte order mark at the start of the file, which overrides both. Any failure
 * is logged and gives an empty string. The Markdown provider subclasses this class to reuse the
 * decoding.
 */
package com.inet.helpdesk.attachmentdisplay;

import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.core.attachmentdisplay.AttachmentDisplayProvider;
import com.inet.helpdesk.plugins.attachments.server.AttachmentService;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentFileRow;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogManager;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ServerPluginManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/**
 * Attachment preview for plain text files.
 *
 */
public class PlainTextAttachmentDisplayProvider implements AttachmentDisplayProvider {

    /**
     * Extensions are compared after lower-casing the name and with a dot in front, so "server.LOG"
     * matches "log".
     */
    private final static List<String> EXTENSIONS = Arrays.asList(
            "txt",
            "log",
            "properties",
            "css", "less", "js", "csv", "json",
            "yml", "yaml", "delivery-status", "rfc822-headers");

    /**
     * Two entries carry a fixed utf-8 charset. A bare "text/plain" therefore matches none of them,
     * and the file is accepted only by its extension.
     */
    private final static List<String> MIME_TYPES = Arrays.asList("text/plain; charset=utf-8", "application/json; charset=utf-8", 
            "text/css", "text/x-comma-separated-values", "message/delivery-status", "text/rfc822-headers");

    @Override
    public String getType() {
        return "plaintext";
    }

    @Override
    public String getSourceOrContent(String mimeType, AttachmentRow attachment) {
        try {
            AttachmentService attService = ServerPluginManager.getInstance().getSingleInstance(AttachmentService.class);
            AttachmentFileRow attachmentFile = attService.getAttachmentFile(attachment.getChecksum(), attachment.getFileLength());
            if (attachmentFile == null) {
                return "";
            }
            PersistenceEntry file = AppDataLocation.getAttachmentFile(attachmentFile.getFilePath());
            if (!file.exists()) {
                return "";
            }

            // Only the exact "; charset=" spelling with one space is found. For "text/plain;
            // charset=ISO-8859-1" the rest, "ISO-8859-1", is used, while an unknown name is
            // ignored and UTF-8 stays.
            Charset charSet = StandardCharsets.UTF_8;
            if (mimeType != null) {
                int index = mimeType.indexOf("; charset=");
                if (index > 0) {
                    String cs = mimeType.substring(index + "; charset=".length());
                    try {
                        charSet = Charset.forName(cs);
                    } catch (Throwable e) {
                    }
                }
            }

            // read the first bytes one char per byte to detect a byte order mark
            try (BufferedReader input = new BufferedReader(new InputStreamReader(file.getInputStream(), StandardCharsets.ISO_8859_1))) {
                // ISO-8859-1 maps each byte to the char of the same value, so the chars read here
                // can be compared directly with byte values.
                char[] buffer = new char[3];
                int length = input.read(buffer);
                if (length >= 2) {
                    // check for utf16
                    if (buffer[0] == 0xFF && buffer[1] == 0xFE) {
                        charSet = StandardCharsets.UTF_16LE;
                    }
                    if (buffer[0] == 0xFE && buffer[1] == 0xFF) {
                        charSet = StandardCharsets.UTF_16BE;
                    }
                }
                if (length >= 3) {
                    // check for utf8
                    if (buffer[0] == 0xEF && buffer[1] == 0xBB && buffer[2] == 0xBF) {
                        charSet = StandardCharsets.UTF_8;
                    }
                }
            }
            // The file is opened a second time because the first reader has already consumed the
            // start of it.
            try (InputStream input = file.getInputStream()) {
                return IOFunctions.readString(input, charSet);
            }
        } catch (Throwable t) {
            // Errors are logged, and an empty string is returned, the same result as a missing
            // file.
            LogManager.getApplicationLogger().error(t);
            return "";
        }
    }

    @Override
    public boolean isResponsible(String mimeType, AttachmentRow attachment) {
        // Files over 2 MB are refused before the type or the name is checked.
        if (attachment.getFileLength() > 2097152L) {
            return false;
        }

        if (mimeType != null) {
            // A type matches when it equals an entry or continues it after ';'. For example,
            // "text/css; charset=utf-8" matches "text/css", but "text/plain; charset=iso-8859-1"
            // matches nothing.
            Optional<String> hasMime = MIME_TYPES.stream().filter(m -> mimeType.equals(m) || mimeType.startsWith(m + ';')).findAny();
            if (hasMime.isPresent()) {
                return true;
            }
        }

        String fileName = attachment.getFileName();
        if (fileName != null) {
            String fileNameLowerCase = fileName.toLowerCase();
            // The name is the fallback when the MIME type is null or did not match.
            Optional<String> hasExtension = EXTENSIONS.stream().filter(e -> fileNameLowerCase.endsWith("." + e)).findAny();
            if (hasExtension.isPresent()) {
                return true;
            }
        }
        return false;
    }
}
