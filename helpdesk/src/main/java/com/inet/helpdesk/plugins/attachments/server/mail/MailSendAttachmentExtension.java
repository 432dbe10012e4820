package com.inet.helpdesk.plugins.attachments.server.mail;

import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.core.data.TempDirectory;
import com.inet.helpdesk.core.error.HelpDeskErrorCodes;
import com.inet.helpdesk.core.error.HelpDeskServerException;
import com.inet.helpdesk.core.mail.MailSendCommandExtension;
import com.inet.helpdesk.core.mail.MailSendCommandExtensionContext;
import com.inet.helpdesk.core.mail.MailSendCommandPropertiesCreator;
import com.inet.helpdesk.plugins.attachments.server.AttachmentDAO;
import com.inet.helpdesk.plugins.attachments.server.AttachmentsServerPlugin;
import com.inet.helpdesk.plugins.attachments.server.TicketAttachmentService;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentFileRow;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentFilePathBuilder;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.plugins.attachments.shared.model.AttachmentKey;
import com.inet.helpdesk.shared.rpc.LargeContent;
import com.inet.lib.util.EncodingFunctions;
import com.inet.mail.api.BaseEmail;
import com.inet.mail.api.MailAttachmentUtilities;
import com.inet.persistence.PersistenceEntry;
import com.inet.shared.http.upload.AttachmentType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Extension for the mail command, handles attachments.
 * <p>
 * Expects that temporary attachment paths stored in the context are at &lt;ATTACHMENTS_TEMP&gt;/sessionId/
 */
public class MailSendAttachmentExtension implements MailSendCommandExtension {

    private TicketAttachmentService ticketAttService;

    private AttachmentDAO attachmentDAO;

    /**
     * Rejects null so that extend can rely on the dependency being present.
     */
    public void setTicketAttService(TicketAttachmentService ticketAttService) throws IllegalArgumentException {
        if( ticketAttService == null ) {
            throw new IllegalArgumentException("ticket attachment service must not be null");
        }
        this.ticketAttService = ticketAttService;
    }

    public void setAttachmentDAO(AttachmentDAO attachmentDAO) throws IllegalArgumentException {
        if( attachmentDAO == null ) {
            throw new IllegalArgumentException("attachmentDAO must not be null");
        }
        this.attachmentDAO = attachmentDAO;
    }

    @Override
    public void extend(MailSendCommandExtensionContext context, int reaStepId,
            MailSendCommandPropertiesCreator.MailSendCommandProperties properties, Locale locale) throws SQLException {
        // Checked again here because the setters reject null but may never have been called.
        if( this.ticketAttService == null || this.attachmentDAO == null ) {
            throw new IllegalStateException(
                    "at least one of MailSendAttachmentExtension's mandatory dependencies is null");
        }

        int attachmentCount = properties.getAttachmentCount();
        // With no attachments, the context, including its content, is left unchanged.
        if( attachmentCount <= 0 ) {
            return;
        }

        // Only file names and paths are checked. attachmentLastmodifies must still hold at least
        // attachmentCount entries, or createAttachmentInformations throws
        // IndexOutOfBoundsException.
        boolean hasCorrectNumberOfFileNames = attachmentCount == context.getAttachmentFileNames().size();
        boolean hasCorrectNumberOfPaths = attachmentCount == context.getAttachmentPaths().size();
        if( !(hasCorrectNumberOfFileNames && hasCorrectNumberOfPaths) ) {
            throw new IllegalArgumentException(
                    "attachmentCount property value must be equal to number of provided attachment paths and attachment file names");
        }

        int ticketId = properties.getAuftrag();
        int session = properties.getSession();
        // Any non-zero value means HTML.
        boolean isHtmlMessage = properties.getHtml() != 0;

        String content = context.getContent();

        List<String> attachmentPaths = context.getAttachmentPaths();
        List<String> attachmentFileNames = context.getAttachmentFileNames();
        List<Date> attachmentLastmodifies = context.getAttachmentLastmodifies();

        //Needed to rebuild the old paths, necessary for some API functions
        String verzeichnis = "Attachments_" + (ticketId / 1000) * 1000;
        // Together with the line above, this rebuilds the old-style directory and file prefix.
        // Example: ticket 12345, step 7 gives "Attachments_12000" and "12345_ReaID7_". The
        // directory is rounded down to a multiple of 1000 by integer division.
        String fileNameOldStylePrefix = ticketId + "_ReaID" + reaStepId + "_";

        //Attachments with an equal path and name are only taken once
        List<MailAttachmentInfo> attachmentInformations =
                createAttachmentInformations(attachmentCount, attachmentPaths, attachmentFileNames, attachmentLastmodifies);

        // Set to the ticket id only when at least one temp attachment will be added, otherwise 0.
        context.setAttAufID(getTicketId(ticketId, attachmentInformations));

        // Gets the content read before any rewriting. getTypeOfTempAttachment needs the raw temp
        // references to spot embedded images, and updateReferencesToRestful replaces those
        // references afterwards.
        AttachmentDescription[] attachmentDescriptions =
                addAttachments(attachmentInformations, content, session, ticketId, reaStepId);
        updateAttachmentPaths(attachmentInformations, attachmentDescriptions);

        //Replace temp references by non temp references, that's why more attachment info is needed
        String contentAfterReferenceConversion =
                updateReferencesToRestful(context.getContent(), session, verzeichnis, fileNameOldStylePrefix, attachmentInformations);
        context.setContent(contentAfterReferenceConversion);

        //In case of duplication, same attachments would be in the ticket, but only once in the mail.
        List<MailAttachmentInfo> attInfosWithoutDuplicatedAttachments = filterDuplicates(attachmentInformations);
        //Now replace references accordingly to the filtered attachment structure
        String contentWithReplacedImageReferences =
                replaceImageReferencesForMail(context.getContent(), attachmentInformations, attInfosWithoutDuplicatedAttachments);
        context.setContentWithReplacedImageReferences(contentWithReplacedImageReferences);

        //Appends the attachments already existing in the ticket to the content.
        //Must be after the previous methods, as they need to work with attachments which have not yet been filtered.
        String updatedContent =
                appendAttachmentInformationsToContent(context.getContent(), attachmentInformations, isHtmlMessage, locale);
        context.setContent(updatedContent);

        //The context needs file names and paths for the filtered set of attachments which should be added to the mail
        updatePathsAndFileNames(context, attInfosWithoutDuplicatedAttachments);
    }

    /**
     * A previous added and than filtered structure of attachments will not have paths in the context accordingly
     *  This method sets the paths and names in the context, which will be needed further on
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "reading our mail attachments")
    private void updatePathsAndFileNames(MailSendCommandExtensionContext context,
            List<MailAttachmentInfo> attachmentInformations) {
        List<String> attachmentPaths = new ArrayList<>();
        List<String> attachmentFileNames = new ArrayList<>();
        for( MailAttachmentInfo info : attachmentInformations ) {
            attachmentPaths.add(info.getRealPath());
            if( info.isTempAttachment() ) {
                // Temp attachments take the name under which they were stored, the last segment of
                // the restful path. Other attachments keep their original name.
                Path restfulPath = Paths.get(info.getRestfulPath());
                attachmentFileNames.add(restfulPath.getFileName().toString());
            } else {
                attachmentFileNames.add(info.getOriginalFileName());
            }
        }
        context.setAttachmentPaths(attachmentPaths);
        context.setAttachmentFileNames(attachmentFileNames);
    }

    /**
     * Ignores duplications of attachments, for example when a attachment was inserted twice into the content
     *
     * @param attachmentInformations Potentially duplicated attachments
     * @return Only the first attachment for each real path
     */
    private List<MailAttachmentInfo> filterDuplicates(List<MailAttachmentInfo> attachmentInformations) {
        // Keeps the first entry for each real path and preserves order. The quadratic scan is only
        // suited to short lists.
        List<MailAttachmentInfo> withoutDuplicates = new ArrayList<>();
        for( MailAttachmentInfo currentInfo : attachmentInformations ) {
            boolean isDuplicate = false;
            for( MailAttachmentInfo processedInfo : withoutDuplicates ) {
                if( currentInfo.getRealPath().equals(processedInfo.getRealPath()) ) {
                    isDuplicate = true;
                    break;
                }
            }
            if( !isDuplicate ) {
                withoutDuplicates.add(currentInfo);
            }
        }
        return withoutDuplicates;
    }

    private int getTicketId(int ticketId, List<MailAttachmentInfo> attachmentInformations) {
        //It is the same for every temp attachment
        for( MailAttachmentInfo info : attachmentInformations ) {
            if( info.isTempAttachment() ) {
                return ticketId;
            }
        }
        return 0;
    }

    /**
     * Appends to the mail content a listing of all attachments being already in the ticket
     *
     * @param messageText Content of the mail
     * @param attachmentInformations attachment plugin info classes
     * @param isHtmlMessage whether it is a pretty html messages or a flat text
     * @param locale server locale for text and date formatting
     * @return the content with the listing, or the unchanged content if there are no such attachments
     */
    private String appendAttachmentInformationsToContent(String messageText,
            List<MailAttachmentInfo> attachmentInformations, boolean isHtmlMessage, Locale locale) {

        List<String[]> attachmentsAlreadyInTheTicket = getInformationsAboutAttachmentsWhichAreNotTemp(attachmentInformations, locale);

        if( attachmentsAlreadyInTheTicket.isEmpty() ) {
            return messageText;
        }

        StringBuilder builder = new StringBuilder();
        builder.append(messageText);

        cutAwayClosingTagsIfIsHtmlMessage(builder, isHtmlMessage);
        appendHintMessage(builder, isHtmlMessage, locale);
        appendAttachmentInformations(builder, attachmentsAlreadyInTheTicket, isHtmlMessage);
        appendClosingTagsIfIsHtmlMessage(builder, isHtmlMessage);

        return builder.toString();
    }

    /**
     * @param attachmentInformations plugin classes for attachments
     * @param locale server locale for text and date formatting
     * @return String array with the name and date for each non tmp attachment
     */
    private List<String[]> getInformationsAboutAttachmentsWhichAreNotTemp(
            List<MailAttachmentInfo> attachmentInformations, Locale locale) {

        List<String[]> attachmentsAlreadyInTheTicket = new ArrayList<>();
        for( MailAttachmentInfo info : attachmentInformations ) {
            if( info.isTempAttachment() ) {
                continue;
            }
            //Get data about the file
            PersistenceEntry file = AppDataLocation.getAttachmentFile(info.getRealPath());
            // This placeholder text is shown instead of a date when the stored file no longer
            // exists.
            String modified = "File is missing";
            if( file.exists() ) {
                // The German pattern puts the day first. Both patterns start with a space. The
                // date comes from the context, not from the file. It must be non-null whenever the
                // file exists, or format throws.
                String pattern = "de".equals(locale.getLanguage()) ? " d.MMM.yyyy H:mm" : " MMM.d.yyyy H:mm";
                SimpleDateFormat dateFormatter = new SimpleDateFormat(pattern, locale);
                modified = dateFormatter.format(info.getLastModified());
            }
            attachmentsAlreadyInTheTicket.add(new String[] {info.getOriginalFileName(), modified});
        }
        return attachmentsAlreadyInTheTicket;
    }

    private void appendClosingTagsIfIsHtmlMessage(StringBuilder builder, boolean isHtmlMessage) {
        if( isHtmlMessage ) {
            builder.append("</ul></body></html>");
        }
    }

    private void appendAttachmentInformations(StringBuilder builder, List<String[]> attachmentsAlreadyInTheTicket,
            boolean isHtmlMessage) {
        for( String[] att : attachmentsAlreadyInTheTicket ) {
            if( isHtmlMessage ) {
                builder.append("<li>");
                // Only the name is HTML-encoded; the date text is appended as is. Plain text
                // entries are appended raw.
                builder.append(HtmlEncoder.encode(att[0], false)).append(" <span style=\"color:gray; font-size:80%\"> - ").append(att[1])
                        .append("</span>");
                builder.append("</li>");
            } else {
                builder.append(" * ");
                builder.append(att[0]).append("  -  ").append(att[1]);
                builder.append("\r\n");
            }
        }
    }

    private void appendHintMessage(StringBuilder builder, boolean isHtmlMessage, Locale locale) {
        String hintMessage = AttachmentsServerPlugin.MSG.getMsg(locale, "BestehendeDazu");
        if( isHtmlMessage ) {
            // Opens the list that appendClosingTagsIfIsHtmlMessage closes.
            builder.append("<p><hr>").append(hintMessage).append("</p><p><ul>");
        } else {
            builder.append("\r\n-------------\r\n").append(hintMessage).append("\r\n\r\n");
        }
    }

    private void cutAwayClosingTagsIfIsHtmlMessage(StringBuilder builder, boolean isHtmlMessage) {
        if( isHtmlMessage ) {
            String messageText = builder.toString();
            int insertionIndex = messageText.length();
            // Trailing whitespace is ignored. When the content ends with </body></html>,
            // everything from the last </body> on is cut, so the listing lands inside the body.
            // Otherwise nothing is cut, but the closing tags are still appended.
            if( messageText.trim().endsWith("</body></html>") ) {
                insertionIndex = messageText.lastIndexOf("</body>");
            }
            builder.setLength(insertionIndex);
        }
    }

    /**
     * Inserts the paths of newly added attachments into the attachmentInformations. Also adds restfulPath if
     * isTempAttachment property is true
     */
    private void updateAttachmentPaths(List<MailAttachmentInfo> attachmentInformations,
            AttachmentDescription[] attachmentDescriptions) throws SQLException {
        int descIndex = 0;
        for( MailAttachmentInfo info : attachmentInformations ) {
            String originalPath = info.getOriginalPath();
            if( info.isTempAttachment() ) {
                // Takes descriptions in order, one per temp attachment. This relies on
                // addAttachments returning them in the same order as the temp entries in
                // attachmentInformations. Fewer descriptions than temp entries throws
                // ArrayIndexOutOfBoundsException; with no temp entries the empty array is never
                // indexed.
                AttachmentDescription attDesc = attachmentDescriptions[descIndex];
                descIndex++;
                String restfulPath = convertOldStylePathToRestful(attDesc.getFilePath());
                info.setRestfulPath(restfulPath);
            } else if( AttachmentFilePathBuilder.isRestfulPath(originalPath) ) {
                info.setRestfulPath(originalPath);
            } else {
                String restfulPath = convertOldStylePathToRestful(originalPath);
                info.setRestfulPath(restfulPath);
            }

            AttachmentKey key = AttachmentFilePathBuilder.convertRestfulPathToKey(info.getRestfulPath());
            AttachmentFileRow attachmentFile = attachmentDAO.getAttachmentFile(key);
            if( attachmentFile == null ) {
                AttachmentsServerPlugin.LOGGER.error(
                        new HelpDeskServerException("Attachment file data could not be found in database using: " + key.toString(),
                                HelpDeskErrorCodes.MAIL_CREATION_ERROR));
                // Stores the text "null", not a null reference, so the realPath.equals calls in
                // filterDuplicates and getDisplayFileName cannot throw. As a result, all entries
                // without a database row share this value, and filterDuplicates keeps only the
                // first of them.
                info.setRealPath("null");
            } else {
                info.setRealPath(attachmentFile.getFilePath());
            }
        }
    }

    private String convertOldStylePathToRestful(String oldStylePath) {
        AttachmentKey key = AttachmentFilePathBuilder.convertOldPathToKey(oldStylePath, AttachmentOwnerType.TicketAttachment);
        return AttachmentFilePathBuilder.getRestfulPath(key);
    }

    private List<MailAttachmentInfo> createAttachmentInformations(int attachmentCount, List<String> attachmentPaths,
            List<String> attachmentFileNames, List<Date> attachmentLastmodifies) {
        List<MailAttachmentInfo> attachmentInformations = new ArrayList<>();
        for( int index = 0; index < attachmentCount; index++ ) {
            String path = attachmentPaths.get(index);
            String fileName = attachmentFileNames.get(index);
            Date lastModified = attachmentLastmodifies.get(index);

            // This prefix must match getTempAttachmentDirPath, which adds the session id after it.
            boolean isTempAttachment = path.startsWith("/Attachments_Temp/");

            MailAttachmentInfo infoToAdd = new MailAttachmentInfo(path, fileName, isTempAttachment, lastModified);

            // contains uses equals, which compares path, file name, temp flag and outer instance
            // but ignores lastModified. A dropped entry makes every later list shorter than
            // attachmentCount.
            if( attachmentInformations.contains(infoToAdd) ) {
                AttachmentsServerPlugin.LOGGER.warn("Dropped duplicated attachment:" + path);
            } else {
                attachmentInformations.add(infoToAdd);
            }
        }
        return attachmentInformations;
    }

    /**
     * Convert the references to Attachments in the content to restful paths and URL-encodes these paths.
     *
     * @param messageText The old message text
     * @param session Session id
     * @param oldStyledParentDirName Directory in which attachments where written, old way
     * @param oldStyledFilePrefix file name prefix made of ticket id and step id
     * @param attachmentInformations attachment infos
     * @return message containing restful paths
     */
    private String updateReferencesToRestful(String messageText, int session, String oldStyledParentDirName,
            String oldStyledFilePrefix, List<MailAttachmentInfo> attachmentInformations) {
        String tempReference = "src=\"" + getTempAttachmentDirPath(session);
        String oldPathReference = "src=\"/" + oldStyledParentDirName + "/" + oldStyledFilePrefix;

        //Replace temp references with ticket attachment references
        messageText = messageText.replace(tempReference, oldPathReference);

        // Then conversion to restful.
        int beginIndex = 0;
        // Each match is resolved by replacing every occurrence of that reference and name, so the
        // next search from the same index finds the next unresolved one. An unknown name advances
        // the index by one to avoid looping forever. Each reference must end in a double quote;
        // otherwise substring throws.
        while((beginIndex = messageText.indexOf(oldPathReference,  beginIndex)) > - 1) {
            // Get attachment name
            int nameBeginIndex = beginIndex + oldPathReference.length();
            int nameEndIndex = messageText.indexOf("\"", nameBeginIndex);
            String originalName = messageText.substring(nameBeginIndex, nameEndIndex);

            // convert to restful
            String restfulPath = null;
            for(MailAttachmentInfo info : attachmentInformations) {
                // Content holds names HTML-encoded, so the comparison uses the encoded name. There
                // is no break, so if several entries match, the last one's restful path wins.
                if(originalName.equals(HtmlEncoder.encode(info.getOriginalFileName(), false))) {
                    restfulPath = info.getRestfulPath();
                }
            }
            if(restfulPath == null) {
                // not found
                beginIndex++;
                continue;
            }

            // handling spaces and umlaut in the paths
            messageText = messageText.replace(oldPathReference + originalName,
                    "src=\"" + EncodingFunctions.encodeUrlPath(restfulPath));
        }
        return messageText;
    }

    private String getTempAttachmentDirPath(int session) {
        return "/Attachments_Temp/" + session + "/";
    }

    private AttachmentType getTypeOfTempAttachment(String content, String fileName, int session) {
        // The match uses the raw file name, exactly as it appears in the temp reference. Any other
        // form counts as a plain attachment.
        boolean isEmbedded = content.contains("src=\"" + getTempAttachmentDirPath(session) + fileName + "\"");
        if( isEmbedded ) {
            return AttachmentType.EmbeddedImage;
        }
        return AttachmentType.Attachment;
    }

    private AttachmentDescription[] addAttachments(List<MailAttachmentInfo> attachmentInformations, String content,
            int session, int ticketId, int stepId) throws SQLException  {
        List<LargeContent> tempAttachments = createTempAttachmentsData(attachmentInformations, content, session);
        if( tempAttachments.isEmpty() ) {
            return new AttachmentDescription[0];
        }

        LargeContent[] attachments = tempAttachments.toArray(new LargeContent[0]);
        try {
            return this.ticketAttService.addAttachmentsAndUpdateAttachmentFlagWithBackdoor(ticketId, stepId, attachments);
        } catch( IOException e ) {
            // Wrapped because extend may only throw SQLException.
            throw new SQLException(e);
        }
    }

    private List<LargeContent> createTempAttachmentsData(List<MailAttachmentInfo> attachmentInformations, String content,
            int session) {

        Path tempAttachmentDirectory = TempDirectory.ATTACHMENTS_TEMP.resolve(session + "");
        List<LargeContent> tempAttachments = new ArrayList<>();

        for( MailAttachmentInfo info : attachmentInformations ) {
            if( info.isTempAttachment() ) {
                // The file on disk is looked up under the name returned by
                // MailAttachmentUtilities.normalisiertenFileName, not under the original name.
                String path = MailAttachmentUtilities.normalisiertenFileName(info.getOriginalFileName());
                AttachmentsServerPlugin.LOGGER.debug(info.getOriginalFileName() + " -> " + path);
                File file = tempAttachmentDirectory.resolve(path).toFile();
                // The stream is opened lazily, once per getStream call. If the file has gone,
                // getStream logs and returns null, and File.length and File.lastModified return 0.
                LargeContent attachment = new LargeContent(new LargeContent.InputStreamProvider() {
                    public long getSize() {
                        return file.length();
                    }

                    @Override
                    public InputStream getStream() {
                        try {
                            return new FileInputStream(file);
                        } catch( FileNotFoundException e ) {
                            AttachmentsServerPlugin.LOGGER.error(
                                    new HelpDeskServerException(e, HelpDeskErrorCodes.ATTACHMENT_FILE_ERROR));
                            return null;
                        }
                    }
                });

                attachment.setName(file.getName());
                attachment.setLastModified(file.lastModified());
                AttachmentType attachmentType = getTypeOfTempAttachment(content, info.getOriginalFileName(), session);
                attachment.setContentType(attachmentType);

                tempAttachments.add(attachment);
            }
        }

        return tempAttachments;
    }

    /**
     * Replaces all image references in the mail with cid references built from the file names.
     * Uses file names for a better readability of the generated references.
     * Attachments sharing the same real path get the file name of the first of them.
     *
     * @param messageText original mail
     * @param attachmentInformations attachment infos
     * @param attInfosWithoutDuplicatedAttachments attachment infos without duplications
     * @return messageText where references are replaced accordingly
     */
    private String replaceImageReferencesForMail(String messageText, List<MailAttachmentInfo> attachmentInformations,
            List<MailAttachmentInfo> attInfosWithoutDuplicatedAttachments) {
        for( MailAttachmentInfo info : attachmentInformations ) {
            String fileName = getDisplayFileName(info.getRealPath(), attInfosWithoutDuplicatedAttachments);
            if( fileName == null ) {
                continue;
            }

            // The leading space is part of the pattern, so a src attribute not preceded by a space
            // is left unchanged. The search text must match exactly what updateReferencesToRestful
            // wrote, which is the restful path encoded by EncodingFunctions.encodeUrlPath.
            // Duplicates map to the first entry's name, so they all point to the one attachment
            // left in the mail.
            String newImageReference = " src=\"cid:" + BaseEmail.encodeMIMEText(fileName) + "\"";
            String imageReference = " src=\"" + EncodingFunctions.encodeUrlPath(info.getRestfulPath()) + "\"";
            messageText = messageText.replace(imageReference, newImageReference);
        }
        return messageText;
    }

    /**
     * Returns the file name that is used for display the file.
     * If no file name can be found, null will be returned.
     *
     * @param realPath that identifies the actual attachment for backend
     * @param attInfosWithoutDuplicatedAttachments list of attachment infos without duplications.
     * @return file name
     */
    private String getDisplayFileName(String realPath, List<MailAttachmentInfo> attInfosWithoutDuplicatedAttachments) {
        for( MailAttachmentInfo info : attInfosWithoutDuplicatedAttachments ) {
            if( realPath.equals(info.getRealPath()) ) {
                String name = info.getOriginalFileName();
                if( name != null ) {
                    return name;
                }
                // Fallback when no original name is known: the text after the last slash of the
                // restful path.
                int fileNameBeginIndex = info.getRestfulPath().lastIndexOf('/') + 1;
                return info.getRestfulPath().substring(fileNameBeginIndex);
            }
        }
        return null;
    }

    /**
     * Not static. equals and hashCode include the enclosing instance, so entries only compare
     * equal within the same extension object.
     */
    private class MailAttachmentInfo
    {

        private final String originalFileName;

        private final String originalPath;

        private String realPath;

        private String restfulPath;

        private final boolean isTempAttachment;

        private Date lastModified;

        public MailAttachmentInfo(String originalPath, String originalFileName, boolean isTempAttachment, Date lastModified) {
            this.originalFileName = originalFileName;
            this.originalPath = originalPath;
            this.isTempAttachment = isTempAttachment;
            this.lastModified = lastModified;
        }

        /**
         * @return the name of the file
         */
        public String getOriginalFileName() {
            return originalFileName;
        }

        public String getRestfulPath() {
            return restfulPath;
        }

        public void setRestfulPath(String restfulPath) {
            this.restfulPath = restfulPath;
        }

        /**
         * @return the path as in database format
         */
        public String getOriginalPath() {
            return originalPath;
        }

        /**
         * @return the path for the backend to work
         */
        public String getRealPath() {
            return realPath;
        }

        public void setRealPath(String realPath) {
            this.realPath = realPath;
        }

        public boolean isTempAttachment() {
            return isTempAttachment;
        }

        /**
         * @return last modified date of the file in the ticket
         */
        public Date getLastModified() {
            return lastModified;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // realPath, restfulPath and lastModified are left out, matching equals. The two path
            // fields are set after creation. 1231 and 1237 are the values Boolean.hashCode uses.
            result = prime * result + getOuter().hashCode();
            result = prime * result + (isTempAttachment ? 1231 : 1237);
            result = prime * result + ((originalFileName == null) ? 0 : originalFileName.hashCode());
            result = prime * result + ((originalPath == null) ? 0 : originalPath.hashCode());
            return result;
        }


        @Override
        public boolean equals(Object obj) {
            if( this == obj ) {
                return true;
            }
            if( obj == null ) {
                return false;
            }
            if( getClass() != obj.getClass() ) {
                return false;
            }
            MailAttachmentInfo other = (MailAttachmentInfo) obj;
            if( !getOuter().equals(other.getOuter()) ) {
                return false;
            }
            if( isTempAttachment != other.isTempAttachment ) {
                return false;
            }
            if( originalFileName == null ) {
                if( other.originalFileName != null ) {
                    return false;
                }
            } else if( !originalFileName.equals(other.originalFileName) ) {
                return false;
            }
            if( originalPath == null ) {
                if( other.originalPath != null ) {
                    return false;
                }
            } else if( !originalPath.equals(other.originalPath) ) {
                return false;
            }
            return true;
        }

        private MailSendAttachmentExtension getOuter() {
            return MailSendAttachmentExtension.this;
        }
    }
}
