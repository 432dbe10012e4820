/*
 * Turns one UnrelatedAttachmentData into a preview row for the maintenance plugin. The row's title
 * is the file name, its details are localized pairs for type, size and an optional last-modified
 * time, and its icon URL is built from the file extension. Dates and sizes are formatted with the
 * client locale of the current thread.
 */
package com.inet.helpdesk.plugins.attachments.server.datacare;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.plugins.attachments.server.AttachmentsServerPlugin;
import com.inet.helpdesk.plugins.maintenance.server.datacare.api.PreviewEntry;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.objects.FileSizeObject;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Offers generating a PreviewEntry from an UnrelatedAttachmentData object as required by the maintenance plugin
 * 
 */
@JsonData
public class AttachmentPreviewEntry extends PreviewEntry<UnrelatedAttachmentData> {

    @Override
    public AttachmentPreviewEntry from(UnrelatedAttachmentData value) throws ServerDataException {
        // A fresh entry is built and returned instead of filling this instance, so the object this
        // is called on only serves as a factory and callers must use the returned value.
        AttachmentPreviewEntry entry = new AttachmentPreviewEntry();

        entry.setTitle(value.getFileName());

        ArrayList<LocalizedKey> details = new ArrayList<>();

        String attachmentTypeDisplayName = value.getAttachmentTypeDisplayName();
        // Without a supplied display name, the type string becomes part of a message key, e.g.
        // type "ticket" looks up "datacare.attachment.detail.type.ticket".
        if (attachmentTypeDisplayName == null) {
            String displayNameKey = "datacare.attachment.detail.type." + value.getAttachmentType();
            attachmentTypeDisplayName = AttachmentsServerPlugin.MSG.getMsg(displayNameKey);
        }
        details.add(
                new LocalizedKey(AttachmentsServerPlugin.MSG.getMsg("datacare.attachment.detail.type"), attachmentTypeDisplayName));

        details.add(new LocalizedKey(AttachmentsServerPlugin.MSG.getMsg("datacare.attachment.detail.size"),
                getReadableFilesize(value.getSize())));

        // Last-modified is optional and the detail is skipped when it is null, since
        // getReadableDate takes a primitive long and unboxing null would throw.
        if (value.getLastModified() != null)
            details.add(new LocalizedKey(AttachmentsServerPlugin.MSG.getMsg("datacare.attachment.detail.lastmodified"),
                    getReadableDate(value.getLastModified())));
        entry.setDetails(details);

        String ext = value.getFileName();
        
        // The extension keeps its dot: "report.pdf" yields ".pdf" and the icon
        // "images/mimetypebyname/file.pdf?size=64", while a name without a dot such as "README" is
        // kept whole, giving "fileREADME?size=64".
        int index = ext.lastIndexOf('.');
        if(index >= 0) {
            ext = ext.substring(index);
        }
        entry.setIcon("images/mimetypebyname/file" + ext + "?size=64");
        return entry;
    }

    private String getReadableDate(long lastModified) {
        // A new DateFormat is created on each call so it picks up the current thread's locale and
        // no instance is shared, as DateFormat is not thread-safe.
        DateFormat dateTimeInstance = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM,
                ClientLocale.getThreadLocale());
        return dateTimeInstance.format(new Date(lastModified));
    }

    private String getReadableFilesize(long size) {
        return new FileSizeObject(size, ClientLocale.getThreadLocale()).toString();
    }

}
