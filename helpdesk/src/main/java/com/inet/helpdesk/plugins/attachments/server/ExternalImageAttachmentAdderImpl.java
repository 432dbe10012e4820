package com.inet.helpdesk.plugins.attachments.server;

import com.inet.helpdesk.plugins.attachments.server.mail.ImageReferenceReplacer;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentFilePathBuilder;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.plugins.attachments.shared.ValidationUtils;
import com.inet.helpdesk.plugins.attachments.shared.model.AttachmentKey;
import com.inet.helpdesk.shared.rpc.LargeContent;
import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.shared.http.upload.AttachmentType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Default implementation of {@link ExternalImageAttachmentAdder}.
 */
public class ExternalImageAttachmentAdderImpl implements ExternalImageAttachmentAdder {

    private final PreConditionCheckerForAttachmentServices preConditionChecker = new PreConditionCheckerForAttachmentServices();

    /**
     * serves as dependency to delegate the data/attachment copy over.
     */
    private final AttachmentService attachmentService;

    /**
     * used to add attachments if the target is a ticket
     */
    private final TicketAttachmentService ticketAttachmentService;
    
    /**
     * when content contains data-image src attribute e.g. &lt;img src="data:image/bmp;base64,Qk32DAAAAAAAADY..."/&gt;, 
     * this is the length of the src value beyond which the image is stored as an attachment
     */
    public static int DATA_IMAGE_MAX_SIZE = 500*1024;

    /**
     * Constructor
     *
     * @param attachmentService service used to add attachments
     * @param ticketAttachmentService service used to add ticket attachments
     */
    public ExternalImageAttachmentAdderImpl(@Nonnull AttachmentService attachmentService,
                                            @Nonnull TicketAttachmentService ticketAttachmentService) {
        this.attachmentService = attachmentService;
        this.ticketAttachmentService = ticketAttachmentService;
    }
    
    /**
     * Replaces images and embedded images
     */
    @SuppressFBWarnings( value = {"PATH_TRAVERSAL_IN", "URLCONNECTION_SSRF_FD"}, justification = "Reading user specified file (external attachment), limited to http, is expected")
    @Override
    public String convertExternalImagesToAttachments(AttachmentOwnerType targetType, int ownerId, int stepId, String content) {
        if(content == null || content.length() == 0){
            return null;
        }

        final AtomicBoolean attachmentsAdded = new AtomicBoolean(false);
        final AtomicInteger connectionTimeout = new AtomicInteger(10000);

        //maps in order not to add an attachment two times
        final Map<String, AttachmentDescription> replacedAttachments = new HashMap<String, AttachmentDescription>();
        
        // copy attachments that belong to other owners or steps
        content = ImageReferenceReplacer.genericReplaceImageSources(content, src -> {
            String lowercasedSrc = src.toLowerCase();
            if( lowercasedSrc.startsWith("attachments/")){ 
                if(isAttachmentForThisStep(targetType, ownerId, stepId, lowercasedSrc)) {
                    return src;
                } else { //this attachment is in fact an attachment of another owner or step
                    //check, if we already added it
                    if(replacedAttachments.containsKey(lowercasedSrc)){
                        return replacedAttachments.get(lowercasedSrc).getRESTfulFilePath();
                    }
                    try{
                        AttachmentDescription description = addOtherAttachment(targetType, ownerId, stepId, src);
                        if(description == null) { //null means, that src is no valid attachment path
                            AttachmentsServerPlugin.LOGGER.warn("Attachment not found: " + src );
                            return src;
                        }
                        attachmentsAdded.set(true);
                        //mark lowercased attachment path as added
                        replacedAttachments.put(lowercasedSrc, description);
                        return description.getRESTfulFilePath();
                        
                    } catch(Throwable ex){ // replacement failed - log error, keep original url and continue
                        AttachmentsServerPlugin.LOGGER.warn("Cannot load attachment: " + src );
                        AttachmentsServerPlugin.LOGGER.warn(ex);
                        return src;
                    }
                }
            } else {
                // no attachment schema - remote urls and data are handled below
                return src;
            }
        });
        
        // download remote images and store large data images as attachments
        final Map<String, String> url_to_restfulResult = new HashMap<String, String>();
        content = ImageReferenceReplacer.genericReplaceImageSourcesInImagesOnly(content, src -> {
            String lowercasedSrc = src.toLowerCase();
            if( lowercasedSrc.startsWith("http://") || lowercasedSrc.startsWith("https://")){
                String alreadyPresentPath = url_to_restfulResult.get(src);
                if(alreadyPresentPath != null){
                    return alreadyPresentPath;
                }
                InputStream inputStream = null;
                try {
                    // decode HTML because it probably has &amp;
                    URL url = new URL(StringFunctions.decodeHTML(src));
                    URLConnection connection = url.openConnection();
                    connection.setConnectTimeout(connectionTimeout.intValue());
                    connection.setReadTimeout(10000);
                    inputStream = connection.getInputStream();
                    AttachmentDescription desc = new AttachmentDescription();
                    desc.setFileName(orDummyFileName(new File(url.getPath()).getName()));
                    desc.setLastModified(connection.getLastModified() > 0 ? connection.getLastModified() : System.currentTimeMillis() );
                    desc.setOwnerId(ownerId);
                    desc.setStepId(stepId);
                    desc = addFile(targetType, desc, inputStream, AttachmentType.EmbeddedImage);
                    attachmentsAdded.set(true);
                    url_to_restfulResult.put(src, desc.getRESTfulFilePath());
                    return desc.getRESTfulFilePath();
                } catch (Throwable exc) {
                    if (exc instanceof ConnectException 
                        || exc instanceof SocketTimeoutException
                        || exc instanceof UnknownHostException ) {
                        connectionTimeout.set( Math.max(1000, connectionTimeout.intValue() / 2 ) );
                    }
                    AttachmentsServerPlugin.LOGGER.warn("Cannot load attachment: " + src );
                    AttachmentsServerPlugin.LOGGER.warn(exc);
                    // prevent future searches
                    url_to_restfulResult.put(src, src);
                } finally {
                    try {
                        if(inputStream!=null ){
                            inputStream.close();
                        }
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
            if (lowercasedSrc.startsWith("data:image/")) {
                if (lowercasedSrc.length() > DATA_IMAGE_MAX_SIZE) {
                    try {
                        byte[] data;
                        if (lowercasedSrc.contains(";base64,")) {
                            data = Base64.getDecoder().decode(src.substring(src.indexOf(";base64,") + 8));
                        } else {
                            data = percentDecode(src.substring(src.indexOf(',') + 1));
                        }
                        int index = src.indexOf(';');
                        if (index == -1) {
                            index = src.indexOf(',');
                        }
                        String extension = src.substring(src.indexOf('/') + 1, index);
                        AttachmentDescription desc = new AttachmentDescription();
                        desc.setFileName("image." + extension);
                        desc.setLastModified(System.currentTimeMillis());
                        desc.setOwnerId(ownerId);
                        desc.setStepId(stepId);
                        desc = addFile(targetType, desc, new ByteArrayInputStream(data), AttachmentType.EmbeddedImage);
                        attachmentsAdded.set(true);
                        return desc.getRESTfulFilePath();
                    } catch (IOException | IllegalArgumentException exc) {
                        AttachmentsServerPlugin.LOGGER.warn("Cannot convert attachment: " + src );
                        AttachmentsServerPlugin.LOGGER.warn(exc);
                    }
                }
            }
            return src;
        });

        return attachmentsAdded.get() ? content : null;
    }

    @Override
    public Set<String> findNamesOfReferencedAttachments(AttachmentOwnerType type, int ownerId, int stepId, String stepContent) {
        if(stepContent == null || stepContent.length() == 0){
            return Collections.emptySet();
        }
        Set<String> result = new HashSet<>();
        // only attachments of this owner and step referenced by image tags are collected
        int tagIndex = -1;
        while( (tagIndex=stepContent.indexOf("<img", tagIndex+1)) != -1 ){
            int tagEndIndex = stepContent.indexOf(">", tagIndex);
            int srcIndex = stepContent.indexOf("src=\"", tagIndex);
            int srcEndIndex = stepContent.indexOf("\"", srcIndex+5);
            if(srcIndex > tagIndex
                    && srcIndex < tagEndIndex
                    && srcIndex < srcEndIndex
                    && srcEndIndex < tagEndIndex){
                String src = stepContent.substring(srcIndex+5, srcEndIndex);
                String lowercasedSrc = src.toLowerCase();
                if(lowercasedSrc.startsWith("attachments/")){
                    if(isAttachmentForThisStep(type, ownerId, stepId, lowercasedSrc)) {
                        String lowerCasedPrefix = getLowerCasedPrefixFor(type, ownerId, stepId);
                        String attName = StringFunctions.decodeHTML(src.substring(lowerCasedPrefix.length()));
                        attName = EncodingFunctions.decodeUrlPath(attName);
                        if(!attName.trim().isEmpty()){
                            result.add(attName);
                        }
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * Add an already present attachment identified by its RESTful path to targets attachments.
     *
     * @param targetType the type of the target (e.g. Todo)
     * @param ownerId the id of the target
     * @param stepId the step id of the attachment if used
     * @param attachmentRestfulPath the path to the already present attachment
     * @return the description of the new attachment or null if the path is not a valid attachment path
     * @see AttachmentDescription#getRESTfulFilePath()
     * @throws IOException on any error.
     */
    public AttachmentDescription addOtherAttachment(AttachmentOwnerType targetType,
                                                    int ownerId,
                                                    int stepId,
                                                    String attachmentRestfulPath) throws IOException{
        ValidationUtils.throwExceptionIfNegative(ownerId, "ownerId");
        ValidationUtils.throwExceptionIfNull(attachmentRestfulPath, "attachmentRestfulPath");

        //decode the path because it may contain escaped characters, e.g. '%C3' etc.
        attachmentRestfulPath = StringFunctions.decodeHTML(attachmentRestfulPath);
        attachmentRestfulPath = EncodingFunctions.decodeUrlPath(attachmentRestfulPath);

        final String attachmentRestfulPathFinal = attachmentRestfulPath;
        //check whether the path denotes an attachment of any owner type
        boolean isValidPath = AttachmentOwnerType.values().stream().anyMatch(type -> AttachmentFilePathBuilder.isRestfulPathOfGivenAttachmentType(attachmentRestfulPathFinal, type));
        if(!isValidPath){ //not a valid path of any AttachmentOwner type, so ignore and return (don't throw an exception though)
            return null;
        }
        // get attachment key of the source object provided by the path
        final AttachmentKey key = AttachmentFilePathBuilder.convertRestfulPathToKey(attachmentRestfulPath);
        //copy the file over to the target
        try{
            final File tempFile = attachmentService.createTempCopyOfAttachmentFile(key);
            try{
                LargeContent data = new LargeContent(new LargeContent.InputStreamProvider() {
                    
                    public long getSize() {
                        return tempFile.length();
                    }
                    
                    @Override
                    public InputStream getStream() {
                        try {
                            return new FileInputStream(tempFile);
                        } catch (FileNotFoundException e) {
                            AttachmentsServerPlugin.LOGGER.error(e);
                            return null;
                        }
                    }
                });
                data.setLastModified(tempFile.lastModified());
                data.setContentType(AttachmentType.EmbeddedImage);
                data.setName(key.getFileName());
                return addAttachment(targetType, ownerId, stepId, data);//add attachment for the target type of the caller of this method
            } finally {
                tempFile.delete(); //delete the temporal file
            }
        } catch (FileNotFoundException ex) {
            throw new IOException("Attachment file denoted by following restful path could not be found: " + attachmentRestfulPath);
        }
    }
    
    /**
     * Adds the file contained in the given input stream to the target owner.
     *
     * @param targetAttType the type of the target (e.g. Todo)
     * @param description the description of important aspects of the new attachment.
     * @param dataStream the data from which the new attachment is constituted of.
     * @param contentType the content type of the file.
     * @return description of the added attachment.
     *
     * @throws IllegalArgumentException thrown if lastModified of the description is not greater than 0.
     * @throws IOException on errors coming from the underlying storage.
     */
    public AttachmentDescription addFile(AttachmentOwnerType targetAttType, 
                                         AttachmentDescription description, 
                                         InputStream dataStream, 
                                         AttachmentType contentType) throws IOException{

        // preconditions
        ValidationUtils.throwExceptionIfNull(description, "description");
        ValidationUtils.throwExceptionIfNull(dataStream, "dataStream");
        ValidationUtils.throwExceptionIfNullOrEmptyAfterTrim( description.getFileName(), "fileName");
        ValidationUtils.throwExceptionIfNullOrNegative( description.getOwnerId(), "ownerId");
        if(!( description.getLastModified() > 0) ){
            throw new IllegalArgumentException( "lastModified must be greater than 0" );
        }
        // body
        try{
            File tempFile = File.createTempFile( "hd_attachment", null );
            try {
                try (FileOutputStream stream = new FileOutputStream(tempFile)) {
                    IOFunctions.copyData(dataStream, stream);
                }
               LargeContent data = new LargeContent(new LargeContent.InputStreamProvider() {
                    
                    public long getSize() {
                        return tempFile.length();
                    }
                    
                    @Override
                    public InputStream getStream() {
                        try {
                            return new FileInputStream(tempFile);
                        } catch (FileNotFoundException e) {
                            AttachmentsServerPlugin.LOGGER.error(e);
                            return null;
                        }
                    }
                });
                data.setLastModified( description.getLastModified() );
                data.setContentType( contentType );
                data.setName( description.getFileName() );

                int ownerId = description.getOwnerId();
                int stepId = description.getStepId();
                return addAttachment(targetAttType, ownerId, stepId, data);

            } finally {
                tempFile.delete();
            }
        } catch (Exception ex ) {
            AttachmentsServerPlugin.LOGGER.error(ex);
            throw ex;
        }
    }
    
    @Override
    public AttachmentDescription addAttachment(AttachmentOwnerType targetType, final int targetOwnerId, final int targetStepId, LargeContent attachment) throws IOException {
        LargeContent[] attachments = {attachment};
        if(AttachmentOwnerType.TicketAttachment.equals(targetType)){
            // tickets are handled by the ticket attachment service
            return this.ticketAttachmentService.addAttachments(targetOwnerId, targetStepId, attachments)[0];
        }
        preConditionChecker.checkPreConditionsOfAddAttachmentsMethod(targetOwnerId, targetStepId, attachments);
        return new AddAttachmentsServiceMethod().addAttachments(attachmentService, targetType, targetOwnerId, targetStepId, attachments)[0];
    }

    /**
     * @param name the file name
     * @return the given name or "image" if it is null or blank
     */
    private String orDummyFileName(String name) {
        if(name == null || name.trim().isEmpty()){
            return "image";
        }
        return name;
    }

    /**
     * @param text the percent-encoded data part of a data URL
     * @return the decoded bytes
     */
    public static byte[] percentDecode(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '%' && i + 2 < text.length()) {
                out.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                int codePoint = text.codePointAt(i);
                byte[] bytes = new String(Character.toChars(codePoint)).getBytes(StandardCharsets.UTF_8);
                out.write(bytes, 0, bytes.length);
                i += Character.charCount(codePoint) - 1;
            }
        }
        return out.toByteArray();
    }

    private boolean isAttachmentForThisStep(AttachmentOwnerType type, int ownerId, int stepId, String lowercasedSrc) {
        String lowerCasedPrefix = getLowerCasedPrefixFor(type, ownerId, stepId);
        if(stepId == -1){ //for whole owner
            // the part after the owner prefix must not contain a further directory (e.g. a step)
            return lowercasedSrc.startsWith(lowerCasedPrefix)
                    && lowercasedSrc.substring( lowerCasedPrefix.length() ).indexOf('/') == -1;
        } else {
            return lowercasedSrc.startsWith(lowerCasedPrefix);
        }
    }

    private String getLowerCasedPrefixFor(AttachmentOwnerType type, int ownerId, int stepId) {
        String lowerCasedAttSubContext = type.getAttachmentSubContext().toLowerCase();
        if(stepId == -1){ //for whole owner
            return "attachments/" + lowerCasedAttSubContext + "/" + ownerId + "/";
        }
        return "attachments/" + lowerCasedAttSubContext + "/" + ownerId + "/" + stepId + "/";
    }

}
