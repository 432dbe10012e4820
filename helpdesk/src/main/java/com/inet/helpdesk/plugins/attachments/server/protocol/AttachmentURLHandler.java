package com.inet.helpdesk.plugins.attachments.server.protocol;

import com.inet.helpdesk.plugins.attachments.server.AttachmentDAO;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * {@link URLStreamHandler} for the internal protocol for HelpDesk attachments.
 */
public class AttachmentURLHandler extends URLStreamHandler {

    /**
     * Shared by all handler instances; each connection gets the value set at the time it is
     * opened, or null if it was never set.
     */
    private static AttachmentDAO attachmentDAO;

    @Override
    protected URLConnection openConnection(URL u) throws IOException {
        return new AttachmentURLConnection(u, attachmentDAO);
    }

    /**
     * Sets the DAO used by connections opened by this handler.
     *
     * @param dao the DAO to use
     */
    public static void setAttachmentDAO(AttachmentDAO dao) {
        attachmentDAO = dao;
    }

}
