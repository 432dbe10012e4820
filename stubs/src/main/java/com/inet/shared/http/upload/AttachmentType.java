// Stand-in for the platform's types of uploaded attachments, written from the program's calls; not the maker's code.
package com.inet.shared.http.upload;

/**
 * The kinds of uploaded files.
 */
public enum AttachmentType {
    /** Not known. */
    Unknown,
    /** A file attached to a text. */
    Attachment,
    /** An image shown inside a text. */
    EmbeddedImage,
    /** An image of a signature. */
    Signature
}
