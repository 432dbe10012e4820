package com.inet.helpdesk.core.attachmentdisplay;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provider to get the display content of an attachment.
 * There are different types to display attachments like as image or as text.
 * For text it is possible to get the content as plaintext or html.
 */
@InternalApi
public interface AttachmentDisplayProvider
{


    /**
     * Icon should be displayed on components
     */
    public static final String DISPLAYTYPE_UNKNOWN = "unknown";

    /**
     * Display an image
     */
    public static final String DISPLAYTYPE_IMAGE = "image";

    /**
     * Display a video
     */
    public static final String DISPLAYTYPE_VIDEO = "video";

    /**
     * Display as plaintext
     */
    public static final String DISPLAYTYPE_PLAINTEXT = "plaintext";

    /**
     * Display as sanitized html
     */
    public static final String DISPLAYTYPE_HTMLTEXT = "htmltext";

    /**
     * Display a thumbnail, this is a minimal preview
     */
    public static final String DISPLAYTYPE_THUMBNAIL = "thumbnail";

    /**
     * To display a vCard
     */
    public static final String DISPLAYTYPE_VCARD = "vcard";
    
    /**
     * To display a Calendar
     */
    public static final String DISPLAYTYPE_CALENDAR = "calendar";

    /**
     * To display a PDF
     */
    public static final String DISPLAYTYPE_PDF = "pdf";

    /**
     * To display a ZIP
     */
    public static final String DISPLAYTYPE_ZIP = "zip";


    /**
     * Get A Displaytype the provider support.
     *
     * @return the displaytype as id
     */
    @Nonnull String getType();

    /**
     * Read the source for a specific displaytype
     *
     * @param type the Type to be loaded, must be supported from the provider
     * @param attachment the attachment to be read
     * @return the source/pageview as String
     */
    @Nullable String getSourceOrContent( String type, AttachmentRow attachment );

    /**
     * Check it the Provider can handle an instant pageview for a specific attachment
     * 
     * @param type id of the type to prevent checking all possible ones
     * @param attachment the filedata to be checked
     * @return true if the provider can load the pageview directly 
     */
    boolean isResponsible( String type, AttachmentRow attachment );

    /**
     * Check if the source or content is json serialized.
     *
     * @return true if json serialized
     */
    default boolean isJsonSerializedSource()
    {
        // Default false: getSourceOrContent returns plain content rather than JSON. Providers
        // whose source is JSON must override this.
        return false;
    }

    /**
     * Get the content of the attachment as a string to be used in a editor.
     * 
     * @param attachment the attachment
     * @return the content to be edited
     */
    default @Nullable String getEditableContent( AttachmentRow attachment )
    {
        // Providers that do not override this offer no editable content and return null.
        return null;
    }
}
