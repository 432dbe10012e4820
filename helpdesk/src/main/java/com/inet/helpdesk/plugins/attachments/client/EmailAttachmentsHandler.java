package com.inet.helpdesk.plugins.attachments.client;

import com.inet.editor.BaseEditor;
import com.inet.guilib.AsyncWorker;
import com.inet.helpdesk.core.ClientLogger;
import com.inet.helpdesk.core.PluginOperationFailedException;
import com.inet.helpdesk.core.components.DisplayableItem;
import com.inet.helpdesk.core.control.PluginEmailContentHandler;
import com.inet.helpdesk.core.provider.ContextBinding;
import com.inet.helpdesk.core.provider.DirectoryDataProvider;
import com.inet.helpdesk.core.provider.HelpdeskComponentProvider;
import com.inet.helpdesk.core.provider.SessionDataProvider;
import com.inet.helpdesk.plugin.annotations.Inject;
import com.inet.helpdesk.plugins.attachments.client.gui.AttachmentFilter;
import com.inet.helpdesk.plugins.attachments.client.gui.AttachmentPresenter;
import com.inet.helpdesk.plugins.attachments.client.i18n.Msg;
import com.inet.helpdesk.plugins.attachments.client.util.AttachmentUtils;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentContent;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.rpc.JsonRpcClient;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentFilePathBuilder;

import java.awt.datatransfer.DataFlavor;
import java.util.ArrayList;
import java.util.HashSet;

import javax.swing.JOptionPane;

/**
 * Logic for adding attachments in the Email Dialog.
 *
 */
public class EmailAttachmentsHandler extends AddAttachmentHandler implements PluginEmailContentHandler {

    /**
     * An id used externally to identify the owner of the attachments. Could be used as a ticket id.
     */
    private Integer ticketId;


    /**
     * Constructs EmailAttachmentsHandler to handle attachments in adding and send emails
     * 
     * @param rpcClient
     *            a json rpc client with which an attachments connect RPC Proxy will be created for sending messages to
     *            the server
     * @param msg
     *            localized texts
     * @param logger
     *            a ClientLogger for logging
     * @param sessionDataProvider
     *            data provider of the current session
     * @param componentProvider
     *            provides GUI components of this plugin for adding to the Helpdesk GUI
     * @param directoryData
     *            manages server user data
     * @param urlGenerator
     *            generates URLs, handles opening external content
     * @param editSupervisor
     *            keeps track of open edit activities on attachments
     * @param filter
     *            filters attachments according to a list of configuration), enhances file data with visual GUI
     *            properties for GUI display
     */
    @Inject
    public EmailAttachmentsHandler( JsonRpcClient rpcClient,
                                    Msg msg,
                                    ClientLogger logger,
                                    SessionDataProvider sessionDataProvider,
                                    HelpdeskComponentProvider componentProvider,
                                    DirectoryDataProvider directoryData,
                                    ContextBinding urlGenerator,
                                    OpenEditsSupervisor editSupervisor,
                                    AttachmentFilter filter) {
        super(rpcClient,
              msg,
              logger,
              sessionDataProvider,
              componentProvider,
              directoryData,
              urlGenerator,
              editSupervisor,
              filter);
    }

    /**
     * @param key
     *            a handable Id for identifying the owner of the attachments List -for example a ticketId
     */
    @Override
    public void setCurrentKey(Integer key) {
        // Besides storing the key, reloads the component with the attachments of the new ticket;
        // the stored id becomes the owner id of attachments sent later.
        super.setCurrentKey(key);
        ticketId = key;
        getComponent().setTicketAttachments(getAllTicketAttachments(), null);
    }

    /**
     * Checks if data of all current attachments is still readable from disk
     * 
     * @return true if all data can be read, false if any data can't, also shows an error message if any data can't be
     *         read.
     */
    @Override
    public boolean checkData() {
        // Stops at the first unreadable attachment, so at most one dialog is shown; entries
        // without content are not checked.
        ArrayList<AttachmentDescription> attachmentList = getAttachments();
        if (attachmentList != null) {
            for (AttachmentDescription description : attachmentList) {
                AttachmentContent content = description.getData();
                if (content != null && !content.isContentAccessible()) {
                    JOptionPane.showMessageDialog(getComponent(),
                                                  getLanguageResources().getMsg("msgAccessError",
                                                                                description.getFileName()),
                                                  getLanguageResources().getMsg("Fehler"),
                                                  JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Sends all attachments and embedded images to the server and adds their file path (on the server) to the email
     * content
     * 
     * @param textEditor
     *            which content might contain embedded images
     * @param optionalSendParameters
     *            which the method add file path and number of attachments and embedded images to
     * @param executingWorker
     *            to show send progress windows on the client
     * @throws PluginOperationFailedException
     *             if attachments or images could not be sent to the server
     */
    @Override
    public void emailSendExecution( BaseEditor textEditor,
                                    ArrayList<Object[]> optionalSendParameters,
                                    AsyncWorker<?, ?> executingWorker) throws PluginOperationFailedException {
        // First pass uploads each entry and records its send parameters; the second pass waits for
        // every upload to settle.
        ArrayList<AttachmentDescription> attachmentList =
                                                        fetchNewAttachmentsAndEmbeddedImages(textEditor,
                                                                                             getAllTicketAttachments());
        if (attachmentList != null) {
            // "Anlagen" carries the count; each entry i then adds Attachment{i}, Filename{i} and
            // AttachmentLastModified{i}, with i matching its list position.
            optionalSendParameters.add(new Object[]{ "Anlagen", attachmentList.size() });
            HashSet<String> names = new HashSet<>();
            for (int i = 0; i < attachmentList.size(); i++) {
                AttachmentDescription description = attachmentList.get(i);
                AttachmentContent data = description.getData();
                String name = description.getFileName();
                // A repeated name is replaced with a unique one for the temp path and the Filename
                // parameter; the description keeps its own file name, which is used in error
                // messages.
                if (names.contains(name)) {
                    name = AttachmentFilePathBuilder.getUniqueFileName(name, new java.util.ArrayList<>(names));
                }
                names.add(name);
                // Only entries with content are uploaded, into a per-session temp folder; entries
                // without content keep the file path they already have.
                if (data != null) {
                    description.setFilePath("/Attachments_Temp/" + getSessionId() + "/" + name);
                    description.setOwnerId(ticketId);
                    AttachmentUtils.sendDataForFile(description,
                                                    getRequestHandler(),
                                                    getLogger(),
                                                    executingWorker,
                                                    getLanguageResources(),
                                                    getErrorNotifier());
                }
                optionalSendParameters.add(new Object[]{ "Attachment" + i, description.getFilePath() });
                optionalSendParameters.add(new Object[]{ "Filename" + i, name });
                optionalSendParameters.add(new Object[]{ "AttachmentLastModified" + i,
                                                         description.getLastModified() });
                // Checked after every entry, which also clears the notifier; the first error
                // aborts the whole send with an exception naming that file.
                if (getErrorNotifier().checkAndShowNotification(getComponent(), getLanguageResources())) {
                    throw new PluginOperationFailedException(getLanguageResources().getMsg("Upload.Error.ForException",
                                                                                           description.getFileName()));
                }
            }
            for (AttachmentDescription description : attachmentList) {
                if (description.getData() != null) {
                    AttachmentContent content = description.getData();
                    AttachmentContent.ImageEmbeddingData imageDat = content.getImageData();
                    if (imageDat != null) {
                        // when the image has been sent and acknowledged, the file path gets set. That has to be set now
                        imageDat.getImageReference().setURL(description.getFilePath());
                    }
                    // Polls every 200 ms until the upload is delivered or failed; there is no
                    // upper bound on this wait.
                    while (content.getState() != AttachmentContent.STATE.DELIVERED
                            && content.getState() != AttachmentContent.STATE.FAILED) {
                        try {
                            // An interrupt ends the wait and aborts the send.
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            throw new PluginOperationFailedException(getLanguageResources().getMsg("Upload.Error.ForException",
                                                                                                   description.getFileName()));
                        }
                    }
                    if (content.getState() == AttachmentContent.STATE.FAILED) {
                        throw new PluginOperationFailedException(getLanguageResources().getMsg("Upload.Error.ForException",
                                                                                               description.getFileName()));
                    }
                }
            }
        }
        // Stored even when the fetch returned null.
        setAddingList(attachmentList);
    }

    /**
     * Adds the attachments contained in the given list of displayed items.
     * 
     * @param diasplayableList
     *            which could contain the current attachments
     */
    @Override
    public void checkDisplayedItems(ArrayList<DisplayableItem> diasplayableList) {
        // Only items that are of attachment type and are presenters are added; all other displayed
        // items are ignored.
        if (diasplayableList != null && diasplayableList.size() > 0) {
            for (DisplayableItem item : diasplayableList) {
                if (item.getType() == DisplayableItem.TYPE.ATTACHMENT && item instanceof AttachmentPresenter) {
                    addAttachment(((AttachmentPresenter)item).getAttachment());
                }
            }
        }
    }


    @Override
    public boolean canImport(DataFlavor flavor) {
        // Any data flavor is accepted for import.
        return true;
    }


    @Override
    public ContextType getContextType() {
        return ContextType.supporter;
    }

    /**
     * The attachments shown in the email dialog are ticket attachments.
     */
    @Override
    public AttachmentOwnerType getAttachmentType() {
        return AttachmentOwnerType.TicketAttachment;
    }


}
