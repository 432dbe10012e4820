package com.inet.helpdesk.plugins.attachments.client;

import com.inet.editor.BaseEditor;
import com.inet.guilib.AsyncWorker;
import com.inet.helpdesk.core.ClientLogger;
import com.inet.helpdesk.core.PluginOperationFailedException;
import com.inet.helpdesk.core.control.AutoTextEditAttachmentsPacketHandler;
import com.inet.helpdesk.plugin.annotations.Inject;
import com.inet.helpdesk.plugins.attachments.client.i18n.Msg;
import com.inet.helpdesk.plugins.attachments.client.util.AttachmentUtils;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentContent;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentFilePathBuilder;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentPathPatcher;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentsConnect;
import com.inet.helpdesk.plugins.attachments.shared.ValidationUtils;
import com.inet.helpdesk.plugins.attachments.shared.model.AttachmentKey;
import com.inet.helpdesk.rpc.JsonRpcClient;
import com.inet.html.utils.EmbeddedImage;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles embedded images within a rich editor content<br>
 *
 * It detects and sends embedded images as Attachments to the backend and removes attachments that have beem
 * previously send to the server upon after modifying an autotext.
 *
 */
public class AutoTextEditEmbeddedImagesHandler implements AutoTextEditAttachmentsPacketHandler {
    /**
     * When saving an autotext, no editor selection is possible, so we just use the owner id 1
     * to point to a general attachment that lies across all tickets.
     */
    private final static int DEFAULT_OWNER_ID = 1;
    /**
     * When saving an autotext, no editor selection is possible, so we just use a step id of -1
     * to indicate that the attachment does not belong to an existent step in the ticket.
     */
    private final static int DEFAULT_STEP_ID = -1;

    /**
     * Sends messages from the client to the server
     */
    private AttachmentsConnect requestHandler;


    /**
     * The logger.
     */
    private ClientLogger logger;

    /**
     * For localized texts.
     */
    private Msg msg;

    /**
     * Constructs an autoText embedded image handler
     * 
     * @param rpcClient
     *            a json rpc client used to create an attachments connect to send and delete attachments
     * @param logger
     *            a ClientLogger for logging
     * @param msg
     *            localized texts
     */
    @Inject
    public AutoTextEditEmbeddedImagesHandler(JsonRpcClient rpcClient, ClientLogger logger, Msg msg) {
        this.logger = logger;
        this.msg = msg;
        requestHandler = rpcClient.createRPCProxy(AttachmentsConnect.class);
    }

    /**
     * Uploads every embedded image that still has pending content under the autotext owner type,
     * then waits for all uploads before the collected errors are shown once in a single dialog.
     */
    @Override
    public void beforeAutoTextUpdate(BaseEditor textEditor, AsyncWorker<?, ?> executingWorker)
                                                                                             throws PluginOperationFailedException {
        ValidationUtils.throwExceptionIfNull(textEditor, "textEditor");
        ValidationUtils.throwExceptionIfNull(executingWorker, "executingWorker");

        ErrorNotification notifier = new ErrorNotification();

        ArrayList<AttachmentDescription> embeddedImages =
                AttachmentUtils.fetchEmbeddedImagesWithoutRestfulPathsOfGivenType(AttachmentOwnerType.AutoTextAttachment,
                                                                                 textEditor,
                                                                                 logger,
                                                                                 notifier);
        if (embeddedImages != null) {
            for (AttachmentDescription description : embeddedImages) {
                // The type is set on every fetched image, including those that are not uploaded
                // because they have no pending content.
                description.setAttachmentType(AttachmentOwnerType.AutoTextAttachment);
                if (description.hasPendingContent()) {
                    // No editor selection exists for an autotext, so the fixed owner and step ids
                    // are written into the file path.
                    AttachmentUtils.setFilePath(description, DEFAULT_OWNER_ID, DEFAULT_STEP_ID);
                    AttachmentContent.ImageEmbeddingData imageDat = description.getData().getImageData();
                    AttachmentUtils.sendDataForFile(description,
                                                    requestHandler,
                                                    logger,
                                                    executingWorker,
                                                    msg,
                                                    imageDat,
                                                    notifier);
                }
            }
            // Blocks until the uploads started above have finished, so the notification check
            // below runs only after all of them.
            AttachmentUtils.waitForFinished(embeddedImages, msg);
        }
        // Runs even when no images were found; it shows and then clears whatever the notifier
        // collected.
        notifier.checkAndShowNotification(textEditor, msg);
    }

    /**
     * Rebuilds a description for each autotext image path in the editor and asks the server to
     * delete them; a failed request is logged, not thrown.
     */
    @Override
    public void afterAutoTextDelete(BaseEditor textEditor) throws PluginOperationFailedException {
        ValidationUtils.throwExceptionIfNull(textEditor, "textEditor");

        List<String> embeddedImageRestfulPaths =
                fetchEmbeddedImagePathsOfGivenType(AttachmentOwnerType.AutoTextAttachment, textEditor);
        // Nothing to delete, so no server call is made.
        if (embeddedImageRestfulPaths.isEmpty()) {
            return;
        }

        List<AttachmentDescription> attachmentDescriptions = new ArrayList<>();
        for (String path : embeddedImageRestfulPaths) {
            AttachmentKey attachmentKey = AttachmentFilePathBuilder.convertRestfulPathToKey(path);
            AttachmentDescription description = new AttachmentDescription();
            description.setAttachmentType(AttachmentOwnerType.AutoTextAttachment);
            // The file name inside the path is URL-encoded; an entry whose name cannot be decoded
            // is skipped and is not deleted.
            String decodedName = decodeFileName(attachmentKey.getFileName());
            if (decodedName == null) {
                continue;
            }
            description.setFileName(decodedName);
            description.setOwnerId(attachmentKey.getOwnerId());
            description.setStepId(attachmentKey.getStepId());
            attachmentDescriptions.add(description);
        }

        try {
            requestHandler.deleteAttachments(attachmentDescriptions);
        } catch (IOException ex) {
            logger.log(ex, AutoTextEditEmbeddedImagesHandler.class.getSimpleName(), 16);
        }
    }

    private String decodeFileName(String fileName) {
        try {
            // UTF-8 is always supported by the JVM, so the null return is not expected in
            // practice.
            return URLDecoder.decode(fileName, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException ex) {
            logger.log(ex, AutoTextEditEmbeddedImagesHandler.class.getSimpleName(), 16);
            return null;
        }
    }

    /**
     * Never returns null: a null image array or a null image URL just contributes nothing.
     */
    private List<String> fetchEmbeddedImagePathsOfGivenType(AttachmentOwnerType attachmentType, BaseEditor textEditor) {
        List<String> restfulPaths = new ArrayList<>();

        EmbeddedImage[] images = textEditor.getEmbeddedImages();
        if (images != null) {
            for (EmbeddedImage embeddedImage : images) {
                String imgUrl = embeddedImage.getUrl();
                if (imgUrl != null) {
                    imgUrl = AttachmentPathPatcher.patch(imgUrl);
                    // Writes the patched URL back into the editor, so this lookup also changes the
                    // editor content as a side effect.
                    embeddedImage.setURL(imgUrl);
                    if (AttachmentFilePathBuilder.isRestfulPathOfGivenAttachmentType(imgUrl, attachmentType)) {
                        restfulPaths.add(imgUrl);
                    }
                }
            }
        }

        return restfulPaths;
    }

}
