package com.inet.helpdesk.plugins.ticketlist.api;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;

/**
 * Interface to a provider that can handle the display of an attachment on the client.
 *
 * The returned metadata is then transferred to the client and need to match the assigned ui component.
 */
@InternalApi
public interface AttachmentDisplayProvider
{

    /**
     * Determine such the evaluation of the result.
     * Show unknown icon and only download option.
     */
    public static final String DISPLAYTYPE_UNKNOWN = "unknown";

    /** The result will contain the private attachment path to open the content within an IMG tag. */
    public static final String DISPLAYTYPE_IMAGE = "image";

    /**
     * The result will contain the private attachment path to open the content within an VIDEO tag.
     * If the content type is not supported by the used browse, it will not assigned to this display type.
     */
    public static final String DISPLAYTYPE_VIDEO = "video";

    /** The result will contain the text content from attachment result. */
    public static final String DISPLAYTYPE_PLAINTEXT = "plaintext";

    /** The result will contain the html content from attachment result. */
    public static final String DISPLAYTYPE_HTMLTEXT = "htmltext";

    /**  The result will contain a data url of the thumbnail image from attachment result. */
    public static final String DISPLAYTYPE_THUMBNAIL = "thumbnail";

    /**  The result will contain the parsed vcard content from attachment result. */
    public static final String DISPLAYTYPE_VCARD = "vcard";

    /**  The result will contain the parsed calendar content from the attachment result. */
    public static final String DISPLAYTYPE_CALENDAR = "calendar";

    /**  The result will contain the private path to open the attachment content within an embed tag or a pdf.js frame. */
    public static final String DISPLAYTYPE_PDF = "pdf";

    /** Show file list. */
    public static final String DISPLAYTYPE_ZIP = "zip";

    /**
     * Return the strategy type for the current display mode.
     * The result of {@link #getSourceOrContent(String, AttachmentRow)} depends on this display type.
     * @return the display type, which should be one of the <code>DISPLAYTYPE_...</code> constants.
     */
    public String getType();

    /**
     * Return the source or the content to display the attachment.
     * @param mimeType the received mime type of the submitted file content
     * @param attachment the attachment model that can be used for internal checks on already existing file content
     * @return a source url or the calculated text content.
     */
    public String getSourceOrContent( String mimeType, AttachmentRow attachment );


    /**
     * Determine if this instance can handle the <code>mimeType</code>.
     * @param mimeType the received mime type of the submitted file content
     * @param attachment the attachment model that can be used for internal checks on already existing file content
     * @return true if can handle the type, otherwise false
     */
    public boolean isResponsible( String mimeType, AttachmentRow attachment );

    /**
     * Return if the getSourceOrContent returns a json string or an object.
     * @return true if is a json string otherwise false
     */
    default boolean isJsonSerializedSource()
    {
        // Defaults to false, so the string from getSourceOrContent goes to the client as it is. An
        // implementation that returns already serialized json, as the calendar provider does, must
        // override this and return true. Otherwise the client treats the json text as plain
        // content and not as a structured object. The display type from getType and this flag
        // together tell the client how to read the returned string.
        return false;
    }
}
