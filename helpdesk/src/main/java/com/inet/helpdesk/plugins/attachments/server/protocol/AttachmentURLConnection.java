/*
 * Resolves an attachment URL to a readable stream. The constructor decodes the URL path and turns
 * it into an attachment key, using either the RESTful or the old ticket-attachment format. It then
 * checks the current user's permission and asks the DAO for the stored file row, which it maps to
 * a file under the application data location. If any of that throws IllegalArgumentException, a
 * path under the temporary attachments directory is accepted instead. Failures are kept in a field
 * and thrown by connect(), which opens the stream once and marks the connection as connected.
 */
package com.inet.helpdesk.plugins.attachments.server.protocol;

import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.core.data.FileContainer;
import com.inet.helpdesk.core.data.TempDirectory;
import com.inet.helpdesk.plugins.attachments.server.AttachmentDAO;
import com.inet.helpdesk.plugins.attachments.server.AttachmentsServerPlugin;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentFileRow;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentFilePathBuilder;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.plugins.attachments.shared.model.AttachmentKey;
import com.inet.http.utils.MimeTypes;
import com.inet.persistence.PersistenceEntry;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.sql.SQLException;

/**
 * Class used to get all needed information from given URL and this information is used to create connection to read data from URL.
 */
public class AttachmentURLConnection extends URLConnection {

    private final URL url;
    private final FileContainer fileContainer;
    private final AttachmentDAO attachmentDAO;
    private InputStream input;
    /**
     * Set during construction when the file cannot be resolved, in which case fileContainer is
     * null; connect() rethrows it.
     */
    private IOException exception;
    private String contentType;

    /**
     * Create new UrlConnection with extracted data for Attachment Connection.
     * 
     * @param url a given url
     * @param attachmentDAO needed to get attachment data
     */
    protected AttachmentURLConnection(URL url, AttachmentDAO attachmentDAO) {
        super(url);
        this.url = url;
        this.attachmentDAO = attachmentDAO;

        // Lookup and permission check run here, so they happen when the connection is opened, not
        // later in connect().
        FileContainer fileContainer = extractFileFromUrl();

        // Content type comes only from the URL's file name, so it is known even when the lookup
        // fails.
        contentType = MimeTypes.getMimeType(url.getFile());

        this.fileContainer = fileContainer;

    }

    /**
     * Extract data for LazyStream of attachment.
     * 
     * @return a FileContainer to get attachment InputStream
     */
    private FileContainer extractFileFromUrl()
    {
        String path = this.url.getPath();

        PersistenceEntry file = null;
        // The leading slash is dropped so the path matches the key formats and the
        // temporary-directory prefix test.
        if(path.startsWith("/")) {
            path = path.substring(1);
        }

        try {
            // On a decoding error the error is logged and the undecoded path is used.
            path = URLDecoder.decode(path, "utf-8");
        } catch (UnsupportedEncodingException e) {
            AttachmentsServerPlugin.LOGGER.error(e);
        }

        try {
            AttachmentKey key;
            if(AttachmentFilePathBuilder.isRestfulPath(path)) {
                key = AttachmentFilePathBuilder.convertRestfulPathToKey(path);
            } else {
                key = AttachmentFilePathBuilder.convertOldPathToKey(path, AttachmentOwnerType.TicketAttachment);
            }

            UserAccount currentUser = UserManager.getInstance().getCurrentUserAccount();
            // The permission is checked before the DAO is queried.
            key.getType().checkPermission(currentUser, key);

            AttachmentFileRow attachmentFileRow;
            try {
                attachmentFileRow = this.attachmentDAO.getAttachmentFile(key);
            } catch (SQLException e) {
                AttachmentsServerPlugin.LOGGER.error(e);
                exception = new IOException(e);
                return null;
            }
            if(attachmentFileRow == null) {
                AttachmentsServerPlugin.LOGGER.warn("Attachment not found for path " + path);
                exception = new IOException("Attachment not found for path " + path);
                return null;
            }

            // Directory path plus checksum plus length, for example "/d/" with checksum "c1" and
            // length 42 gives "/d/c142".
            String realFilePath = attachmentFileRow.getFilePath();
            file = AppDataLocation.getAttachmentFile(realFilePath);

            return new FileContainer(file);
        } catch (IllegalArgumentException exc) {
            // Fallback for paths that are not attachment keys, for example
            // "Attachments_Temp/a.png" becomes "a.png" inside the temporary attachments directory.
            String tempMimeAttDirPrefix = "Attachments_Temp";
            if(path.startsWith(tempMimeAttDirPrefix)) {
                path = path.substring(tempMimeAttDirPrefix.length());

                if(path.startsWith(File.separator) || path.startsWith("/")) {
                    path = path.substring(1);
                }

                // Resolved before canonicalising, so ".." segments are only caught by the prefix
                // check below.
                final File tempFile = TempDirectory.ATTACHMENTS_TEMP.resolve(path).toFile();

                try {
                    File attachmentTempDir = TempDirectory.ATTACHMENTS_TEMP.toFile().getCanonicalFile();

                    // reject paths that leave the temporary attachments directory
                    if(!tempFile.getCanonicalFile().toPath().startsWith(attachmentTempDir.toPath())) {
                        exception = new IOException("not allowed path " + path);
                        return null;
                    }
                } catch (IOException e) {
                    exception = e;
                    return null;
                }
                // The supplier opens the file only when connect() asks for the stream.
                return new FileContainer(tempFile.getName(), path, () -> new FileInputStream(tempFile));
            }

            exception = new IOException("no file at path " + path);
            return null;
        }
    }

    @Override
    public void connect() throws IOException {
        if (this.connected) {
            return;
        }
        // Checked before fileContainer is used, since fileContainer is null whenever an exception
        // was recorded.
        if (exception != null) {
            throw exception;
        }
        this.input = fileContainer.getInputStream();
        if (input != null) {
            this.connected = true;
            return;
        }
        // Stored so that later calls fail with the same exception.
        exception = new IOException("no file at path " + fileContainer.getPath());
        throw exception;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        connect();
        return this.input;
    }

    @Override
    public String getHeaderField(String name)
    {
        // Header lookups cannot throw, so connect failures are swallowed and the content type is
        // still returned.
        try {
            connect();
        } catch (IOException e) {
            // header-call have no exception
        }

        if("content-type".equalsIgnoreCase(name)) {
            return contentType;
        }
        return super.getHeaderField(name);
    }
}
