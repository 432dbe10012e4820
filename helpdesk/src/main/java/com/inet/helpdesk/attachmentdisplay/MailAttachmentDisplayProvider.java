/*
 * Renders a stored mail attachment as one HTML page for preview, and deletes the per-session temp
 * folder when a session ends. getSourceOrContent finds the stored file by checksum and length and
 * parses it as a MIME message. MessageMim turns the message into a MimeMessageContent, giving it a
 * key that begins with the HTTP session id. From that content the method builds a header table
 * (sent, sender, to, cc, subject, attachments) followed by the message body. sessionDestroyed
 * removes TempDirectory.ATTACHMENTS_TEMP/<session id>, the same id that starts that key.
 * isResponsible limits this to mails up to 20 MB that are identified by MIME type or file
 * extension.
 */
package com.inet.helpdesk.attachmentdisplay;

import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.core.TicketTextFunctions;
import com.inet.helpdesk.core.attachmentdisplay.AttachmentDisplayProvider;
import com.inet.helpdesk.core.data.TempDirectory;
import com.inet.helpdesk.plugins.attachments.server.AttachmentService;
import com.inet.helpdesk.plugins.attachments.server.AttachmentsServerPlugin;
import com.inet.helpdesk.plugins.attachments.server.MessageMim;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentFileRow;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;
import com.inet.helpdesk.plugins.attachments.shared.MimeMessageContent;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.SessionStore;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.mail.api.BaseEmail;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ServerPluginManager;

import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import jakarta.servlet.http.HttpSessionEvent;
import jakarta.servlet.http.HttpSessionListener;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;

/**
 * Attachment preview for mails like EML, MIME etc.
 *
 */
public class MailAttachmentDisplayProvider implements AttachmentDisplayProvider, HttpSessionListener {

    /**
     * These MIME types are matched by isResponsible either exactly or when followed by ';' and
     * parameters.
     */
    private final static List<String> MIME_TYPES = Arrays.asList("message/rfc822");

    @Override
    public String getType() {
        return "htmltext";
    }

    @Override
    public String getSourceOrContent(String mimeType, AttachmentRow attachment) {
        // Everything below, including address parsing, runs inside one catch, so any failure ends
        // the whole rendering with null.
        try {
            // use the class loader of the mail API as context class loader
            Thread.currentThread().setContextClassLoader(BaseEmail.class.getClassLoader());

            StringBuilder sb = new StringBuilder();
            AttachmentService attService = ServerPluginManager.getInstance().getSingleInstance(AttachmentService.class);
            MimeMessageContent mimeMessageData = null;
            // The stored file is keyed by the checksum and length of the attachment. If no row or
            // no file exists, mimeMessageData stays null and only an empty page is inlined.
            AttachmentFileRow attachmentFile = attService.getAttachmentFile(attachment.getChecksum(), attachment.getFileLength());
            if (attachmentFile != null) {
                PersistenceEntry file = AppDataLocation.getAttachmentFile(attachmentFile.getFilePath());
                if (file.exists()) {
                    try (InputStream input = file.getInputStream()) {
                        // A null mail session is passed, because the message is only parsed from
                        // the stream and never sent.
                        MimeMessage mimeMessage = new MimeMessage(null, input);

                        // file name derived from checksum and file length
                        String fileName = AttachmentFileRow.getFileName(attachment.getChecksum(), attachment.getFileLength());

                        // The key passed here is the HTTP session id, a slash and the
                        // checksum-based file name. It needs a current HTTP session on this
                        // thread.
                        MessageMim mim = new MessageMim(mimeMessage, SessionStore.getHttpSession().getId() + "/" + fileName, AttachmentsServerPlugin.LOGGER);
                        mimeMessageData = mim.getResult();

                        // the contained attachments take the owner and step id of the mail attachment
                        if (mimeMessageData != null && mimeMessageData.getAttachmentList() != null) {
                            for (AttachmentDescription internalAttachment : mimeMessageData.getAttachmentList()) {
                                internalAttachment.setOwnerId(attachment.getOwnerId());
                                internalAttachment.setStepId(attachment.getStepId());
                            }
                        }
                    }
                }
            }

            // Each header row is written only when its value is present. A message with nothing
            // but a body therefore gets an empty table above its text.
            if (mimeMessageData != null) {
                sb.append("<html>");
                sb.append("<head>");
                sb.append("<style>");
                sb.append("table.messageheader {width: 100%; border-bottom: 1px solid black; margin-bottom: 30px;}");
                sb.append("table.messageheader td {width: 100%;}");
                sb.append("table.messageheader tr td:first-child {padding-right: 15px; font-weight: bold; width: 0%;}");
                sb.append("</style>");
                sb.append("</head>");
                sb.append("<body>");
                sb.append("<table class=\"messageheader\">");
                long sendTime = mimeMessageData.getSendTime();
                // A send time of zero or less counts as unknown, so no "sent" row is written. The
                // date is formatted at medium length in the client's thread locale.
                if (sendTime > 0) {
                    sb.append("<tr><td>").append(AttachmentDisplay.MSG.getMsg("mailtextattachmentdisplayprovider.sent")).append("</td><td>")
                        .append(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, ClientLocale.getThreadLocale()).format(new Date(sendTime)))
                        .append("</td></tr>");
                }
                String sender = mimeMessageData.getSender();
                if (!StringFunctions.isEmpty(sender)) {
                    // The address is rebuilt from its parts. With a personal name it becomes the
                    // name, a space and the address in angle brackets; without a name it is the
                    // bare address; with a name but an empty address it is the name alone. A
                    // malformed address throws and drops the whole preview.
                    InternetAddress senderAdress = new InternetAddress(sender);
                    sender = senderAdress.getAddress();
                    if (!StringFunctions.isEmpty(senderAdress.getPersonal())) {
                        if (!StringFunctions.isEmpty(sender)) {
                            sender = " <" + sender + ">";
                        }
                        sender = senderAdress.getPersonal() + sender;
                    }
                    sb.append("<tr><td>").append(AttachmentDisplay.MSG.getMsg("mailtextattachmentdisplayprovider.sender")).append("</td><td>")
                            .append(StringFunctions.encodeHTML(sender))
                            .append("</td></tr>");
                }
                String to = mimeMessageData.getReceiver();
                if (!StringFunctions.isEmpty(to)) {
                    StringBuilder mailBuilder = new StringBuilder();
                    // Receivers arrive separated by ';'. Each entry is parsed and formatted like
                    // the sender, entries that end up empty are dropped, and the rest are joined
                    // with ", ". The result is HTML-encoded as a whole.
                    String[] mails = to.split(";");
                    for (String mail : mails) {
                        InternetAddress mailAdress = new InternetAddress(mail);
                        mail = mailAdress.getAddress();
                        if (!StringFunctions.isEmpty(mailAdress.getPersonal())) {
                            if (!StringFunctions.isEmpty(mail)) {
                                mail = " <" + mail + ">";
                            }
                            mail = mailAdress.getPersonal() + mail;
                        }
                        if (!StringFunctions.isEmpty(mail)) {
                            if (mailBuilder.length() > 0) {
                                mailBuilder.append(", ");
                            }
                            mailBuilder.append(mail);
                        }
                    }
                    to = mailBuilder.toString();
                    sb.append("<tr><td>").append(AttachmentDisplay.MSG.getMsg("mailtextattachmentdisplayprovider.to")).append("</td><td>")
                        .append(StringFunctions.encodeHTML(to))
                        .append("</td></tr>");
                }
                // Cc follows the same split, format and join steps as the receivers above.
                String cc = mimeMessageData.getCc();
                if (!StringFunctions.isEmpty(cc)) {
                    StringBuilder mailBuilder = new StringBuilder();
                    String[] mails = cc.split(";");
                    for (String mail : mails) {
                        InternetAddress mailAdress = new InternetAddress(mail);
                        mail = mailAdress.getAddress();
                        if (!StringFunctions.isEmpty(mailAdress.getPersonal())) {
                            if (!StringFunctions.isEmpty(mail)) {
                                mail = " <" + mail + ">";
                            }
                            mail = mailAdress.getPersonal() + mail;
                        }
                        if (!StringFunctions.isEmpty(mail)) {
                            if (mailBuilder.length() > 0) {
                                mailBuilder.append(", ");
                            }
                            mailBuilder.append(mail);
                        }
                    }
                    cc = mailBuilder.toString();
                    sb.append("<tr><td>").append(AttachmentDisplay.MSG.getMsg("mailtextattachmentdisplayprovider.cc")).append("</td><td>")
                        .append(StringFunctions.encodeHTML(cc))
                        .append("</td></tr>");
                }
                String subject = mimeMessageData.getSubject();
                if (!StringFunctions.isEmpty(subject)) {
                    sb.append("<tr><td>").append(AttachmentDisplay.MSG.getMsg("mailtextattachmentdisplayprovider.subject")).append("</td><td>")
                            .append(StringFunctions.encodeHTML(subject))
                            .append("</td></tr>");
                }
                // These are the parts contained in the mail, already given the owner and step id
                // of the outer attachment.
                List<AttachmentDescription> attachments = mimeMessageData.getAttachmentList();
                if (attachments != null && !attachments.isEmpty()) {
                    sb.append("<tr><td>").append(AttachmentDisplay.MSG.getMsg("mailtextattachmentdisplayprovider.attachments")).append("</td><td>");
                    int counter = 0;
                    for (AttachmentDescription att : attachments) {
                        if (counter > 0) {
                            sb.append(", ");
                        }
                        long filesize = att.getFilesize();
                        String fsUnit = "Bytes";
                        // The size is divided by 1024 while it is above 1000, at most three times,
                        // and integer division drops the fraction. For example, 5000 bytes shows
                        // as 4 KB, and 1500000 bytes becomes 1464 KB and then 1 MB.
                        if (filesize > 1000) {
                            filesize = filesize / 1024;
                            fsUnit = "KB";
                        }
                        if (filesize > 1000) {
                            filesize = filesize / 1024;
                            fsUnit = "MB";
                        }
                        if (filesize > 1000) {
                            filesize = filesize / 1024;
                            fsUnit = "GB";
                        }
                        // The link is the contained file path with ".." in front, and it opens in
                        // a new window. Only the file name is HTML-encoded.
                        sb.append("<a href=\"..").append(att.getFilePath()).append("\" target=\"_blank\">");
                        sb.append(StringFunctions.encodeHTML(String.valueOf(att.getFileName())));
                        sb.append("</a>");
                        sb.append(" (").append(filesize).append(" ").append(fsUnit).append(")");
                        counter++;
                    }
                    sb.append("</td></tr>");
                }
                sb.append("</table>");

                String text = mimeMessageData.getText();
                if (!StringFunctions.isEmpty(text)) {
                    // In HTML bodies, the leading slash is removed from attachment src and href
                    // values so that they resolve relative to the preview page. Plain-text bodies
                    // are converted to light HTML instead.
                    if (mimeMessageData.isHtml()) {
                        text = text.replace("src=\"/Attachment", "src=\"Attachment");
                        text = text.replace("href=\"/Attachment", "href=\"Attachment");
                        sb.append(TicketTextFunctions.getInlinedHtml(text, false));
                    } else {
                        sb.append(TicketTextFunctions.getLightHtmlFromPlainText(text));
                    }
                }
                sb.append("</body>");
            }

            // The assembled page is inlined a second time, this time with the flag set to true,
            // after the body was inlined with false.
            return TicketTextFunctions.getInlinedHtml(sb.toString(), true);
        }
        catch (Throwable t) {
            // Errors are logged only as warnings, and null is returned instead of content.
            LogManager.getApplicationLogger().warn(t);
            return null;
        }
    }

    @Override
    public boolean isResponsible(String mimeType, AttachmentRow attachment) {
        // mails larger than 20 MB are not displayed
        if (attachment.getFileLength() > 20971520L) {
            // Size is checked first, so a large mail is refused even when its type or extension
            // matches.
            return false;
        }

        if (mimeType != null) {
            // This comparison is case-sensitive, so "Message/RFC822" does not match and the
            // decision falls through to the file name.
            Optional<String> hasMime = MIME_TYPES.stream().filter(m -> mimeType.equals(m) || mimeType.startsWith(m + ';')).findAny();
            if (hasMime.isPresent()) {
                return true;
            }
        }

        // The extension test ignores case through the default-locale toLowerCase, so "MAIL.EML" is
        // accepted.
        String fileName = attachment.getFileName();
        if (fileName != null) {
            String fileNameLowerCase = fileName.toLowerCase();
            if (fileNameLowerCase.endsWith(".eml") ||
                    fileNameLowerCase.endsWith(".emlx") ||
                    fileNameLowerCase.endsWith(".mim") ||
                    fileNameLowerCase.endsWith(".mime")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void sessionCreated(HttpSessionEvent se) {
    }

    /**
     * Errors while deleting are logged and not rethrown, so the end of the session goes on
     * regardless.
     */
    @Override
    public void sessionDestroyed(HttpSessionEvent se) {
        // after each session we have to clear the temp folder of the session for the mail attachments
        Path tempAttFolder = TempDirectory.ATTACHMENTS_TEMP.resolve(se.getSession().getId());
        try {
            IOFunctions.deleteDir(tempAttFolder);
        } catch (IOException e) {
            LogManager.getApplicationLogger().error(e);
        }
    }
}
