/*
 * JSON request data for removing an attachment, filled only by deserialization through the private
 * constructor and read through getters. It carries the asset GUID, the integer owner id and the
 * file name.
 */
package com.inet.helpdesk.plugins.inventory.client.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * The parameter data for delete an attachment.
 */
@JsonData
public class DeleteAttachmentRequest
{
    private GUID assetId;

    private int ownerId;

    private String filename;

    /**
     * For JSON serialization
     */
    private DeleteAttachmentRequest()
    {
    }

    public GUID getAssetId()
    {
        return assetId;
    }

    public String getFilename()
    {
        return filename;
    }

    public int getOwnerId()
    {
        return ownerId;
    }

}
