package com.inet.helpdesk.plugins.attachments.server.datacare;

import com.inet.helpdesk.core.data.ServerDataException;

/**
 * Allows to look for attachments (files that can be attached to the suppports object such as tickets etc.) that
 * are obsolete and can be deleted
 * 
 */
public interface AttachmentDataCare {

	/**
	 * Looks for attachments (files that can be attached to the suppports object such as tickets etc.) that
	 * are not connected to the supports object anymore and can therefore be deleted. <br>
	 * WARNING: the separation between managed and unmanaged (connection/relationf existing or not 
	 * is meant on the level of the main object suport object.
	 * An attachment may still be connected to another support object. So this connection will not be found here. 
	 * 
	 * @return result of the search
	 * @throws ServerDataException if a error occured
	 */
	FoundUnrelatedAttachments findUnrelatedAttachments() throws ServerDataException;

	/**
	 * Deletes unmanaged (unrelated) attachments (see {@link #findUnrelatedAttachments()}!)
	 * 
	 * @throws ServerDataException if an error occured
	 */
	void deleteUnrelatedAttachments() throws ServerDataException;

	/**
	 * Looks for attachments that have an entry in the database, but their file does not exist anymore. As they are no longer 
	 * valid ones, they could be deleted while keeping the related support object.
	 * 
	 * @return result of the search
	 * @throws ServerDataException if a error occured
	 */
	FoundAttachmentsWithMissingFiles findAttachmentsWithMissingFiles() throws ServerDataException;

	/**
	 * Deletes attachments with missing files.
	 * @throws ServerDataException if an error occured
	 */
	void deleteAttachmentsWithMissingFiles() throws ServerDataException;
}
