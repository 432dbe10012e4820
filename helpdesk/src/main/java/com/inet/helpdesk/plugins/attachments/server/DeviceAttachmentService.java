package com.inet.helpdesk.plugins.attachments.server;

import com.inet.helpdesk.plugins.attachments.server.model.AttachmentFileRow;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.plugins.attachments.shared.FilterableAttachments;
import com.inet.helpdesk.plugins.attachments.shared.ValidationUtils;
import com.inet.helpdesk.shared.rpc.LargeContent;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * This class contains logic for device attachments handling.
 */
public class DeviceAttachmentService {
	
	public static final int DEFAULT_STEP_ID = -1;

    //mandatory dependencies
	private AttachmentService attachmentService;
	private AttachmentRecognizer attachmentRecognizer;
	private PreConditionCheckerForAttachmentServices preConditionChecker;
	private AddAttachmentsServiceMethod addAttachmentsServiceMethod;
	
	public DeviceAttachmentService(AttachmentService attachmentService, AttachmentRecognizer attachmentRecognizer, PreConditionCheckerForAttachmentServices preConditionChecker, AddAttachmentsServiceMethod addAttachmentsServiceMethod) {
		ValidationUtils.throwExceptionIfNull(attachmentService, "attachment service");
		ValidationUtils.throwExceptionIfNull(attachmentRecognizer, "attachmentRecognizer");
		ValidationUtils.throwExceptionIfNull(preConditionChecker, "preConditionChecker");
		ValidationUtils.throwExceptionIfNull(addAttachmentsServiceMethod, "addAttachmentsServiceMethod");
		this.attachmentService = attachmentService;
		this.attachmentRecognizer = attachmentRecognizer;
		this.preConditionChecker = preConditionChecker;
		this.addAttachmentsServiceMethod = addAttachmentsServiceMethod;
	}
	
	/**
	 * updates the file of a device attachment
	 * 
	 * @param ownerId
	 *            of attachment which should be updated
	 * @param stepId
	 *            step id of the attachment which shall be updated
	 * @param data
	 *            payload, to be uploaded
	 * @throws IOException
	 *             if the attachment could not be updated
	 * 
	 */
	public void updateAttachmentData(Integer ownerId, Integer stepId, LargeContent data)
			throws IOException {
	    // ownerId must be non-null and not negative. stepId is only checked for null, so negative
	    // step ids such as DEFAULT_STEP_ID are accepted.
	    ValidationUtils.throwExceptionIfNullOrNegative(ownerId, "ownerId");
	    ValidationUtils.throwExceptionIfNull(stepId, "stepId");
	    ValidationUtils.throwExceptionIfNull(data, "data");
		// These validation checks run before the try block, so their exceptions reach the caller
		// unwrapped. Only failures from the service call are logged and turned into an
		// IOException.
		try {
			attachmentService.updateAttachment(AttachmentOwnerType.DeviceAttachment, ownerId, stepId, data);
		} catch(Exception ex) {
			AttachmentsServerPlugin.LOGGER.error(ex);
			throw new IOException(ex);
		}
	}
	
	/**
	 * This method deletes the given device attachments.
	 * 
	 * @param toDelete
	 *            list of attachments to delete
	 * 
	 * @throws IOException
	 *             if an attachment could not be deleted
	 * 
	 */
	public void deleteAttachments(List<AttachmentDescription> toDelete) throws IOException {
		// The preconditions are checked for the whole list before any attachment is deleted.
		preConditionChecker.checkPreConditionsOfDeleteAttachmentsMethod(AttachmentOwnerType.DeviceAttachment, toDelete);
		try {
			// Unlike the AutoText service, this loop does no reference check, and every listed
			// attachment is deleted in list order. If one deletion fails, the earlier ones are not
			// undone.
			for (AttachmentDescription description : toDelete) {
				attachmentService.deleteAttachment(AttachmentOwnerType.DeviceAttachment, description.getOwnerId(), description.getStepId(), description.getFileName());
			}
		} catch(Exception ex) {
			// Any exception from a deletion is logged and rethrown as an IOException, which also
			// stops the rest of the list.
			AttachmentsServerPlugin.LOGGER.error(ex);
			throw new IOException(ex);
		}
	}
	
	/**
	 * This method adds the given files as attachments of the device
	 * 
	 * @param ownerId
	 *            id of the device
	 * @param stepId
	 *            step id of the attachment
	 * @param attachments
	 *            RPC-safe (=JSON-compatible) representation of the data payload and the file name
	 *  
	 * @return array of the added attachments
	 * 
	 * @throws IOException
	 *             if the attachments could not be added
	 * 
	 */
	public AttachmentDescription[] addAttachments(int ownerId, int stepId, LargeContent[] attachments) throws IOException {
		preConditionChecker.checkPreConditionsOfAddAttachmentsMethod(ownerId, stepId, attachments);
		return addAttachmentsServiceMethod.addAttachments(attachmentService, AttachmentOwnerType.DeviceAttachment, ownerId, stepId, attachments);
	}

	/**
	 * get the attachments of the device with id ownerId
	 * 
	 * @param ownerId
	 *            owner id
	 * 
	 * @return the device attachments
	 * 
	 * @throws IOException
	 *             if the attachments could not be read
	 * 
	 */
	public FilterableAttachments getAttachmentsForDevice(Integer ownerId) throws IOException {
	  // A null or negative ownerId is rejected before the try block, so that exception is not
	  // wrapped in an IOException.
	  ValidationUtils.throwExceptionIfNullOrNegative(ownerId, "ownerId");
        try {
            //get data for DeviceAttachment from Server
            List<Integer> listWithOwnerId = Arrays.asList(ownerId);
            Map<AttachmentRow, AttachmentFileRow> fullAttachmentDataForDevice = attachmentService.getFullAttachmentDataFor(AttachmentOwnerType.DeviceAttachment, listWithOwnerId);
            // The raw row-to-file map is converted into the filterable form that callers receive.
            return attachmentRecognizer.createFilterableAttachmentsFrom(fullAttachmentDataForDevice);
        } catch(Exception ex) {
            AttachmentsServerPlugin.LOGGER.error(ex);
            throw new IOException(ex);
        }
	}
}
