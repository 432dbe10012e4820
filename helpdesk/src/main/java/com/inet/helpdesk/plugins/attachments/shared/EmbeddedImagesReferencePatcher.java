package com.inet.helpdesk.plugins.attachments.shared;

import com.inet.editor.HtmlConverter;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Util class for patching the path of embedded images in a html text.
 */
public class EmbeddedImagesReferencePatcher {

    /**
     * Replaces names of embedded attachments in img-src tags with their
     * respective RESTful path (if one was given, else leaves the src name as
     * is).
     * 
     * @param htmlText the text to replace the references in.
     * @param attNameToRestfulPath the map of name to new value. Must not be null.
     * @return a text whose attachment names have been patched with the RESTful path of the attachment.
     */
    public static String patchAttachmentNamesWithRestfulPaths( @Nonnull String htmlText, @Nonnull Map<String, String> attNameToRestfulPath ) {
        // All work is delegated to HtmlConverter. The @Nonnull annotations are not checked at
        // runtime here, so null handling is whatever that call does.
        return HtmlConverter.getCompactHtmlText( htmlText, attNameToRestfulPath );
    }
}
