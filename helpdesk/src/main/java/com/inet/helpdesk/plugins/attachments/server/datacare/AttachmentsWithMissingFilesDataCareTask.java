/*
 * Implements a maintenance data-care task for attachment records whose files no longer exist.
 * Preview and delete each look up the single registered AttachmentDataCare and pass the work to
 * findAttachmentsWithMissingFiles or deleteAttachmentsWithMissingFiles. The parameters map is
 * never read and the class holds no state.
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
 * A task to delete all attachments that refer to files that no longer exist on the file system
 */
public class AttachmentsWithMissingFilesDataCareTask implements DataCareTask {

	@Override
	public @Nonnull String getExtensionName() {
		return "datacare.attachmentswithmissingfiles";
	}

	@Override
	public String getTitle() {
		return AttachmentsServerPlugin.MSG.getMsg("datacare.attachmentswithmissingfiles.title");
	}

	@Override
	public String getDescription() {
		return AttachmentsServerPlugin.MSG.getMsg("datacare.attachmentswithmissingfiles.description");
	}

	@Override
	public int getPriority() {
		return 320;
	}

	@Override
	public DataCarePreview getPreview(HashMap<String, String> parameters) throws ServerDataException {
		AttachmentDataCare attachmentDataCare = ServerPluginManager.getInstance().getSingleInstance(AttachmentDataCare.class);
		FoundAttachmentsWithMissingFiles attachmentsWithMissingFiles = attachmentDataCare.findAttachmentsWithMissingFiles();

		ArrayList<AttachmentPreviewEntry> list = new ArrayList<>();
		// Only the sample attachments are listed; hasFoundMoreAttachmentFiles tells whether the
		// search found more than this sample holds.
		for (UnrelatedAttachmentData att : attachmentsWithMissingFiles.getExemplaryAttachments()) {
			list.add(new AttachmentPreviewEntry().from(att));
		}

		int attFileCount = attachmentsWithMissingFiles.getFoundAttachmentFilesCount();
		// The message takes the file count and the "found more" flag as the number 1 or 0, e.g. 4
		// files with more beyond the sample give arguments 4 and 1; a count of 0 switches to the
		// "nopreview" key, which is given no arguments.
		String previewMsg = attFileCount > 0
				? AttachmentsServerPlugin.MSG.getMsg("datacare.attachmentswithmissingfiles.preview", attFileCount,
						attachmentsWithMissingFiles.hasFoundMoreAttachmentFiles() ? 1 : 0)
				: AttachmentsServerPlugin.MSG.getMsg("datacare.attachmentswithmissingfiles.nopreview");

		DataCarePreview preview = new DataCarePreview();
		preview.setPreviewMsg(previewMsg);
		preview.setExamples(list);
		return preview;
	}

	@Override
	public @Nullable GUID executeDelete(HashMap<String,String> parameters) throws ServerDataException {
		AttachmentDataCare attachmentDataCare = ServerPluginManager.getInstance().getSingleInstance(AttachmentDataCare.class);
		attachmentDataCare.deleteAttachmentsWithMissingFiles();
		// Deletion completes inside this call, so null is returned instead of a GUID.
		return null;
	}

}
