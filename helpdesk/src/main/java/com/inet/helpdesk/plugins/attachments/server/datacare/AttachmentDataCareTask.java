/*
 * Implements a maintenance data-care task that previews and deletes attachments no longer tied to
 * their main support object. Both getPreview and executeDelete look up the single registered
 * AttachmentDataCare from the plugin manager on every call and hand the search or the deletion to
 * it. Neither uses the parameters map, and the class keeps no state of its own.
 */
package com.inet.helpdesk.plugins.attachments.server.datacare;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.plugins.attachments.server.AttachmentsServerPlugin;
import com.inet.helpdesk.plugins.maintenance.server.datacare.api.DataCarePreview;
import com.inet.helpdesk.plugins.maintenance.server.datacare.api.DataCareTask;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;

import java.util.ArrayList;
import java.util.HashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A task to delete all attachments/files that are no longer connected to anything and only occupy storage.
 * They may not be connected via @see {@link AttachmentOwnerType} to tickets, ...
 */
public class AttachmentDataCareTask implements DataCareTask {

	@Override
	public @Nonnull String getExtensionName() {
		return "datacare.attachment";
	}

	@Override
	public String getTitle() {
		return AttachmentsServerPlugin.MSG.getMsg("datacare.attachment.title");
	}

	@Override
	public String getDescription() {
		return AttachmentsServerPlugin.MSG.getMsg("datacare.attachment.description");
	}

	@Override
	public int getPriority() {
		return 300;
	}

	@Override
	public DataCarePreview getPreview(HashMap<String, String> parameters) throws ServerDataException {
		AttachmentDataCare attachmentDataCare = ServerPluginManager.getInstance().getSingleInstance(AttachmentDataCare.class);
		FoundUnrelatedAttachments unrelatedAttachments = attachmentDataCare.findUnrelatedAttachments();
		
		ArrayList<AttachmentPreviewEntry> list = new ArrayList<>();
		// Only the exemplary attachments from the search become preview rows, so the list can be
		// shorter than the count shown in the message.
		for (UnrelatedAttachmentData att : unrelatedAttachments.getExemplaryAttachments()) {
			list.add(new AttachmentPreviewEntry().from(att));
		}
		
		DataCarePreview preview = new DataCarePreview();
		// The count adds attachment records and attachment files, e.g. 3 records and 2 files give
		// 5, which is passed into the message; a total of 0 selects the "nopreview" key instead.
		int entriesCount =  unrelatedAttachments.getFoundAttachmentFilesCount() + unrelatedAttachments.getFoundAttachmentsCount();
		preview
				.setPreviewMsg(AttachmentsServerPlugin.MSG.getMsg(entriesCount > 0 ? "datacare.attachment.preview" : "datacare.attachment.nopreview", entriesCount));
		preview.setExamples(list);
		return preview;
	}

	@Override
	public @Nullable GUID executeDelete(HashMap<String,String> parameters) throws ServerDataException {
		AttachmentDataCare attachmentDataCare = ServerPluginManager.getInstance().getSingleInstance(AttachmentDataCare.class);
		attachmentDataCare.deleteUnrelatedAttachments();
		// Deletion runs within this call and the method returns null rather than a GUID.
		return null;
	}

	
}
