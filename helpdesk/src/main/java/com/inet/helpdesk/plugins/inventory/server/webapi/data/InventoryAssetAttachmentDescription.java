/*
 * Turns a stored attachment row into the JSON attachment description served by the web API. It
 * passes the file name and last-modified time to the parent description, then adds the file size
 * and a URL-encoded RESTful path built from the attachment key.
 */
package com.inet.helpdesk.plugins.inventory.server.webapi.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentFilePathBuilder;
import com.inet.http.upload.AttachmentDescription;
import com.inet.lib.util.EncodingFunctions;

import io.swagger.v3.oas.annotations.media.Schema;

@JsonData
@Schema( description = "Description of an attachment associated with an inventory asset" )
public class InventoryAssetAttachmentDescription extends AttachmentDescription
{
    @Schema( description = "The size of the attachment file in bytes" )
    private long fileLength;

    @Schema( description = "The relative URL to access this attachment" )
    private String url;

    /**
     * Creates a new InventoryAssetAttachmentDescription based on an AttachmentRow
     *
     * @param attachment The attachment row containing the attachment information
     */
    public InventoryAssetAttachmentDescription( AttachmentRow attachment )
    {
        // The name and last-modified time come straight from the row, and null is passed as the
        // third parent argument.
        super( attachment.getFileName(), attachment.getLastModified(), null );
        // The RESTful path is URL-path encoded, so any characters in the key-derived path stay
        // valid inside a link.
        this.url = EncodingFunctions.encodeUrlPath( AttachmentFilePathBuilder.getRestfulPath(attachment.getAttachmentKey()) );
        this.fileLength = attachment.getFileLength();
    }
}
