/*
 * Reads a MimeMessage once in the constructor and copies out everything later needed: the decoded
 * subject, display strings for From, To and Cc, the text body with its HTML flag, the send time,
 * and each attachment part written to a per-message folder under the attachments temp directory.
 * Because the data is copied out, the MimeMessage object can be released afterwards. getResult
 * then packages these values into a MimeMessageContent, describing each stored file as a Temp
 * attachment. Address strings come from the parsed addresses, or from the raw header lines when
 * parsing throws. For HTML bodies, image references are rewritten only after all files are
 * written.
 */
package com.inet.helpdesk.plugins.attachments.server;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.data.TempDirectory;
import com.inet.helpdesk.plugins.attachments.server.mail.ImageReferenceReplacer;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.plugins.attachments.shared.MimeMessageContent;
import com.inet.helpdesk.plugins.attachments.shared.util.FileWriter;
import com.inet.helpdesk.plugins.attachments.shared.util.FileWriterFactory;
import com.inet.helpdesk.shared.util.UtilityFunctions;
import com.inet.logging.Logger;
import com.inet.mail.api.AttachedFile;
import com.inet.mail.api.MailAttachmentUtilities;
import com.inet.mail.api.MailEncodingUtilities;
import com.inet.mail.api.PartHandler;

import jakarta.mail.Address;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Part;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * Hilfs-Bean für MimeMessages. Vorhandene Attachments werden auf dem Server abgespeichert. Somit
 * ist man in der Lage das MimeMessages Objekt frei zu geben.
 */
@InternalApi
public class MessageMim {

    /**
     * Nimmt den From-Parameter einer Mim-Message auf
     */
    public static final String FROM = "From";

    /**
     * Nimmt den CC-Parameter einer Mim-Message auf
     */
    public static final String CC = "Cc";

    /**
     * Nimmt den TO-Parameter einer Mim-Message auf
     */
    public static final String TO = "To";

    private String subject;

    private String textBody;

    private String fromDisplay;

    private String toDisplay;

    private String ccDisplay;

    private boolean ishtml = false;

    /**
     * Stays null when the message yields no parts at all; getAttachments then returns null instead
     * of an empty list.
     */
    private Vector<AttachedFile> allFiles;

    /**
     * Sent time in milliseconds since the epoch; 0 means the message had no sent date or reading
     * it failed, and getAttachments then falls back to the current time.
     */
    private long sendDate = 0;

    /**
     * Per-message folder ATTACHMENTS_TEMP/uniquePrefix; null when the message has no parts.
     */
    private Path tempAttachmentsDir;

    private final Logger logger;

    /**
     * @param msg          die mim-message
     * @param uniquePrefix Prefix für Attachmentpfad pro e-mail
     * @param logger       Logger für Exceptions
     * @throws Exception wird weiter gereicht
     */
    public MessageMim(MimeMessage msg, String uniquePrefix, Logger logger) throws Exception {

        this.logger = logger;
        subject = MailEncodingUtilities.tryEncoding(msg.getSubject(), true, false);
        // A null recipient type makes getAddress read the From addresses; the header name is only
        // used by the raw-header fallback.
        fromDisplay = getAddress(msg, null, FROM);
        toDisplay = getAddress(msg, Message.RecipientType.TO, TO);
        ccDisplay = getAddress(msg, Message.RecipientType.CC, CC);
        ArrayList<PartHandler> listOfParts = new ArrayList<>();
        MailAttachmentUtilities.fetchParts(msg, listOfParts, false);
        // Each part is checked against the full list and the index of its predecessor, which is -1
        // for the first part.
        for (int i = 0; i < listOfParts.size(); i++) {
            listOfParts.get(i).checkPart(listOfParts, i - 1);
        }
        PartHandler textPart = PartHandler.getTextBodyPart(listOfParts);
        ishtml = textPart.isHtmlPart();
        Exception fehler = null;
        try {
            // An unknown charset raises UnsupportedEncodingException. For a utf-7 content type the
            // raw part bytes are written out and decoded by hand; any other charset is recorded as
            // the error.
            textBody = (String)textPart.getPart().getContent();
        } catch (UnsupportedEncodingException ex) {
            if (textPart.getContentTyp().indexOf("utf-7") > -1) {
                try {
                    ByteArrayOutputStream bao = new ByteArrayOutputStream();
                    textPart.getPart().writeTo(bao);

                    textBody = MailEncodingUtilities.decodeUTF7(bao.toByteArray(), ishtml);
                } catch (UnsupportedEncodingException innerex) {
                    fehler = innerex;
                }
            } else {
                fehler = ex;
            }
        }
        // A failure while reading the sent date is only logged, so it cannot abort construction;
        // sendDate then stays 0.
        try {
            Date sentDate = msg.getSentDate();
            if (sentDate != null) {
                this.sendDate = sentDate.getTime();
            }
        } catch (Exception ex) {
            logger.error(ex);
        }
        // If decoding failed, the stack trace of that error becomes the plain-text body, so the
        // result still shows something instead of the constructor throwing.
        if (fehler != null) {
            textBody = UtilityFunctions.stack2string(fehler);
            ishtml = false;
        }

        String aknowledgeString = null;
        if (listOfParts.size() > 0) {

            tempAttachmentsDir = TempDirectory.ATTACHMENTS_TEMP.resolve(uniquePrefix);

            allFiles = new Vector<>();

            for (int i = 0; i < listOfParts.size(); i++) {
                PartHandler part = listOfParts.get(i);
                String end = part.getFileExtention();
                String fileN = part.getFileName();

                // Parts with a .pif or .scr extension are skipped entirely: they are never written
                // to disk and never listed.
                if (!".pif".equalsIgnoreCase(end) && !".scr".equalsIgnoreCase(end)) {
                    // getFileName also receives the files kept so far, so later parts are named
                    // with the earlier ones in view.
                    AttachedFile anlage = new AttachedFile(MailAttachmentUtilities.getFileName(fileN, end, allFiles));
                    anlage.setLocation(part.getContentLocation());
                    anlage.setContentID(part.getContentID());
                    setFile(anlage.getFileName(), tempAttachmentsDir, anlage);

                    // A part that offers a content string is written as that string's bytes in the
                    // platform default charset. It is kept only if the file exists afterwards,
                    // because writeToFile deletes the file when writing fails.
                    if (part.getPartContentString() != null) {
                        writeToFile(anlage.getFile(), part.getPartContentString().getBytes());
                        if (anlage.getFile().exists()) {
                            allFiles.add(anlage);
                        }
                    } else if (writePartToFile(anlage.getFile(), part.getPart())) {
                        allFiles.add(anlage);
                    } else {
                        // Only the name of the first part that could not be streamed to disk is
                        // remembered; later failures leave it unchanged.
                        if (aknowledgeString == null) {
                            aknowledgeString = "Attachment " + fileN;
                        }
                    }
                }
            }
        }

        // Image references are replaced only for HTML bodies and only when parts were processed,
        // so every referenced file is already on disk.
        if (ishtml) {
            if (allFiles != null) {
                // alle Bilder in der html existieren nun auf dem Server, deshalb müssen
                // die referenzen in der HTML geändert werden
                textBody = ImageReferenceReplacer.replaceImageSources(allFiles, textBody, null);
            }
        }
    }

    public Path getTempAttachmentsDir() {
        return tempAttachmentsDir;
    }

    /**
     * Builds a new MimeMessageContent on each call. The attachment list is null when the message
     * had no parts.
     */
    public MimeMessageContent getResult() {
        MimeMessageContent result = new MimeMessageContent();
        result.setSubject(subject);
        result.setSender(fromDisplay);
        result.setReceiver(toDisplay);
        result.setCc(ccDisplay);
        result.setText(textBody);
        result.setHtml(ishtml);
        result.setSendTime(sendDate);
        result.setAttachmentList(getAttachments());
        return result;
    }

    /**
     * Each kept file becomes a Temp description. Its path is the encoded "/Attachments/..." name,
     * and its size is read from disk at call time, so a file removed in the meantime reports 0.
     */
    private List<AttachmentDescription> getAttachments() {
        // liste der Attachments erzeugen

        if (allFiles == null) {
            // keine attachments
            return null;
        }
        List<AttachmentDescription> attachments = new ArrayList<>();
        for (AttachedFile file : allFiles) {
            AttachmentDescription attachment = new AttachmentDescription();

            attachment.setAttachmentType(AttachmentOwnerType.Temp);

            String path = encode(file.getFileName());
            attachment.setFilePath(path);
            attachment.setPrefixedNameWithExtension(file.getFile().getName());
            attachment.setLastModified(sendDate>0 ? sendDate : System.currentTimeMillis());
            attachment.setFilesize(file.getFile().length());
            attachments.add(attachment);

        }
        return attachments;
    }

    /**
     * Cut out everything except local path.
     *
     * @param in Path to encode.
     * @return URI reference.
     */
    protected static String encode(String in) {
        in = in.replace('\\', '/');
        try {
            String u = new URI("http", "localhost", in, null).toASCIIString();
            in = u.substring(u.indexOf("localhost") + "localhost".length());
        } catch (URISyntaxException ex) {
            // nothing to do
        }
        return in;
    }

    /**
     * Streams the part through the shared FileWriter. On any exception the partial file is
     * deleted, the error is logged and false is returned; otherwise the result is true.
     */
    private boolean writePartToFile(File file, Part p) {

        InputStream is = null;
        boolean erfolg = true;

        try {
            is = p.getInputStream();

            FileWriter fileWriter = FileWriterFactory.getInstance().getFileWriterInstance();
            fileWriter.writeStreamToFile(file, is, null);

        } catch (Exception e) {
            erfolg = false;

            try {
                file.delete();
            } catch (Throwable je) {
            }

            logger.error(e);

        } finally {
            try {
                is.close();
            } catch (Throwable je) {
            }
        }
        return erfolg;
    }

    /**
     * Failures are not reported to the caller. The file is deleted and the error logged, so
     * callers detect failure by checking whether the file exists.
     */
    private void writeToFile(File file, final byte[] content) {

        try {
            FileWriter fileWriter = FileWriterFactory.getInstance().getFileWriterInstance();
            fileWriter.writeContentToFile(file, content);
        } catch (Exception ex) {
            file.delete();
            logger.error(ex);
        }

    }

    /**
     * Ensures subDir exists; a failure to create it is only logged. The file name is then cut back
     * to what follows its last backslash, normalized, and resolved inside subDir. The stored name
     * is the path relative to the parent of ATTACHMENTS_TEMP, prefixed with "/Attachments/" and
     * using forward slashes. For example, "C:\\docs\\a.txt" becomes "a.txt" before normalizing. A
     * name whose only backslash is at index 0 is not cut.
     */
    private void setFile(String name, Path subDir, AttachedFile anlage) {

        if (!Files.exists(subDir)) {
            // neues Verzeichnis anlegen

            try {
                Files.createDirectories(subDir);
            } catch (IOException ex) {
                logger.error(ex);
            }
        }

        if (name.indexOf('\\') > 0) {
            // mitgelieferter Nachname enthält bereits Pfad
            // werden nicht mehr beachtet, da es u.U. nicht beschreibbare Bereiche sein können

            name = name.substring(name.lastIndexOf('\\') + 1);
        }

        name = MailAttachmentUtilities.normalisiertenFileName(name);
        Path f = subDir.resolve(name);

        File file = f.toFile();

        f = TempDirectory.ATTACHMENTS_TEMP.getParent().relativize(f);

        anlage.setFileName("/Attachments/" + f.toString().replace('\\', '/'));
        anlage.setFile(file);
    }

    /**
     * Returns an empty string when there are no addresses. A part that is not an InternetAddress
     * stops the loop: the addresses appended so far are kept and the error is logged. If reading
     * the addresses itself throws, the raw header lines are parsed instead.
     */
    private String getAddress(MimeMessage msg, Message.RecipientType recipients, String headerline) {
        Address[] addrs = null;
        StringBuilder builder = new StringBuilder();
        try {
            if (recipients == null) {
                addrs = msg.getFrom();
            } else {
                addrs = msg.getRecipients(recipients);
            }
            if (addrs != null) {
                try {
                    for (int i = 0; i < addrs.length; i++) {
                        InternetAddress address = (InternetAddress)addrs[i];
                        addAddress(address.getAddress(), address.getPersonal(), builder);
                    }
                } catch (Exception innere) {
                    logger.error(innere);
                }
            }
        } catch (Exception ex) {
            try {
                getDisplayAddressesFromHeader(msg, headerline, builder, logger);
            } catch (Exception innere) {
                logger.error(innere);
            }
        }
        return builder.toString();
    }

    private static void getDisplayAddressesFromHeader(Message msg, String headerName, StringBuilder builder, Logger logger) throws MessagingException {
        // A missing header is only logged at debug level and adds nothing to the builder.
        String[] headerArray = msg.getHeader(headerName);

        if (headerArray == null) {
            logger.debug("No result for: getHeader(\"" + headerName + "\")");
        } else {
            for (String element : headerArray) {
                String[] headerLine = splitAddress(element.trim());

                addAddress(headerLine[0], headerLine[1], builder);
            }
        }
    }

    private static String[] splitAddress(String address) {
        String[] result = new String[2];
        int start = address.indexOf('<');

        if (start > -1 && address.endsWith(">")) {
            result[0] = address.substring(start + 1, address.length() - 1);

            if (start > 0) {
                result[1] = MailEncodingUtilities.tryEncoding(address.substring(0, start), true, false);
            }
        } else {
            if (address.indexOf('\"') == -1 && address.indexOf('@') > -1) {
                result[0] = address;
            }
        }

        return result;
    }

    private static void addAddress(String addressString, String personalString, StringBuilder builder) {
        if (addressString == null || addressString.length() == 0) {
            return;
        }

        int pos = addressString.lastIndexOf("_CN=");
        if (pos > -1) {
            addressString = addressString.substring(pos + 4);
        }

        if (builder.length() > 0) {
            builder.append(';');
        }
        // jetzt wieder mit dquote
        if (personalString == null || personalString.trim().length() == 0) {
            builder.append('<').append(addressString).append('>');
        } else {
            builder.append('"').append(personalString).append("\" <").append(addressString).append('>');
        }
    }
}
