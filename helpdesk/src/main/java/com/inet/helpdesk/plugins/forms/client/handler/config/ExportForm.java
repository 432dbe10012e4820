/*
 * Serves the ticketforms.exportform request by streaming either one form as a .form download or a
 * whole folder of forms as a zip. handle picks the mode from the request parameters. The zip path
 * runs writeFullZip, then writeWidgetsToZip recursively, which writes each form through
 * writeWidgetData and each subfolder through writeFolderDataToZip. A single-element counter array
 * is passed down the recursion, so every entry in the archive counts against one entry limit. A
 * byte cap wraps the response beneath the zip stream.
 */
package com.inet.helpdesk.plugins.forms.client.handler.config;

import com.inet.helpdesk.plugins.forms.client.handler.AbstractTicketFormsHandler;
import com.inet.helpdesk.plugins.forms.server.FormsServerPlugin;
import com.inet.helpdesk.plugins.forms.server.api.FormsManager;
import com.inet.helpdesk.plugins.forms.server.api.model.FormDir;
import com.inet.helpdesk.plugins.forms.server.api.model.HDForm;
import com.inet.helpdesk.plugins.forms.server.archive.FormArchiveCodec;
import com.inet.helpdesk.plugins.forms.server.archive.FormArchiveLimits;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.io.FastBufferedOutputStream;
import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.usersorgroupsselection.UsersOrGroupsSelection;
import com.inet.remote.gui.modules.importexport.GenericExportHandler;
import com.inet.shared.servlet.ServletUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.FileNotFoundException;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nonnull;

public class ExportForm extends AbstractTicketFormsHandler<Void, Void>
                                                           implements GenericExportHandler<FormDir, HDForm> {

    /**
     * Entry and byte caps shared by every folder export; the byte cap is read once per zip in
     * writeFullZip and the entry cap on each checkEntryLimit call.
     */
    private static final FormArchiveLimits ARCHIVE_LIMITS = FormArchiveLimits.defaults();

    @Override
    public String getMethodName() {
        return "ticketforms.exportform";
    }

    @Override
    public Void handle(HttpServletRequest request, HttpServletResponse response, Void type) throws IOException {
        String id = request.getParameter("formid");
        String folder = request.getParameter("folderid");
        String includeBranch = request.getParameter("includesubfolder");
        // Only the case where both parameters are absent is rejected here; an empty formid with no
        // folderid falls through to the folder branch and exports the root folder.
        if (id == null && folder == null) {
            throw new ClientMessageException(
                    FormsServerPlugin.MSG_CLIENT.getMsg("forms.error.nosuchform", "-"),
                    new FileNotFoundException());
        }
        FormsManager manager = ServerPluginManager.getInstance()
                .getSingleInstance(FormsManager.class);
        // A non-empty formid takes precedence over folderid, so a request with both exports only
        // the form.
        if (id != null && !id.isEmpty()) {
            HDForm form = manager.getForm(GUID.valueOf(id));
            if (form == null) {
                throw new ClientMessageException(
                        FormsServerPlugin.MSG_CLIENT.getMsg("forms.error.nosuchform", id));
            }
            ServletUtils.setContentDisposition(response,
                    GenericExportHandler.filterString(form.getName()) + ".form", false);
            // Try-with-resources closes the buffered stream at the end, flushing the form bytes to
            // the response.
            try (FastBufferedOutputStream out = new FastBufferedOutputStream(response.getOutputStream())) {
                writeWidgetData(out, form);
            }
        } else {
            // Any value other than exactly "true", including null, exports only the forms directly
            // in the chosen folder.
            boolean withSubFolders = "true".equals(includeBranch);
            GUID rootFolderID = manager.getRootFolderID();
            // An empty folderid keeps the root folder, just like a missing one.
            if (folder != null && !folder.isEmpty()) {
                rootFolderID = GUID.valueOf(folder);
            }
            FormDir dir = manager.getFolder(rootFolderID);
            if (dir == null) {
                throw new ClientMessageException(
                        FormsServerPlugin.MSG_CLIENT.getMsg("forms.error.nosuchform",
                                "Folder " + rootFolderID),
                        new FileNotFoundException());
            }
            writeFullZip(response, "forms", dir, withSubFolders);
        }

        return null;
    }

    @Override
    public void writeFullZip(HttpServletResponse response, String name, @Nonnull FormDir dir,
                             boolean withSubFolders) throws IOException {
        // A null or empty folder name falls back to the given name, which handle passes as
        // "forms", giving forms.zip.
        String zipName = dir.getName() != null && !dir.getName().isEmpty()
                ? GenericExportHandler.filterString(dir.getName())
                : name;
        ServletUtils.setContentDisposition(response, zipName + ".zip", false);
        // Single-element array so that the recursive calls all update one shared count.
        int[] entries = new int[] { 0 };
        // The size cap sits between the zip and the response, so it measures compressed zip bytes
        // including headers; closing the zip at the end of the block writes the archive's central
        // directory.
        try (ZipOutputStream zip = new ZipOutputStream(
                new LimitedOutputStream(new FastBufferedOutputStream(response.getOutputStream()),
                        ARCHIVE_LIMITS.getMaxExportBytes()))) {
            writeWidgetsToZip(dir, "", zip, withSubFolders, entries);
        }
    }

    /**
     * Writes the forms of dir under the path prefix, then, if asked, each subfolder as a directory
     * entry plus its folder data and its forms; the recursion always includes deeper subfolders.
     */
    private void writeWidgetsToZip(FormDir dir, String path, ZipOutputStream zip, boolean withSubFolders,
                                   int[] entries) throws IOException {
        // Flushed after each form so its bytes land in the current entry before closeEntry; it is
        // left open here so the zip can take later entries.
        FastBufferedOutputStream bo = new FastBufferedOutputStream(zip);
        for (HDForm form : getWidgetsFromFolder(dir)) {
            checkEntryLimit(entries);
            // Entry name is the prefix plus the form id, such as "<formid>" at the root or
            // "<dirid>/<formid>" inside a subfolder.
            zip.putNextEntry(new ZipEntry(path + form.getId()));
            writeWidgetData(bo, form);
            bo.flush();
            zip.closeEntry();
        }
        if (!withSubFolders) {
            return;
        }
        for (FormDir subDir : getSubFoldersFromFolder(dir)) {
            // With path "" and a subfolder id X, subPath is "X/", and that folder's forms then
            // become "X/<formid>".
            String subPath = path + subDir.getId() + "/";
            checkEntryLimit(entries);
            zip.putNextEntry(new ZipEntry(subPath));
            zip.closeEntry();
            // One count covers the folder data written next, and a second is added below when
            // sharings exist, for the folder.sharings entry that writeFolderDataToZip adds.
            checkEntryLimit(entries);
            writeFolderDataToZip(zip, subDir, subPath);
            if (subDir.getSharings() != null) {
                checkEntryLimit(entries);
            }
            writeWidgetsToZip(subDir, subPath, zip, true, entries);
        }
    }

    /**
     * Counts one more zip entry and fails if the configured entry limit is exceeded.
     */
    private static void checkEntryLimit(int[] entries) throws IOException {
        // The count is incremented before the comparison, so with a limit of 3 the fourth call
        // throws; reaching exactly the limit is allowed.
        entries[0]++;
        if (entries[0] > ARCHIVE_LIMITS.getMaxEntries()) {
            throw new IOException("Form folder export contains too many entries");
        }
    }

    /**
     * Output stream that fails once more than the given number of bytes has been written.
     */
    private static final class LimitedOutputStream extends FilterOutputStream {

        private final long maximum;

        private long count;

        private LimitedOutputStream(OutputStream output, long maximum) {
            super(output);
            this.maximum = maximum;
        }

        @Override
        public void write(int value) throws IOException {
            check(1);
            super.write(value);
        }

        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException {
            check(length);
            // Writes straight to the wrapped stream, because FilterOutputStream's array write
            // would call write(int) once per byte and count every byte a second time.
            out.write(buffer, offset, length);
        }

        private void check(int length) throws IOException {
            // Comparing against maximum minus length keeps count plus length from overflowing;
            // with maximum 100 and count 90, a length of 10 passes and count becomes 100, while 11
            // throws. A negative length is rejected too.
            if (length < 0 || count > maximum - length) {
                throw new IOException("Form folder export exceeds configured size limit");
            }
            count += length;
        }

        @Override
        public void close() throws IOException {
            super.close();
        }
    }

    @Override
    public void writeFolderDataToZip(ZipOutputStream zip, FormDir dir, String path) throws IOException {
        // The default folder data comes first, then the sharings as JSON in folder.sharings under
        // the same path; a null sharing list adds no entry.
        GenericExportHandler.super.writeFolderDataToZip(zip, dir, path);
        List<UsersOrGroupsSelection.SelectedMember> sharings = dir.getSharings();
        if (sharings != null) {
            zip.putNextEntry(
                    new ZipEntry(path + "folder.sharings"));
            new Json().toJson(sharings, zip);
            zip.closeEntry();
        }
    }

    @Override
    public void writeWidgetData(OutputStream out, HDForm form) throws IOException {
        FormArchiveCodec.writeForm(out, form);
    }

    @Override
    public short getMethodType() {
        return 2;
    }

    @Override
    public List<HDForm> getWidgetsFromFolder(FormDir folder) {
        // Forms are looked up by folder id through the manager rather than read from the FormDir
        // object.
        return FormsManager.getInstance().listFormsInFolder(folder.getId());
    }

    @Override
    public @Nonnull List<@Nonnull FormDir> getSubFoldersFromFolder(FormDir folder) {
        // Subfolders are taken from the FormDir's own children, unlike the forms, which come from
        // the manager.
        return folder.getChildren();
    }
}
