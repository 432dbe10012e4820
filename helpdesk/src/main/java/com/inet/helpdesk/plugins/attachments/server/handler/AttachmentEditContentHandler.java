/*
 * Serves the remote call "attachments.editcontent", which returns the editable text of one
 * attachment. invoke first requires a logged-in user, then resolveAttachment turns the request's
 * path into an attachment row. findDisplayProvider then picks a display provider for the file's
 * MIME type, and that provider's editable content is wrapped in the response. resolveAttachment
 * strips any query part and URL-decodes the path before building a key. It checks write permission
 * and returns a row only when both the file record and the stored file exist. Each failure reaches
 * the caller as an IOException with a short message.
 */
package com.inet.helpdesk.plugins.attachments.server.handler;

import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.core.attachmentdisplay.AttachmentDisplayProvider;
import com.inet.helpdesk.plugins.attachments.server.AttachmentDAO;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentFileRow;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentFilePathBuilder;
import com.inet.helpdesk.plugins.attachments.shared.model.AttachmentKey;
import com.inet.http.utils.MimeTypes;
import com.inet.lib.util.EncodingFunctions;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Service method that returns the editable content of an attachment.
 */
public class AttachmentEditContentHandler
        extends ServiceMethod<AttachmentEditContentRequest, AttachmentEditContentResponse> // NOSONAR
{

    /**
     * Used twice per lookup: first for the file record of a key, then for the attachment row
     * itself.
     */
    private final AttachmentDAO            attachmentDAO;

    /**
    * Creates a new instance.
    *
    * @param attachmentDAO
    *            the DAO used to look up attachments
    */
    public AttachmentEditContentHandler( @Nonnull AttachmentDAO attachmentDAO )
    {
        this.attachmentDAO = attachmentDAO;
    }

    @Override
    public AttachmentEditContentResponse invoke( @Nonnull HttpServletRequest req,
                                                 @Nonnull HttpServletResponse resp,
                                                 AttachmentEditContentRequest input )
            throws IOException
    {
        // Checked before anything else, so the permission check inside resolveAttachment always
        // receives a non-null account.
        if (UserManager.getInstance().getCurrentUserAccount() == null)
        {
            throw new IOException("Login required.");
        }

        // A null result covers a missing path, a malformed path, a missing file record and a
        // missing stored file, and all of them are reported as the same message.
        AttachmentRow attachmentRow = resolveAttachment(input);
        if (attachmentRow == null)
        {
            throw new IOException("Attachment not found.");
        }

        AttachmentDisplayProvider provider = findDisplayProvider(attachmentRow);
        if (provider == null)
        {
            throw new IOException("Attachment not displayable.");
        }

        String result = provider.getEditableContent(attachmentRow);
        // Blank content counts as unavailable, so a provider returning "   " fails just like one
        // returning null.
        if (result == null || result.isBlank())
        {
            throw new IOException("Attachment edit content unavailable.");
        }
        return new AttachmentEditContentResponse(result);
    }

    @Override
    public String getMethodName()
    {
        return "attachments.editcontent";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    private @Nullable AttachmentRow resolveAttachment( @Nonnull AttachmentEditContentRequest request )
            throws IOException
    {
        AttachmentKey key;
        try
        {
            String attachment = request.getAttachmentPath();
            if (attachment == null)
            {
                return null;
            }
            // Drops a query part, e.g. "x.txt?download=1" becomes "x.txt", before decoding so that
            // the query is never taken as part of the file name.
            int parameterIndex = attachment.indexOf('?');
            if (parameterIndex >= 0)
            {
                attachment = attachment.substring(0, parameterIndex);
            }
            attachment = EncodingFunctions.decodeUrlPath(attachment);
            // An IllegalArgumentException from decoding or from this conversion marks a malformed
            // path and yields null, which invoke reports as not found.
            key = AttachmentFilePathBuilder.convertRestfulPathToKey(attachment);
        }
        catch (IllegalArgumentException e)
        {
            return null;
        }

        // Placed outside both try blocks, so whatever the permission check throws propagates as is
        // instead of being turned into "not found" or wrapped.
        key.getType().checkWritePermission(UserManager.getInstance().getCurrentUserAccount(), key);

        try
        {
            AttachmentFileRow attachmentFileRow = this.attachmentDAO.getAttachmentFile(key);
            if (attachmentFileRow == null)
            {
                return null;
            }
            // A file record alone is not enough: the stored entry must also exist, otherwise the
            // provider would have nothing to read.
            PersistenceEntry entry = AppDataLocation.getAttachmentFile(attachmentFileRow.getFilePath());
            if (entry == null || !entry.exists())
            {
                return null;
            }
            // The row is fetched by the same key only after its stored file has been confirmed.
            return this.attachmentDAO.getAttachment(key);
        }
        catch (Exception ex)
        {
            // Storage or DAO errors are wrapped as IOException, while missing data returns null
            // instead.
            throw new IOException(ex);
        }
    }

    private static @Nullable AttachmentDisplayProvider findDisplayProvider( @Nonnull AttachmentRow attachmentRow )
    {
        // The MIME type is derived from the file name alone, not from the content.
        String contentType = MimeTypes.getMimeType(attachmentRow.getFileName());
        List<@Nonnull AttachmentDisplayProvider> providers = ServerPluginManager.getInstance()
                                                                                .get(AttachmentDisplayProvider.class);
        Optional<@Nonnull AttachmentDisplayProvider> providerOpt;
        // The first provider that declares itself responsible wins, so the order of the plugin
        // manager's list decides between overlapping providers.
        providerOpt = providers.stream().filter(p -> p.isResponsible(contentType, attachmentRow)).findFirst();
        if (providerOpt.isEmpty())
        {
            return null;
        }
        return providerOpt.get();
    }

}
